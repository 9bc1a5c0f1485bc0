// Stands in for libGarleLin's error texts behind GarleLin.ErrorServerInfo.ErrorServerInfo (the
// maker's native build is not to be had): no service sends texts here, so the app's own is used.
package GarleLin;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = ErrorServerInfo.class, isInAndroidSdk = false)
public class ShadowErrorServerInfo
{
  @Implementation
  protected String GetHeader(String sDefaultHeader)
  {
    return sDefaultHeader;
  }

  @Implementation
  protected String GetMediumText(String sDefaultText)
  {
    return sDefaultText;
  }
}
