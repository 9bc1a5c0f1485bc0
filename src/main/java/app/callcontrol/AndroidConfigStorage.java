/*
 * Persists app configuration in five fixed named settings stores (account, proxy, general,
 * phone-specific and user override), plus one typed store per well-known address type, and answers
 * the native configuration interface from them. The constructor opens the fixed stores and builds
 * a sorted country list and a code-keyed country map from the native CountryList, so country
 * lookups need no later setup. The typed getters fall back to the caller's default when a store is
 * null or a key is absent, and booleans are kept as the ints 1 and 0. Proxy and well-known address
 * lists are written and read position by position through a store cursor, in plain or
 * key-encrypted form depending on whether the key array is empty. getAllSettings merges the five
 * fixed stores and two sets of shared preferences into one prefixed, sorted map.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.SettingsFactory;
import shared.MobileVoip.SettingsStore;

/** AndroidConfigStorage.
 * Storage to read / write values that were configured in the app
 * or persist settings
 */
public class AndroidConfigStorage implements ConfigStore
{
    private final int m_iStoreStateInit = 0;
    private final int m_iStoreStateReady = 1;
    private final int m_iStoreStateError = 2;

    private Context m_oContext = null;
    /**
     * Filled lazily by IConfigurationStorageGetUniqueNr the first time it needs the telephony
     * service, then reused on later calls.
     */
    private TelephonyManager m_oTelephonyManager = null;
    /**
     * Cached result of IConfigurationStorageGetUniqueNr; once non-null, later calls return it
     * without looking at device ids, ANDROID_ID or the stored UUID again.
     */
    private String uniqueId = null;
    private IConfigurationStorage.ApplicationType m_oApplicationType = null;
    private IConfigurationStorage.Platform m_oPlatform = null;
    private String m_sApplicationName = null;
    /**
     * The five stores are assigned only in the constructor. Some accessors guard them with null
     * checks and fall back to defaults, while others use them directly.
     */
    private SettingsStore accountStore;
    private SettingsStore proxyStore;
    private SettingsStore generalStore;
    private SettingsStore phoneStore;
    private SettingsStore userOverrideStore;
    public AndroidConfigStorage(Context context, IConfigurationStorage.ApplicationType oApplicationType,
                            IConfigurationStorage.Platform oPlatform, String sApplicationName)
    {
        m_oContext = context;
        m_oApplicationType = oApplicationType;
        m_oPlatform = oPlatform;
        m_sApplicationName = sApplicationName;
        accountStore = SettingsFactory.getStore("MobileVoipAccount", context);
        proxyStore = SettingsFactory.getStore("MobileVoipProxies", context);
        generalStore = SettingsFactory.getStore("MobileVoipVCCB", context);
        phoneStore = SettingsFactory.getStore("PhoneSpecificSettings", context);
        userOverrideStore = SettingsFactory.getStore("PhoneUserOverrideSettings", context);
        //Fill the countrylist from the native country list
        m_oCountries = new ArrayList<CountryCode>();
        m_oCountryMapCode = new HashMap<Object, CountryCode>();
        // The count and the three parallel arrays are all read between myLock and myUnlock, so the
        // loop below works from values taken while the shared CLock is held.
        CLock.getInstance().myLock();
        int iCountryCount = CountryList.getInstance().GetCountryCount();
        int[] piCountryCodes = CountryList.getInstance().GetCountryCodes();
        String[] psCountryPrefixes = CountryList.getInstance().GetCountryPrefixes();
        String[] psCountryNames = CountryList.getInstance().GetCountryNames();
        CLock.getInstance().myUnlock();
        // Index i of the name, code and prefix arrays describes one country. The list gets every
        // entry, while the map, keyed by the boxed numeric code, keeps only the last entry for a
        // repeated code.
        for (int i = 0; i < iCountryCount; i++) {
            CountryCode cCountryCode = new CountryCode(psCountryNames[i], piCountryCodes[i], psCountryPrefixes[i]);
            m_oCountries.add(cCountryCode);
            m_oCountryMapCode.put(piCountryCodes[i], cCountryCode);
        }
        // Sorting uses CountryCode's own comparison and reorders only the list. getCountries
        // therefore returns the sorted order, while lookups by code go straight through the
        // unaffected map.
        Collections.sort(m_oCountries);

    }

