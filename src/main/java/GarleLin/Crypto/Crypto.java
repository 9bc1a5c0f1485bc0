package GarleLin.Crypto;

/**
 * The engine's crypto plugin, set up by CGarleLin.Init.
 */
public class Crypto
{
  private static Crypto instance = null;

  private Crypto()
  {
  }

  public static Crypto getInstance()
  {
    if (instance == null)
    {
      instance = new Crypto();
    }

    return instance;
  }

  /**
   * Called by CGarleLin.Init to set up the plugin.
   */
  native public void Init();
}
