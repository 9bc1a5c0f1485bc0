package GarleLin.Localization;

/**
 * The engine's country table.
 */
public class Localization
{
  private static Localization instance = null;

  private Localization()
  {
  }

  public static Localization getInstance()
  {
    if (instance == null)
    {
      // Created on first use; later calls return the same object.
      instance = new Localization();
    }

    return instance;
  }

  /**
   * The engine's country id for a two-letter ISO code such as "NL".
   */
  native public int TwoCharCodeToIso(String sTwoCharCode);
}