    /**
     * A random UUID string, used only as the last fallback for the unique number; that method
     * saves it under "UUID" in the account store.
     */
    private String generateUuid()
    {
        return UUID.randomUUID().toString();
    }

    @Override
    public void setGeneralString(String key, String value)
    {
        TraceLog.enter();
        try {
            if(generalStore != null)
            {
                generalStore.putString(key, value);
            }

        } finally {
            TraceLog.leave();
        }
    }

    @Override
    public void setGeneralBool(String key, boolean value)
    {
        if(generalStore != null)
        {
            // Booleans are stored as ints, 1 for true and 0 for false, which is the encoding
            // getGeneralBool decodes.
            generalStore.putInt(key, value ? 1 : 0);
        }
    }

    public void setGeneralInt(String key, int value)
    {
        if(generalStore != null)
        {
            generalStore.putInt(key, value);
        }
    }

    @Override
    public void setPhoneString(String key, String value)
    {
        TraceLog.enter();
        try {
            if(phoneStore != null) {
                // Both the key and the value go into the trace output.
                TraceLog.print("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
                phoneStore.putString(key, value); }
        }
        finally {
            TraceLog.leave();
        }
    }

    public void setPhoneInt(String key, int value)
    {
        TraceLog.enter();
        try {
            if(phoneStore != null) {
                TraceLog.print("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
                phoneStore.putInt(key, value); }
        }
        finally {
            TraceLog.leave();
        }
    }

    /**
     * Writes to the separate user override store. The value is read back by getUserOverrideInt and
     * listed under its own prefix in getAllSettings.
     */
    public void setUserOverrideInt(String key, int value)
    {
        TraceLog.enter();
        try {
            if(userOverrideStore != null) { userOverrideStore.putInt(key, value); }
        }
        finally {
            TraceLog.leave();
        }
    }

    /**
     * Load and store for an address type both go through this method, so they reach the same typed
     * store under the common "MobileVoipWellKnowns" name for the same sAddressType.
     */
    private SettingsStore getWellKnownStore(String sAddressType)
    {
        SettingsStore store = SettingsFactory.getTypedStore("MobileVoipWellKnowns", sAddressType, m_oContext);
        return store;
    }

    // Retrieve a string from the general store
    @Override
    public String getGeneralString(String key, String defaultValue)
    {
        String value;
        if(generalStore != null)
        {
            // A null from the store means the key has no string value, and the default is returned
            // instead. An empty stored string is returned as it is.
            value = generalStore.getString(key);
            if(value == null) {
                value = defaultValue; }
        }
        else
        {
            value = defaultValue;
        }
        return value;
    }

    // Retrieve an int from the general store
    public int getGeneralInt(String key, int defaultValue)
    {
        int value;
        if(generalStore != null)
        {
            // The default is passed on to the store, which decides what to return for a missing
            // key.
            value = generalStore.getInt(key, defaultValue);
        }
        else
        {
            value = defaultValue;
        }
        return value;
    }


    public int getPhoneInt(String key, int defaultValue)
    {
        int value;
        if(phoneStore != null)
        {
            value = phoneStore.getInt(key, defaultValue);
        }
        else
        {
            value = defaultValue;
        }
        return value;
    }

    public int getUserOverrideInt(String key, int defaultValue)
    {
        // Uses the same fallback rule as getPhoneInt, but on the user override store and wrapped
        // in trace enter and leave.
        TraceLog.enter();
        try {
            int value;
            if (userOverrideStore != null) {
                value = userOverrideStore.getInt(key, defaultValue);
            } else {
                value = defaultValue;
            }
            return value;
        }
        finally {
            TraceLog.leave();
        }
    }

    // Retrieve a boolean from the general store
    @Override
    public boolean getGeneralBool(String key, boolean defaultValue)
    {
        boolean value;
        if(generalStore != null)
        {
            // -1 marks an absent key, because setGeneralBool only writes 1 or 0. Example: stored 1
            // gives true, stored 0 gives false and absent gives defaultValue. Any other stored
            // int, such as 5, also gives false, and a -1 written through setGeneralInt reads as
            // absent.
            int dbEntry = generalStore.getInt(key, -1);
            value = dbEntry == -1 ? defaultValue : (dbEntry == 1);
        }
        else
        {
            value = defaultValue;
        }
        return value;
    }

    // Get a list of all country codes
    private List<CountryCode> m_oCountries = null;
    /**
     * Returns the internal sorted list itself, so callers share the same instance built in the
     * constructor.
     */
    @Override
    public synchronized List<CountryCode> getCountries() {
        return m_oCountries;
    }

    // Look up a country by its numeric code
    private HashMap<Object, CountryCode> m_oCountryMapCode = null;
    /**
     * The int is boxed to Integer to match the map's keys; an unknown code gives null.
     */
    @Override
    public CountryCode getCountryByCode(int sCountyCode){
        return m_oCountryMapCode.get(sCountyCode);
    }

    /**
     * Converts a two-character ISO code to the numeric id used as the country map key, through the
     * native Localization singleton.
     */
    public int getCountryId(String isoCode)
    {
        int id = Localization.getInstance().TwoCharCodeToIso(isoCode);
        return id;
    }

    // Get a country by its two character ISO code
    @Override
    public CountryCode getCountryByIso(String sCountryIso)
    {
        // Works in two steps: the ISO code becomes a numeric id, then the map is looked up. A code
        // with no country in the map yields null.
        int countyCode = getCountryId(sCountryIso);
        return m_oCountryMapCode.get(countyCode);
    }

	/**
	 * The language comes from the app's own ISOLanguageCode string resource, so it follows the
	 * resource set Android picks for the device configuration, not a stored setting.
	 */
	@Override
	public String IConfigurationStorageGetAppLanguage()
	{
        // Return the language of the application
        return m_oContext.getResources().getString(R.string.ISOLanguageCode);
	}


    @Override
    public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo cApplicationInfo)
    {
        // Fill Application Info

        cApplicationInfo.eApplicationType = m_oApplicationType;
        // The application type, platform and name are the values given to the constructor.
        cApplicationInfo.ePlatform = m_oPlatform;
        cApplicationInfo.sApplicationName = m_sApplicationName;

        // These defaults of 1.0.0 remain if the package info cannot be read.
        cApplicationInfo.iMajor = 1;
        cApplicationInfo.iMinor = 0;
        cApplicationInfo.iBuild = 0;

        int i = 0;
        try
        {
            // The build starts as the package versionCode and is replaced by a third version-name
            // token when one exists.
            cApplicationInfo.iBuild = m_oContext.getPackageManager().getPackageInfo(m_oContext.getPackageName(), 0).versionCode;
            String tVersionName = m_oContext.getPackageManager().getPackageInfo(m_oContext.getPackageName(), 0).versionName;
            // The version name is split on both dots and hyphens. Example: "2.5.13-beta" gives the
            // tokens 2, 5, 13 and beta, so major is 2, minor is 5 and build is 13; the fourth
            // token is ignored because only indices 0 to 2 are handled.
            StringTokenizer tST = new StringTokenizer(tVersionName, ".-");
            while (tST.hasMoreTokens())
            {
                String tToken = tST.nextToken();
                // A token that is not a number ends parsing through the caught
                // NumberFormatException, and everything set so far is kept. For "2.x" the major is
                // 2, the minor stays 0 and the build stays the versionCode.
                switch (i)
                {
                case 0:
                    cApplicationInfo.iMajor = Integer.parseInt(tToken);
                    break;
                case 1:
                    cApplicationInfo.iMinor = Integer.parseInt(tToken);
                    break;
                case 2:
                    cApplicationInfo.iBuild = Integer.parseInt(tToken);
                    break;
                }
                i++;
            }
        }
        catch (NumberFormatException e)
        {
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e)
        {
        }

    }

    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName()
    {
        // Uses the application-wide context from MobileApplication rather than the stored context.
        Context context = MobileApplication.instance.getApplicationContext();
        SensorManager mySensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        Sensor sensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if(sensor != null)
        {
            return sensor.getName();
        }

        // An empty string means the device reports no default proximity sensor.
        return "";
    }

    @Override
    public String IConfigurationStorageGetImeiNumber()
    {
        TraceLog.enter();
        try {
            String deviceId = "";
            if(m_oContext != null) {
                TelephonyManager telephonyManager = ((TelephonyManager) m_oContext
                        .getSystemService(Context.TELEPHONY_SERVICE));

                // The runtime permission check applies from Android M on. When READ_PHONE_STATE is
                // denied, the method returns the literal "0" without touching the telephony
                // service.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(m_oContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] IConfigurationStorageGetImeiNumber() -> We've not been granted the READ_PHONE_STATE permission");
                    return "0";
                }

                // Before Android O the id comes from the telephony manager; from O on, the
                // ANDROID_ID setting is read instead. When the context is null, the empty string
                // is returned.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    deviceId = telephonyManager.getDeviceId();
                else
                    deviceId = Settings.System.getString(this.m_oContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            Logger.debug("APPCONFIGCTRL", "[IConfigurationStorageGetImeiNumber], deviceId: " +deviceId);
            return deviceId;
        }
        finally {
            TraceLog.leave();
        }
    }

	@Override
	public int IConfigurationStorageGetMsTimestamp()
	{
        // return time in ms since 1st January 1970

        Date oDate = new Date();
        return (int) oDate.getTime();
	}

	@Override
	public String IConfigurationStorageGetOsLanguage()
	{
        String three;
        try {
            Resources resources = this.m_oContext.getApplicationContext().getResources();
            Locale host;
            // From Android N on, the first user locale that the app's assets also provide is used.
            // Earlier versions use the single configuration locale.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                LocaleList list = resources.getConfiguration().getLocales();
                host = list.getFirstMatch(resources.getAssets().getLocales());
            }
            else {
                host = resources.getConfiguration().locale;
            }
            // getISO3Language gives the three-letter code, for example "deu" for a German locale.
            // Any exception on the way falls back to "eng".
            three = host.getISO3Language();
        }
        catch(Exception e)
        {
            three = "eng";
        }

        return three;
	}

    @Override
    public String IConfigurationStorageGetProjectId() {

        Context context = m_oContext;
        // Reads the project_id string resource and logs it before returning.
        String projectId = context.getResources().getString(R.string.project_id);
        Logger.debug("APPCONFIGCTRL","[IConfigurationStorageGetProjectId], project_id: " + projectId);
        return projectId;
    }

    /**
     * Gets a unique number
     * @param cUniqueNr	the unique number
     * @return false if no number could be obtained
     */
    @Override
    public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr)
    {
        // The permission is checked on every call, even when uniqueId is already cached, so the
        // warning can be logged each time.
        boolean has_permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && m_oContext != null && ContextCompat.checkSelfPermission(m_oContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            Logger.warn("PERMISSION", "[" + AndroidConfigStorage.class.getName() + "] IConfigurationStorageGetUniqueNr() -> We've not been granted the READ_PHONE_STATE permission");
            // We don't have permission for UniqueNr
            has_permission = false;
        }

        // Sources are tried in order: the telephony device id (only with permission and before
        // Android O), then ANDROID_ID, then a UUID kept in the account store under "UUID".
        if(uniqueId == null) {
            String deviceId = null;
            if (has_permission) {
                try {
                    if (m_oTelephonyManager == null) {
                        if (m_oContext != null) {
                            // The telephony manager is fetched once and kept in the field for
                            // later calls.
                            m_oTelephonyManager = (TelephonyManager) m_oContext
                                    .getSystemService(Context.TELEPHONY_SERVICE);
                        }
                    }

                    if (m_oTelephonyManager != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                            deviceId = m_oTelephonyManager.getDeviceId();
                    }
                } catch (Throwable t) {
                    // Any failure while reading the device id is logged and leaves deviceId null,
                    // so the ANDROID_ID step runs next.
                    Logger.error("MobileVoip", "", t);
                }
            }

            if(deviceId != null) {
                uniqueId = deviceId;
            }
            else
                uniqueId = Settings.Secure.getString(this.m_oContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            if(uniqueId == null) {

                // A UUID saved by an earlier call is reused instead of a new one being generated.
                if (accountStore.contains("UUID")) {
                    uniqueId = accountStore.getString("UUID");
                } else {

                    try {
                        uniqueId = this.generateUuid();
                        accountStore.putString("UUID", uniqueId);
                    } catch (Throwable t) {
                        Logger.error("MobileVoip", "", t);
                        // This is the only path that returns false, and it leaves the caller's
                        // struct unchanged.
                        return false;
                    }
                }
            }
        }

        // Each successful return writes the cached id into the struct, for example the ANDROID_ID
        // string on Android O and later.
        cUniqueNr.sNumber = uniqueId;
        TraceLog.trace(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", uniqueId);
        return true;
    }

    /**
     * Grabs the user account for login
     * @param key The key used to encrypt
     * @param cAccount The account struct for passing data
     * @return false if the user account could not be loaded
     */
    @Override
    public boolean IConfigurationStorageGetUserAccount(byte[] key, IConfigurationStorage.CAccount cAccount)
    {
        TraceLog.enter();
        try {
            boolean result = false;
            // Without a stored "usr" entry the struct is left untouched and false is returned,
            // even if a "pwd" entry exists.
            if (accountStore.contains("usr")) {

                // default it
                cAccount.sPassword = "";

                // A null or empty key means plain values; any other key reads both entries
                // decrypted with it. The password stays the empty string when no "pwd" entry
                // exists.
                if (key == null || key.length == 0) {
                    cAccount.sUserName = accountStore.getString("usr");

                    if (accountStore.contains("pwd"))
                        cAccount.sPassword = accountStore.getString("pwd");
                } else {
                    cAccount.sUserName = accountStore.getEncryptedString(key, "usr");

                    if (accountStore.contains("pwd"))
                        cAccount.sPassword = accountStore.getEncryptedString(key, "pwd");
                }

                result = true;
            }
            return result;
        }
        finally {
            TraceLog.leave();
        }
    }

    /**
     * Loads a list of IpAddresses to proxyServers
     * @param key the encryption key
     * @param cProxyIpAddressAddresses	the array that hold the resulting IpAddresses
     * @return always true
     */
    @Override
    public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] key, List<IConfigurationStorage.CProxyAddress> cProxyIpAddressAddresses)
    {
        TraceLog.trace(this, "IConfigurationStorageLoadProxyIpAddressArray");

        // The cursor walks the stored entries position by position. The loop stops at the first
        // position lacking any of "prt", "ip" or "ssl", so a partial entry ends the list.
        SettingsStore.SettingsCursor cursor = proxyStore.getCursor();
        while (cursor.has("prt") && (cursor.has("ip") && cursor
                .has("ssl"))) {

            IConfigurationStorage.CProxyAddress cProxyAddress = new IConfigurationStorage.CProxyAddress();

            // An empty key reads plain values, and any other key decrypts each field with it.
            if (key.length == 0) {
                cProxyAddress.iPortNr = cursor.getInt("prt");
                cProxyAddress.sIpAddress = cursor.getString("ip");
                cProxyAddress.sSslServiceName = cursor.getString("ssl");
            } else {
                cProxyAddress.iPortNr = cursor.getEncryptedInt(key, "prt");
                cProxyAddress.sIpAddress = cursor.getEncryptedString(key, "ip");
                cProxyAddress.sSslServiceName = cursor.getEncryptedString(key, "ssl");
            }

            // Results are appended to the caller's list, which is not cleared first, so entries
            // already in it stay in front.
            cProxyIpAddressAddresses.add(cProxyAddress);

            cursor.next();
        }

        return true;
    }

