/*
 * Computes short app identity hashes from the installed package's signing certificates. generate
 * reads the package name and its signatures from the package manager and passes each pair to hash.
 * It collects the non-null results in certificate order. A failed package lookup is logged and
 * yields an empty list.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import app.core.log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the app's identity string that a verification SMS must carry for the SMS retriever to
 * hand it to this app: for each signing certificate, SHA-256 of "package signature", Base64, first
 * 11 characters.
 */
public class VerificationIdGenerator {
    /**
     * 9 bytes are 72 bits, which Base64 encodes into exactly 12 characters with no padding; the
     * first 11 of those are kept.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private Context context;

    public VerificationIdGenerator(Context context) {
        this.context = context;
    }

    public ArrayList<String> generate() {
        ArrayList<String> ids = new ArrayList<>();
        try {
            String packageName = context.getPackageName();
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Each signing certificate gives its own id, so an app signed with two certificates
            // returns two strings.
            for (Signature signature : signatures) {
                String id = hash(packageName, signature.toCharsString());
                if (id != null) {
                    ids.add(id);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("VERIFICATION", "Package not found: " + e.getMessage());
        }
        return ids;
    }

    /**
     * Returns null only when the platform has no SHA-256 digest, and generate skips that result.
     */
    private static String hash(String packageName, String signature) {
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            // Only the first 9 of the 32 digest bytes are encoded.
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            return base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
            Logger.error("VERIFICATION", "No SHA-256: " + e.getMessage());
        }
        return null;
    }
}
