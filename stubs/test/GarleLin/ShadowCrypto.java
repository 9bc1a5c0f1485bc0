// Stands in for libGarleLin's crypto plugin behind GarleLin.Crypto.Crypto (the maker's native build
// is not to be had): nothing to set up.
package GarleLin;

import GarleLin.Crypto.Crypto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = Crypto.class, isInAndroidSdk = false)
public class ShadowCrypto
{
  @Implementation
  protected void Init()
  {
  }
}
