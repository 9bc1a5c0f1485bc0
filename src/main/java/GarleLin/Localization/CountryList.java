package GarleLin.Localization;

/**
 * The engine's list of countries, as parallel arrays: position i of the codes, prefixes and names
 * describes the same country.
 */
public class CountryList
{
  private static CountryList instance = null;

  private CountryList()
  {
  }

  public static CountryList getInstance()
  {
    if (instance == null)
    {
      instance = new CountryList();
    }

    return instance;
  }

  /**
   * Read codes, prefixes and names together; index i pairs them, so sorting one array alone breaks
   * the pairing.
   */
  native public int GetCountryCount();
  native public int[] GetCountryCodes();
  native public String[] GetCountryPrefixes();
  native public String[] GetCountryNames();
}
