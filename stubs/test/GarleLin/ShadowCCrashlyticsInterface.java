// Stands in for libGarleLin's crash reporting plugin behind
// GarleLin.Crashlytics.CCrashlyticsInterface (the maker's native build is not to be had): nothing to
// set up.
package GarleLin;

import GarleLin.Crashlytics.CCrashlyticsInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = CCrashlyticsInterface.class, isInAndroidSdk = false)
public class ShadowCCrashlyticsInterface
{
  @Implementation
  protected void Init()
  {
  }
}
