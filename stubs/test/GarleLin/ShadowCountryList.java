// Stands in for libGarleLin's country list behind GarleLin.Localization.CountryList (the maker's
// native build is not to be had): the table of ShadowLocalization as parallel arrays.
package GarleLin;

import GarleLin.Localization.CountryList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = CountryList.class, isInAndroidSdk = false)
public class ShadowCountryList
{
  @Implementation
  protected int GetCountryCount()
  {
    return ShadowLocalization.isoCodes.size();
  }

  @Implementation
  protected int[] GetCountryCodes()
  {
    int[] codes = new int[ShadowLocalization.ids.size()];
    for (int i = 0; i < codes.length; i++)
    {
      codes[i] = ShadowLocalization.ids.get(i);
    }
    return codes;
  }

  /** Calling codes without "+" (the app puts it in front), e.g. "31". */
  @Implementation
  protected String[] GetCountryPrefixes()
  {
    return ShadowLocalization.prefixes.toArray(new String[0]);
  }

  @Implementation
  protected String[] GetCountryNames()
  {
    return ShadowLocalization.names.toArray(new String[0]);
  }
}
