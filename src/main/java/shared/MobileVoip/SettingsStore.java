/*
 * Keeps named key/value settings in the app's private SharedPreferences and offers plain,
 * encrypted and record-numbered access to them. Each write opens its own editor and calls apply(),
 * so the value is visible to later reads at once and reaches disk asynchronously. Encrypted values
 * pass through encrypt and decrypt, which derive the AES key from the caller's key bytes on every
 * call. SettingsCursor is an inner class that uses the outer store's preferences and encryption
 * helpers, putting its record number in front of each field name.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A named key/value store kept in the app's private preferences. Encrypted values are stored as
 * Base64 of (IV + AES/CBC ciphertext) under an AES key made from the SHA-256 of the caller's key
 * bytes; they read back only with the same key.
 */
public class SettingsStore
{
    /**
     * Every method of this store and every cursor it hands out reads and writes this same
     * preferences file.
     */
    private final SharedPreferences preferences;

    /**
     * Package-private, so code outside this package gets stores through SettingsFactory.
     */
    SettingsStore(Context context, String name)
    {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key)
    {
        return preferences.contains(key);
    }

    /**
     * null when the key is missing; a number is given as its text.
     */
    public String getString(String key)
    {
        // Reads through getAll() rather than getString(), so a value stored with another type does
        // not throw ClassCastException; for example, putInt("port", 5060) followed by
        // getString("port") gives "5060".
        Object value = preferences.getAll().get(key);
        return value == null ? null : value.toString();
    }

    public void putString(String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue)
    {
        // Unlike getString, SharedPreferences.getInt throws ClassCastException when the key holds
        // a value of another type.
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    public Map<String, ?> getAll()
    {
        // Values keep the types they were written with, encrypted ones appear as Base64 text, and
        // cursor records appear under their "n.f" keys.
        return preferences.getAll();
    }

    /**
     * null when the key is missing.
     */
    public String getEncryptedString(byte[] encryptionKey, String key)
    {
        // A value not written by putEncryptedString, or written with other key bytes, ends in
        // decrypt's IllegalStateException.
        String stored = preferences.getString(key, null);
        return stored == null ? null : decrypt(encryptionKey, stored);
    }

    public void putEncryptedString(byte[] encryptionKey, String key, String value)
    {
        // value must not be null, because encrypt calls getBytes on it.
        preferences.edit().putString(key, encrypt(encryptionKey, value)).apply();
    }

    /**
     * Reads and writes numbered records: record 0 first, next() moves to the following one.
     * Field f of record n is stored under "n.f".
     */
    public SettingsCursor getCursor()
    {
        // Each call gives a new cursor at record 0, with its own position.
        return new SettingsCursor();
    }

    public class SettingsCursor
    {
        private int record = 0;

        private String keyOf(String field)
        {
            // For example, record 2 with field "name" gives the key "2.name".
            return record + "." + field;
        }

        public boolean has(String field)
        {
            // No record count is stored, so whether record n exists is known only from its keys.
            return preferences.contains(keyOf(field));
        }

        public void next()
        {
            record++;
        }

        /**
         * Removes every record and goes back to record 0.
         */
        public void clear()
        {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : preferences.getAll().keySet())
            {
                // Matches keys made of digits followed by a dot, such as "0.name" or "12.port",
                // including any such key written through the store's plain methods.
                if (key.matches("[0-9]+\\..*"))
                {
                    editor.remove(key);
                }
            }
            editor.apply();
            // Resets the position so the next writes go to record 0 again.
            record = 0;
        }

        public int getInt(String field)
        {
            // A missing field gives 0, the same as a stored 0.
            return preferences.getInt(keyOf(field), 0);
        }

        public void putInt(String field, int value)
        {
            preferences.edit().putInt(keyOf(field), value).apply();
        }

        public String getString(String field)
        {
            return preferences.getString(keyOf(field), null);
        }

        public void putString(String field, String value)
        {
            preferences.edit().putString(keyOf(field), value).apply();
        }

        public int getEncryptedInt(byte[] encryptionKey, String field)
        {
            // A missing field gives null to parseInt, which throws NumberFormatException.
            return Integer.parseInt(getEncryptedString(encryptionKey, field));
        }

        public void putEncryptedInt(byte[] encryptionKey, String field, int value)
        {
            putEncryptedString(encryptionKey, field, Integer.toString(value));
        }

        public String getEncryptedString(byte[] encryptionKey, String field)
        {
            // The call must be qualified because this method has the same signature as the outer
            // one; unqualified, it would call itself.
            return SettingsStore.this.getEncryptedString(encryptionKey, keyOf(field));
        }

        public void putEncryptedString(byte[] encryptionKey, String field, String value)
        {
            SettingsStore.this.putEncryptedString(encryptionKey, keyOf(field), value);
        }
    }

    private static SecretKeySpec aesKey(byte[] encryptionKey) throws Exception
    {
        // SHA-256 gives 32 bytes for any input length, and the first 16 make an AES-128 key, so
        // the same key bytes always give the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptionKey);
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    private static String encrypt(byte[] encryptionKey, String value)
    {
        try
        {
            // A fresh random IV of one AES block is made on each call, so the same value encrypted
            // twice is stored as different text.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(encryptionKey), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to the next 16 bytes; for example, "secret" (6 bytes)
            // becomes 16 bytes of ciphertext, 32 stored bytes with the IV, and 44 Base64
            // characters.
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("encrypting a setting failed", e);
        }
    }

    private static String decrypt(byte[] encryptionKey, String stored)
    {
        try
        {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV, laid out as encrypt writes it; the rest is the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, aesKey(encryptionKey), new IvParameterSpec(data, 0, 16));
            byte[] plain = cipher.doFinal(data, 16, data.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // Any failure, including bad Base64 or data shorter than 16 bytes, is reported as this
            // unchecked exception.
            throw new IllegalStateException("decrypting a setting failed", e);
        }
    }
}
