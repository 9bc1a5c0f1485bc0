// Stands in for libGarleLin's CPU check behind GarleLin.DeviceInfo.CDeviceInfo (the maker's native
// build is not to be had): ARM's NEON and VFP units are there on an ARM machine only.
package GarleLin;

import GarleLin.DeviceInfo.CDeviceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = CDeviceInfo.class, isInAndroidSdk = false)
public class ShadowCDeviceInfo
{
  private static boolean isArm()
  {
    String arch = System.getProperty("os.arch", "");
    return arch.startsWith("arm") || arch.startsWith("aarch64");
  }

  @Implementation
  protected boolean HasNeonSupport()
  {
    return isArm();
  }

  @Implementation
  protected boolean HasVfpSupport()
  {
    return isArm();
  }
}
