package GarleLin.Crashlytics;

/**
 * The engine's crash reporting plugin, set up by CGarleLin.Init.
 */
public class CCrashlyticsInterface
{
  private static CCrashlyticsInterface instance = null;

  private CCrashlyticsInterface()
  {
  }

  public static CCrashlyticsInterface getInstance()
  {
    if (instance == null)
    {
      // Created on first use; later calls return the same object.
      instance = new CCrashlyticsInterface();
    }

    return instance;
  }

  /**
   * Called by CGarleLin.Init; the work is done by the engine.
   */
  native public void Init();
}