    /**
     * Loads a list of IpAddresses to well known Adresses
     * @param oEncryptionKey the encryption key
     * @param sTypeOfAddress	the type of the address to load
     * @param cWellKnownAddresses	the array that hold the resulting IpAddresses
     * @return always true
     */
    @Override
    public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] oEncryptionKey, String sTypeOfAddress, List<IConfigurationStorage.CWellKnownAddress> cWellKnownAddresses)
    {
        TraceLog.trace(this, "IConfigurationStorageLoadWellKnownIpAddressArray");

        // Reads from the typed store for sTypeOfAddress. Each position needs only "prt" and "ip",
        // and the loop ends at the first position missing either.
        SettingsStore store = getWellKnownStore(sTypeOfAddress);
        SettingsStore.SettingsCursor cursor = store.getCursor();
        while (cursor.has("prt") && cursor.has("ip")) {

            IConfigurationStorage.CWellKnownAddress wellKnown = new IConfigurationStorage.CWellKnownAddress();


            if (oEncryptionKey.length == 0) {
                wellKnown.iPortNr = cursor.getInt("prt");
                wellKnown.sIpAddress = cursor.getString("ip");
            } else {
                wellKnown.iPortNr = cursor.getEncryptedInt(oEncryptionKey, "prt");
                wellKnown.sIpAddress = cursor.getEncryptedString(oEncryptionKey, "ip");
            }

            cWellKnownAddresses.add(wellKnown);

            cursor.next();
        }

        return true;
    }

    /**
     * Gets a setting value from the key/value store
     * @param oEncryptionKey the encryption key
     * @param cSetting the setting struct pointer
     * @return retrieval state of given setting from the key/value store
     */
    @Override
    public boolean IConfigurationStorageSettingGet(byte[] oEncryptionKey, IConfigurationStorage.CSetting cSetting)
    {
        TraceLog.trace(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey);
        boolean processed = false;
        // The general store is searched first, so when a key exists in both stores the general
        // value wins and the phone-specific one is not read.
        if (generalStore.contains(cSetting.sKey))
        {
            if (oEncryptionKey.length == 0)
                cSetting.sValue = generalStore.getString(cSetting.sKey);
            else
                cSetting.sValue = generalStore.getEncryptedString(oEncryptionKey, cSetting.sKey);
            processed = true;
        }
        else
        {
            if (phoneStore.contains(cSetting.sKey))
            {
                if (oEncryptionKey.length == 0)
                    cSetting.sValue = phoneStore.getString(cSetting.sKey);
                else
                    cSetting.sValue = phoneStore.getEncryptedString(oEncryptionKey, cSetting.sKey);
                processed = true;
            }
        }

        // When the key is in neither store, sValue keeps whatever the caller put there, except
        // that null becomes the empty string. The return value tells whether a stored value was
        // found.
        if (cSetting.sValue == null)
            cSetting.sValue = "";

        return processed;
    }


    /**
     * Sets a setting value at the key/value store
     * @param oEncryptionKey the encryption key
     * @param cSetting setting struct pointer
     */
    @Override
    public void IConfigurationStorageSettingSet(byte[] oEncryptionKey, IConfigurationStorage.CSetting cSetting) {
        TraceLog.trace(this, "IConfigurationStorageSettingSet - cSetting.sKey='%s', cSetting.sValue='%s'", cSetting.sKey, cSetting.sValue);
        // Always writes to the general store. Because the getter checks the general store first, a
        // key set here hides a phone-specific value of the same name.
        if (oEncryptionKey.length == 0)
            generalStore.putString(cSetting.sKey, cSetting.sValue);
        else
            generalStore.putEncryptedString(oEncryptionKey, cSetting.sKey,
                    cSetting.sValue);
    }

    /**
     * Store multiple new settings at once
     * @param sKeys the arrray of setting names
     * @param eTypes the array of setting types
     * @param sValues the array of setting values
     */
    @Override
    public void IConfigurationStorageStoreClientSettings(String[] sKeys, int[] eTypes, String[] sValues) {
        TraceLog.enter();
        try {
            if (phoneStore != null) {
                // The three arrays are parallel: index i of sKeys, eTypes and sValues describes
                // one setting.
                for (int i = 0; i < sKeys.length; i++) {
                    try {
                        switch (eTypes[i]) {
                            // Type 0 is a boolean stored as 1 or 0. Boolean.parseBoolean returns
                            // true only for "true" in any letter case, so "yes" or "1" store 0.
                            case 0:
                                phoneStore.putInt(sKeys[i], Boolean.parseBoolean(sValues[i]) ? 1 : 0);
                                break;
                            case 1:
                                // Type 1 must parse as a decimal int. A value like "12a" throws,
                                // the catch below logs it, and the loop moves on to the next
                                // setting.
                                phoneStore.putInt(sKeys[i], Integer.parseInt(sValues[i]));
                                break;
                            case 2:
                                // Type 2 stores the string unchanged. Any other type is only
                                // logged, and nothing is stored for it.
                                phoneStore.putString(sKeys[i], sValues[i]);
                                break;
                            default:
                                TraceLog.trace(this, "Could not determine type for setting: %s (Value %s)", sKeys[i], sValues[i]);
                        }
                    } catch (Exception e) {
                        TraceLog.trace(this, "Could not convert type for setting: %s (Value %s)", sKeys[i], sValues[i]);
                    }
                }
            }
        }
        finally {
            TraceLog.leave();
        }
    }

    /**
     * Stores a list of new IpAddressesto the proxy servers
     * @param oEncryptionKey the encryption key
     * @param cProxyIpAddressAddresses the array that hold all addresses to store
     */
    @Override
    public void IConfigurationStorageStoreProxyIpAddressArray(byte[] oEncryptionKey, IConfigurationStorage.CProxyAddress[] cProxyIpAddressAddresses)
    {
        TraceLog.trace(this, "IConfigurationStorageStoreProxyIpAddressArray");
        // Clears the proxy cursor before writing, then writes "prt", "ip" and "ssl" at each
        // position and advances, which is the same layout the load method reads back.
        SettingsStore.SettingsCursor cursor = proxyStore.getCursor();
        cursor.clear();

        for (IConfigurationStorage.CProxyAddress cProxyAddress : cProxyIpAddressAddresses) {
            // An empty key stores plain values, and any other key encrypts each field with it; the
            // loader must be given the same key to decode them.
            if (oEncryptionKey.length == 0) {
                cursor.putInt("prt", cProxyAddress.iPortNr);
                cursor.putString("ip", cProxyAddress.sIpAddress);
                cursor.putString("ssl", cProxyAddress.sSslServiceName);
            } else {
                cursor.putEncryptedInt(oEncryptionKey, "prt", cProxyAddress.iPortNr);
                cursor.putEncryptedString(oEncryptionKey, "ip", cProxyAddress.sIpAddress);
                cursor.putEncryptedString(oEncryptionKey, "ssl", cProxyAddress.sSslServiceName);
            }
            cursor.next();
        }
    }

    /**
     * Stores a user account for login
     * @param oEncryptionKey The key used to encrypt
     * @param pAccount cAccount struct
     */
    @Override
    public boolean IConfigurationStorageStoreUserAccount(byte[] oEncryptionKey, IConfigurationStorage.CAccount pAccount) {
        TraceLog.enter();
        try {
            // The password is replaced by asterisks in the trace output; only the user name is
            // logged.
            TraceLog.trace(this, "cAccount.sUserName=%s, cAccount.sPassword=%s", pAccount.sUserName, "****");
            // Both entries are written on every call, in plain or encrypted form depending on the
            // key length. The method returns true whenever no exception is thrown.
            if (oEncryptionKey.length == 0) {
                accountStore.putString("usr", pAccount.sUserName);
                accountStore.putString("pwd", pAccount.sPassword);
            } else {
                accountStore.putEncryptedString(oEncryptionKey, "usr", pAccount.sUserName);
                accountStore.putEncryptedString(oEncryptionKey, "pwd", pAccount.sPassword);
            }
        }
        finally {
            TraceLog.leave();
        }
        return true;
    }

    /**
     * Store a list of IPs for well known sources
     * @param oEncryptionKey the encryption key
     * @param sTypeOfAddress the address type
     * @param oWellKnownAddresses the address array
     */
    @Override
    public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] oEncryptionKey, String sTypeOfAddress,  IConfigurationStorage.CWellKnownAddress[] oWellKnownAddresses)
    {
        TraceLog.trace(this, "IConfigurationStorageStoreWellKnownIpAddressArray");
        // Uses the same typed store as the loader for this address type. Positions get "prt" and
        // "ip" only, with no SSL name.
        SettingsStore store = getWellKnownStore(sTypeOfAddress);
        SettingsStore.SettingsCursor cursor = store.getCursor();
        cursor.clear();

        for (IConfigurationStorage.CWellKnownAddress wellKnown : oWellKnownAddresses) {
            if (oEncryptionKey.length == 0) {
                cursor.putInt("prt", wellKnown.iPortNr);
                            cursor.putString("ip", wellKnown.sIpAddress);

            } else {
                cursor.putEncryptedInt(oEncryptionKey, "prt", wellKnown.iPortNr);
                            cursor.putEncryptedString(oEncryptionKey, "ip", wellKnown.sIpAddress);
            }
            cursor.next();
        }
    }

    public Map<String, ?> getPhoneSettings()
    {
        // Returns null rather than an empty map when the phone store is missing.
        if(phoneStore != null) {
            return phoneStore.getAll();
        }
        return null;
    }

    public Map<String, ?> getUserOverrideSettings()
    {
        // Returns null rather than an empty map when the user override store is missing.
        if(userOverrideStore != null) {
            return userOverrideStore.getAll();
        }
        return null;
    }

    public Map<String, ?> getAllSettings()
    {
        // A TreeMap keeps the merged keys sorted. Each source gets its own prefix, so equal keys
        // from different stores stay separate entries.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        Map.Entry<String, ?> entry;
        if(phoneStore != null) {
            Map<String, ?> settings = phoneStore.getAll();
            // The update part of the for header puts the entry after the body has fetched it, so
            // each entry is added once with the store's prefix.
            for(Iterator i = settings.entrySet().iterator(); i.hasNext(); map.put("PhoneSpecific_" + entry.getKey(), entry.getValue()))
            {
                entry = (Map.Entry)i.next();
            }
        }
        if(userOverrideStore != null) {
            Map<String, ?> settings = userOverrideStore.getAll();
            for(Iterator i = settings.entrySet().iterator(); i.hasNext(); map.put("PhoneUserOverride_" + entry.getKey(), entry.getValue()))
            {
                entry = (Map.Entry)i.next();
            }
        }
        if(generalStore != null) {
            Map<String, ?> settings = generalStore.getAll();
            for(Iterator i = settings.entrySet().iterator(); i.hasNext(); map.put("ConfigGeneral_" + entry.getKey(), entry.getValue()))
            {
                entry = (Map.Entry)i.next();
            }
        }
        if(accountStore != null) {
            Map<String, ?> settings = accountStore.getAll();
            for(Iterator i = settings.entrySet().iterator(); i.hasNext(); map.put("UserAccount_" + entry.getKey(), entry.getValue()))
            {
                entry = (Map.Entry)i.next();
            }
        }
        if(proxyStore != null) {
            Map<String, ?> settings = proxyStore.getAll();
            for(Iterator i = settings.entrySet().iterator(); i.hasNext(); map.put("ProxyAddresses_" + entry.getKey(), entry.getValue()))
            {
                entry = (Map.Entry)i.next();
            }
        }

        // Activity preferences come from the current activity, or from the shared one when none is
        // current. With neither, they are left out.
        Activity activity = BaseActivity.currentActivity == null ? BaseActivity.sharedActivity : BaseActivity.currentActivity;
        if(activity != null) {
            Map<String, ?> settings = activity.getPreferences(Context.MODE_PRIVATE).getAll();
            for(Iterator i = settings.entrySet().iterator(); i.hasNext(); map.put("SharedPref_" + entry.getKey(), entry.getValue()))
            {
                entry = (Map.Entry)i.next();
            }
        }

        Context context = this.m_oContext;
        if(context != null) {
            // Also includes the "dycolo" shared preferences file of the stored context.
            Map<String, ?> settings = context.getSharedPreferences("dycolo", Context.MODE_PRIVATE).getAll();
            for(Iterator i = settings.entrySet().iterator(); i.hasNext(); map.put("DycoloPreferences_" + entry.getKey(), entry.getValue()))
            {
                entry = (Map.Entry)i.next();
            }
        }

        // Logs the entry count and all keys, but no values.
        Logger.info("STOREDSET", "allSettings: [" + map.size() + "] " + map.keySet().toString());

        return map;
    }

    public void setListener(DialogBuilder listener) {

    }
}
