package GarleLin;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one lock shared by the Java side and the native engine. It is re-entrant: the thread that
 * holds it may take it again, and must release it as often as it took it.
 */
public class CLock
{
  /**
   * Created when the class loads, so every caller of getInstance shares this one lock.
   */
  private static final CLock instance = new CLock();
  private final ReentrantLock lock = new ReentrantLock();

  private CLock()
  {
  }

  public static CLock getInstance()
  {
    return instance;
  }

  public void myLock()
  {
    lock.lock();
  }

  public void myUnlock()
  {
    // ReentrantLock throws IllegalMonitorStateException when the calling thread does not hold the
    // lock.
    lock.unlock();
  }
}
