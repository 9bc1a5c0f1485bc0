/*
 * Drives the engine side of the app's storage directly. Each test calls a CGarleLin
 * ConfigurationStorage method as the engine would. It then checks either the app's
 * AndroidConfigStorage or the arguments the matching result native last received, read through
 * EngineStandIn.getHandedBack by native name. Every test starts the main screen first so the
 * application and its store exist. A read that finds nothing returns false and hands nothing back,
 * so getHandedBack still shows the earlier result.
 */
package app.callcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.CGarleLin;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;

/**
 * What the engine keeps in the app's store (AndroidConfigStorage), asked for through CGarleLin's
 * ConfigurationStorage* methods as the engine asks; what it reads comes back through CGarleLin's
 * set...Result natives (EngineStandIn.getHandedBack).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigStorageJobsTest
{
    /** The engine's own storage key (any fixed bytes). */
    private static final byte[] KEY = "engine-key".getBytes(StandardCharsets.UTF_8);

    /**
     * The one engine instance all tests talk to; what its reads find is not returned but read
     * afterwards by native name.
     */
    private final CGarleLin engine = CGarleLin.getInstance();

    @Before
    public void start()
    {
        // The store belongs to the started application, so the main screen must be up before any
        // storage call.
        AppRun.startMain();
    }

    @Test
    public void engineSettingsAreKeptUnderItsKeyAndReadBack()
    {
        engine.ConfigurationStorageSettingSet(KEY, "Engine.Server", "127.0.0.1:5061");
        assertTrue(engine.ConfigurationStorageSettingGet(KEY, "Engine.Server"));
        // The read returns only success; the value itself arrives as the argument list of
        // setConfigurationStorageSettingGetResult.
        assertArrayEquals(new Object[] {"127.0.0.1:5061"}, handedBack("setConfigurationStorageSettingGetResult"));
        // A value stored under a key does not appear as plain text in the MobileVoipVCCB
        // preferences file.
        assertFalse(stored("MobileVoipVCCB").contains("127.0.0.1:5061"));

        engine.ConfigurationStorageSettingSet(new byte[0], "Engine.Plain", "yes");
        assertTrue(engine.ConfigurationStorageSettingGet(new byte[0], "Engine.Plain"));
        assertArrayEquals(new Object[] {"yes"}, handedBack("setConfigurationStorageSettingGetResult"));

        assertFalse(engine.ConfigurationStorageSettingGet(KEY, "Engine.Unknown"));
        // A miss returns false and hands nothing back, so the previous answer is still the one
        // seen.
        assertArrayEquals(new Object[] {"yes"}, handedBack("setConfigurationStorageSettingGetResult"));
    }

    @Test
    public void clientSettingsOfTheServiceAreKeptTypedForTheApp()
    {
        // The three arrays run in parallel: name, type code and text per setting. Type 0 with
        // "false" reads back as 0 and type 1 with "90" as 90. "ninety" does not parse under type
        // 1, so that setting is dropped.
        engine.ConfigurationStorageStoreClientSettings(new String[] {"CallRescueEnabled", "MaxCallMinutes", "SupportMail", "Broken"},
                new int[] {0, 1, 2, 1}, new String[] {"false", "90", "help@example.org", "ninety"});
        AndroidConfigStorage store = AppRun.app().configStorage;
        assertEquals(0, store.getPhoneInt("CallRescueEnabled", 1));
        assertEquals(90, store.getPhoneInt("MaxCallMinutes", 0));
        assertEquals("help@example.org", store.getPhoneSettings().get("SupportMail"));
        assertFalse(store.getPhoneSettings().containsKey("Broken"));

        // Client settings can also be read through the engine's setting read, and are handed back
        // as text.
        assertTrue(engine.ConfigurationStorageSettingGet(new byte[0], "MaxCallMinutes"));
        assertArrayEquals(new Object[] {"90"}, handedBack("setConfigurationStorageSettingGetResult"));
    }

    @Test
    public void userAccountStoredByTheEngineIsLoadedBackAndKeptEncrypted()
    {
        // Before any account is stored, the read fails.
        assertFalse(engine.ConfigurationStorageGetUserAccount(KEY));

        assertTrue(engine.ConfigurationStorageStoreUserAccount(KEY, "anna", "s3cret"));
        assertTrue(engine.ConfigurationStorageGetUserAccount(KEY));
        assertArrayEquals(new Object[] {"anna", "s3cret"}, handedBack("setConfigurationStorageGetUserAccountResult"));
        // The password does not appear as plain text in the MobileVoipAccount preferences.
        assertFalse(stored("MobileVoipAccount").contains("s3cret"));
    }

    @Test
    public void proxyAndWellKnownAddressListsAreStoredAndLoadedInOrder()
    {
        engine.ConfigurationStorageStoreProxyIpAddressArray(KEY, new String[] {"127.0.0.1", "127.0.0.2"},
                new String[] {"proxy1.test", "proxy2.test"}, new int[] {443, 8443}, 2);
        assertTrue(engine.ConfigurationStorageLoadProxyIpAddressArray(KEY));
        // The load hands back host names first and addresses second, the reverse of the store
        // call's order, then the ports and the count.
        Object[] proxies = handedBack("setConfigurationStorageLoadProxyIpAddressArrayResult");
        assertArrayEquals(new String[] {"proxy1.test", "proxy2.test"}, (String[]) proxies[0]);
        assertArrayEquals(new String[] {"127.0.0.1", "127.0.0.2"}, (String[]) proxies[1]);
        assertArrayEquals(new int[] {443, 8443}, (int[]) proxies[2]);
        assertEquals(2, proxies[3]);

        // a shorter list replaces the whole list
        engine.ConfigurationStorageStoreProxyIpAddressArray(KEY, new String[] {"127.0.0.3"}, new String[] {"proxy3.test"},
                new int[] {5061}, 1);
        engine.ConfigurationStorageLoadProxyIpAddressArray(KEY);
        // Only the new single entry is left; nothing of the two earlier entries remains.
        assertArrayEquals(new String[] {"127.0.0.3"}, (String[]) handedBack("setConfigurationStorageLoadProxyIpAddressArrayResult")[1]);

        // well-known addresses are kept per service
        engine.ConfigurationStorageStoreWellKnownIpAddressArray(KEY, "stun", new String[] {"127.0.0.4", "127.0.0.5"}, new int[] {3478, 3479}, 2);
        engine.ConfigurationStorageStoreWellKnownIpAddressArray(KEY, "sip", new String[] {"127.0.0.6"}, new int[] {5060}, 1);
        assertTrue(engine.ConfigurationStorageLoadWellKnownIpAddressArray(KEY, "stun"));
        Object[] stun = handedBack("setConfigurationStorageLoadWellKnownIpAddressArrayResult");
        assertArrayEquals(new String[] {"127.0.0.4", "127.0.0.5"}, (String[]) stun[0]);
        assertArrayEquals(new int[] {3478, 3479}, (int[]) stun[1]);
        engine.ConfigurationStorageLoadWellKnownIpAddressArray(KEY, "turn");
        // A service with nothing stored still answers, with a count of 0 in the third argument.
        assertEquals(0, handedBack("setConfigurationStorageLoadWellKnownIpAddressArrayResult")[2]);
    }

    @Test
    public void uniqueNumberAndApplicationInfoAreHandedToTheEngine()
    {
        engine.ConfigurationStorageGetUniqueNr();
        String unique = (String) handedBack("setConfigurationStorageGetUniqueNrResult")[0];
        assertFalse(unique.isEmpty());
        // the same after a restart of the app's store
        IConfigurationStorage.CUniqueNr again = new IConfigurationStorage.CUniqueNr();
        // A separate AndroidConfigStorage over the same application reads the same number, so the
        // number comes from storage rather than from one store instance.
        assertTrue(new AndroidConfigStorage(AppRun.app(), IConfigurationStorage.ApplicationType.MobileVoip,
                IConfigurationStorage.Platform.platformAndroid, "MobileVoip").IConfigurationStorageGetUniqueNr(again));
        assertEquals(unique, again.sNumber);

        engine.ConfigurationStorageGetApplicationInfo();
        assertArrayEquals(new Object[] {0, 1, 1, 0, 1, "MobileVoip"}, handedBack("setConfigurationStorageGetApplicationInfoResult"));
    }

    @Test
    public void timestampLanguagesCountryAndBalanceTextAreAnswered()
    {
        int now = (int) System.currentTimeMillis();
        // The engine's timestamp must lie within 5 seconds of the test's own clock, both taken as
        // int.
        assertTrue(Math.abs(engine.ConfigurationStorageGetMsTimestamp() - now) < 5000);
        assertEquals("en", engine.ConfigurationStorageGetAppLanguage());
        assertEquals("eng", engine.ConfigurationStorageGetOsLanguage());
        assertEquals("mobilevoip-example", engine.ConfigurationStorageGetProjectId());
        shadowOf(AppRun.app().getSystemService(TelephonyManager.class)).setSimCountryIso("nl");
        // The code follows the SIM country set just before: nl gives 528.
        assertEquals(528, engine.ConfigurationStorageGetCountryCode());

        // The currency code is matched regardless of case. Known codes turn into a symbol, others
        // such as CHF stay as text, and amounts show two decimals, so 0.125 becomes 0.12.
        assertEquals("\u20ac 12.50", engine.LocalizationFormatSaldo(12.5f, "eur"));
        assertEquals("\u00a3 0.12", engine.LocalizationFormatSaldo(0.125f, "GBP"));
        assertEquals("$ 1234.00", engine.LocalizationFormatSaldo(1234f, "usd"));
        assertEquals("CHF 3.00", engine.LocalizationFormatSaldo(3f, "CHF"));
    }

    // ---------------------------------------------------------------------------------------------

    private static Object[] handedBack(String nativeName)
    {
        return EngineStandIn.getHandedBack(nativeName);
    }

    /** What the app's preferences file of that store holds, as text. */
    private static String stored(String store)
    {
        return AppRun.app().getSharedPreferences(store, Context.MODE_PRIVATE).getAll().toString();
    }
}
