// Stands in for the device's package manager in one point: an installed app is signed. Robolectric
// installs the app from its manifest without a signing certificate, so the app's signatures
// (asked for at start, for its SMS verification id) get one fixed certificate.
package host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager
{
    /**
     * One fixed certificate for every package, unlike a device, which gives each package its own
     * signature.
     */
    private static final Signature CERTIFICATE = new Signature("local test signing certificate".getBytes(StandardCharsets.UTF_8));

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException
    {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null)
        {
            info.signatures = new Signature[] { CERTIFICATE };
        }
        return info;
    }
}
