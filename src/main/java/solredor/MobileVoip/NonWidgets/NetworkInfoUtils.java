/*
 * Reads the device's network state through the platform's connectivity, telephony and Wi-Fi
 * managers, fetching a fresh manager from the given Context on each call. No state is kept between
 * calls, and every method is static.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Reads the device's network state: whether a connection is up, the serving network and the SIM
 * (ISO country, MCC+MNC operator), roaming, and the Wi-Fi SSID/BSSID.
 */
public class NetworkInfoUtils {

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiManager getWifiManager(Context context) {
        // Taken from the application context, so the manager is not tied to the caller's activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, and a network that is
        // still connecting counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getNetworkCountryIso(Context context) {
        return getTelephonyManager(context).getNetworkCountryIso();
    }

    public static String getNetworkCountryOperator(Context context) {
        // Gives the serving network's MCC and MNC as one digit string, for example "310260" for
        // MCC 310 and MNC 260.
        return getTelephonyManager(context).getNetworkOperator();
    }

    public static String getSimCountryIso(Context context) {
        return getTelephonyManager(context).getSimCountryIso();
    }

    public static String getSimCountryOperator(Context context) {
        // Same format as getNetworkCountryOperator, but for the SIM's home operator; it differs
        // from the serving network while roaming.
        return getTelephonyManager(context).getSimOperator();
    }

    public static boolean isRoaming(Context context) {
        return getTelephonyManager(context).isNetworkRoaming();
    }

    public static String getWifiBssid(Context context) {
        return getWifiManager(context).getConnectionInfo().getBSSID();
    }

    public static String getWifiSsid(Context context) {
        // Android returns the SSID in double quotes when it decodes as UTF-8, so callers comparing
        // names must allow for them.
        return getWifiManager(context).getConnectionInfo().getSSID();
    }
}
