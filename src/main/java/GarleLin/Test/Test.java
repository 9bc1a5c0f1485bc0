package GarleLin.Test;

/**
 * The engine's connection test. StartTest returns 0 when the test started; its steps and its
 * outcome arrive through the ITest delegate.
 */
public class Test
{
  private static Test instance = null;

  private Test()
  {
  }

  /**
   * Created on the first call; later calls return the same instance.
   */
  public static Test getInstance()
  {
    if (instance == null)
    {
      instance = new Test();
    }

    return instance;
  }

  /**
   * sUrl is where the tests to run are described, or null for the engine's own tests.
   */
  native public int StartTest(String sInfo, String sProximityInfo, String sUrl);
  /**
   * Stops the test that StartTest started.
   */
  native public void StopTest();
}
