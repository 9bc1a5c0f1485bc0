package GarleLin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The shared lock is re-entrant and stays held until released as often as it was taken. */
public class CLockTest
{
    @Test
    public void reentrantAndHeldUntilFullyReleased() throws Exception
    {
        CLock lock = CLock.getInstance();
        // The lock is taken twice on this thread, so one release alone must not free it.
        lock.myLock();
        lock.myLock(); // AudioSettings takes it again inside a locked call
        CountDownLatch acquired = new CountDownLatch(1);
        Thread other = new Thread(() ->
        {
            lock.myLock();
            acquired.countDown();
            lock.myUnlock();
        });
        other.start();
        lock.myUnlock();
        // After one of the two releases the other thread must still be blocked, with 200 ms
        // passing without it acquiring.
        assertFalse(acquired.await(200, TimeUnit.MILLISECONDS));
        lock.myUnlock();
        // The second release frees the lock, and the other thread gets in.
        assertTrue(acquired.await(5, TimeUnit.SECONDS));
        other.join();
    }
}
