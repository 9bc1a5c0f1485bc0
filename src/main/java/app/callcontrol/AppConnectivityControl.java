/*
 * Connects a native calling layer, reached through the Connections singleton, to Android
 * networking. The I-prefixed methods start, send on, cancel and query TCP, UDP and SSL sockets,
 * DNS lookups, web requests and mail tasks through their managers. Each socket's transport is
 * recorded in connectionKinds under its reference id so later sends, cancels and the final stop()
 * reach the right manager. The async callbacks relay results back to Connections, clear finished
 * entries and send UDP statistics. start() registers a broadcast receiver and two telephony
 * listeners that keep the wifi and mobile flags, cellular network type and signal strength
 * current, and ask Connections for a reconnect when a network comes up after the startup phase.
 * setListeners must run before any UDP callback or mail task reads uiCallbacks.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Overview.StateRegister;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.log.Logger;
import app.core.log.TraceLog;
import network.sockets.DnsManager;
import network.sockets.SslManager;
import network.sockets.TcpManager;
import network.sockets.UdpManager;
import solredor.MobileVoip.NonWidgets.NetworkInfoUtils;
import solredor.MobileVoip.NonWidgets.web.WebRequestManager;
import solredor.MobileVoip.NonWidgets.web.WebResponseCallback;
import solredor.MobileVoip.services.CrashLogger;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.SmartVoip.R;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.DebugLog.DebugLogWriter;
import shared.MobileVoip.DebugLog.LogCategory;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;

/**
 * In diesem Verwalter laufen alle Verbindungsanfragen/-aufrufe aus der VCCB
 * zusammen. Sie werden analysiert und belegen daraw die entsprechenden
 * Verwalter fr TCP, UDP oder SSL auf.
 * <p/>
 * Hier stehen auch alle Schnittstellen fr nativen Zugriff auf die
 * Android-Umgebung bereit (Netwerkinfo, Status, etc.), die von der VCCB
 * gebaucht werden.
 */
public class AppConnectivityControl implements AsyncConnectionCallbacks {

    /**
     * Set by start() to the ConnectivityManager type of the active network, or to -1 when no
     * network was connected or connecting at that moment.
     */
    private int activeNetworkType;

    private CallEventListener connectionsCallback;
    private Context context;
    /**
     * Decimal string of a TelephonyManager network type code. It is null until start(), the
     * data-state listener or getNativeCellularNetworkType fills it; the getter fills it on first
     * use.
     */
    private String cellularNetworkType;
    /**
     * Raw GSM strength as reported by SignalStrengthListener, not the dBm value that listener
     * derives for the state register.
     */
    private int signalStrength;
    /**
     * Liste aller erstellten Mail -Tasks. Als Schlssel dient die "Reference ID".
     */
    Map<Integer, AsyncMailSender> mailTasks;
    /**
     * Set by setListeners. The UDP callbacks read the user name from it and the mail thread shows
     * toasts through it, so setListeners has to run before any of those can fire.
     */
    private AppUserControl uiCallbacks;
    /**
     * Merker, ob empfangene UDP-Daten nicht an die VCCB weitergereicht werden
     */
    private boolean udpDataIgnored;
    /**
     * Flag, ob einem bestehenden Anruf das Reconnect Feature erlaubt ist
     */
    private boolean callRescueEnabled = false;

    /**
     * Flag, um Networkstatuswechsel zu verfolgen
     */
    private boolean wifiConnected = false;
    /**
     * Paired with wifiConnected. Both are set by isConnectionAvailable, handleNetworkInfo, the
     * connectivity receiver and IConnectionsIsDataConnectionAvailable. manageConnection only asks
     * for a reconnect on a false-to-connected change of one of them, so a flag left true
     * suppresses the next reconnect for that network.
     */
    private boolean mobileConnected = false;

    /**
     * Startup phase, set in start() until the first network change is handled
     */
    private boolean startupPhase = false;

    /**
     * Reconnect pending
     */
    private boolean reconnectPending = false;

    /**
     * The first received/sent audio package is only reported once
     */
    private boolean firstAudioReceived = false;
    /**
     * Together with firstAudioReceived, limits the first-packet statistics to one message per
     * direction. The UDP cancelled, closed and error callbacks reset both, so the next media
     * connection reports again.
     */
    private boolean firstAudioSent = false;

    /**
     * Aktuller Verbindungstyp
     */
    private ConnectionType internetConnectionType = ConnectionType.connectionTypeUnknown;

    /**
     * Reference of the most recent TCP or SSL start. setUseTestHosts disconnects that connection
     * when test hosts are switched on. UDP starts do not change it.
     */
    private int lastSystemReference;
    /**
     * When true, new TCP and SSL connections go to a fixed host on port 1 instead of the requested
     * address and port. UDP connections ignore it.
     */
    private boolean useTestHosts;
    /**
     * Registered for LISTEN_SIGNAL_STRENGTHS in start() and switched to LISTEN_NONE and nulled in
     * stop().
     */
    private SignalStrengthListener signalListener = null;
    /**
     * Registered for LISTEN_DATA_CONNECTION_STATE in start() and switched to LISTEN_NONE and
     * nulled in stop().
     */
    private MobileDataStateListener dataStateListener = null;
    private SecondaryReceiver secondaryReceiver;
    /**
     * Created and registered in start() for the WiFi network-state, WiFi state and connectivity
     * actions; unregistered in stop().
     */
    private ConnectivityReceiver connectionReceiver;
    /**
     * Routing table from reference id to transport. Start methods add entries before connecting.
     * Cancel, close and error callbacks remove them, and stop() closes every remaining one and
     * then clears the table. A reference with no entry is ignored by send and cancel.
     */
    private HashMap<Integer, ConnectionKind> connectionKinds = new HashMap<Integer, ConnectionKind>();

    /**
     * Lock created and acquired by keepWifiAwake while the phone is on WiFi. releaseWifiLock
     * releases it if held and drops the reference.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * True only after keepWifiAwake switched an enabled WiFi radio off. releaseWifiLock then turns
     * WiFi back on and clears this flag, so a radio that was already off is never switched on.
     */
    private boolean wifiDisabledByApp = false;

    /**
     * Only stores the context and creates the mail table. No receivers or listeners exist until
     * start(), and no UI callbacks exist until setListeners.
     */
    public AppConnectivityControl(Context c) {
        mailTasks = new HashMap<Integer, AsyncMailSender>();
        context = c;
    }

    /**
     * Wechselt die vom System stammende Bezeichnung der Verbindung in eine fr
     * die VCCB angepasste c.
     *
     * @param aeInConnectionType - Bezeichner des Systems
     * @return Konstante der VCCB
     */
    private ConnectionType toConnectionType(int aeInConnectionType) {
        // Holds CLock from myLock to myUnlock for the whole mapping. All mobile variants map to
        // cellular, so TYPE_MOBILE_HIPRI gives connectionTypeCellular. WiMAX, Bluetooth and dummy
        // map to connectionTypeNoInternet, Ethernet maps to its own type, and any other code stays
        // connectionTypeUnknown.
        CLock.getInstance().myLock();
        TraceLog.enter();
        ConnectionType result = ConnectionType.connectionTypeUnknown;
        try {
            switch (aeInConnectionType) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    result = ConnectionType.connectionTypeCellular;
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    result = ConnectionType.connectionTypeWiFi;
                    break;

                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_DUMMY:
                    result = ConnectionType.connectionTypeNoInternet;
                    break;

                case ConnectivityManager.TYPE_ETHERNET:
                    result = ConnectionType.connectionTypeEthernet;
                    break;

                default:
                    break;
            }

        } finally {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }

        return result;

    }

    /**
     * Returns the current TelephonyManager network type as a decimal string for the cellular type
     * field. It runs between CLock's myLock and myUnlock, and TraceLog enter and leave are paired
     * through the finally block.
     */
    private String readNativeNetworkType() {

        CLock.getInstance().myLock();
        TraceLog.enter();
        String result = null;
        try {
            int poType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            TelephonyManager loTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE granted, the telephony service is not queried and the
            // string of NETWORK_TYPE_UNKNOWN is returned instead.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                poType = loTelephonyManager.getNetworkType();
            }

            result = Integer.toString(poType);
            TraceLog.trace(this, "Native Network Type: %s", result);
        } finally {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }

        return result;

    }

    /**
     * Only TYPE_MOBILE and TYPE_WIFI are processed; every other type leaves both flags untouched.
     * For the two handled types, the current flag goes into manageConnection and its return value
     * replaces the flag, so the field always ends as manageConnection decides.
     */
    private void handleNetworkInfo(NetworkInfo loNetworkInfo) {

        NetworkInfo.State connectionState = loNetworkInfo.getState();
        NetworkInfo.DetailedState connectionDetailedState = loNetworkInfo.getDetailedState();
        String connectionTypeName = loNetworkInfo.getTypeName();
        String subType = loNetworkInfo.getSubtypeName();
        int connectionType = loNetworkInfo.getType();
        String extraInfo = loNetworkInfo.getExtraInfo();

        switch (connectionType) {
            case ConnectivityManager.TYPE_MOBILE:
                CrashLogger.log("[" + AppConnectivityControl.class.getName() + "::handleConnection()]"
                        + " -= STATUS CHANGED =- " + "MOBILE -> type: " + connectionTypeName + "(" + subType
                        + "), Network state: " + connectionState + "/" + connectionDetailedState
                        + ", Extra info: " + extraInfo + ", Wifi connected: " + wifiConnected
                        + ", Mobile connected: " + mobileConnected);

                // manageConnection may set mobileConnected itself during the startup phase, but
                // this assignment of its return value decides the final value.
                mobileConnected = manageConnection(mobileConnected, connectionState,
                        connectionDetailedState, connectionType);
                break;
            case ConnectivityManager.TYPE_WIFI:
                CrashLogger.log("[" + AppConnectivityControl.class.getName() + "::handleConnection()]"
                        + " -= STATUS CHANGED =- " + "WIFI -> type: " + connectionTypeName + "(" + subType
                        + "), Network state: " + connectionState + "/" + connectionDetailedState
                        + ", Extra info: " + extraInfo + ", Wifi connected: " + wifiConnected
                        + ", Mobile connected: " + mobileConnected);

                wifiConnected = manageConnection(wifiConnected, connectionState, connectionDetailedState,
                        connectionType);
                break;
            default:
                break;
        }

    }

    /**
     * Reads the WiFi radio state and the telephony data state, and sets the matching flag to true
     * for each one that is up. It never sets a flag to false. WiFi counts as available as soon as
     * the radio is enabled, even before it joins a network.
     */
    private boolean isConnectionAvailable() {

        boolean lbConnected = false;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing WiFi or telephony service gives an UNKNOWN state, which matches neither test,
        // so that flag is left as it was.
        final int wifiState = (wifiManager != null) ? wifiManager.getWifiState()
                : WifiManager.WIFI_STATE_UNKNOWN;

        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            lbConnected = true;
            wifiConnected = true;
        }

        final int mobileState = (telephonyManager != null) ? telephonyManager.getDataState()
                : TelephonyManager.DATA_UNKNOWN;

        if (mobileState == TelephonyManager.DATA_CONNECTED) {
            lbConnected = true;
            mobileConnected = true;
        }

        Logger.debug("CONNECTION", "[isConnectionAvailable()]" + " bConnected: " + lbConnected
                + ", wifiState: " + wifiStateName(wifiState) + ", mobileState: " + dataStateName(mobileState));

        return lbConnected;
    }

    /**
     * Returns the new value for the caller's flag. Example: flag false, state and detailed state
     * both CONNECTED, no call active and startup over: ReconnectRequest is sent and true is
     * returned. A full DISCONNECTED turns a true flag into false. Any other state, such as
     * CONNECTING, or a repeated CONNECTED on a flag already true, returns the flag unchanged.
     */
    private boolean manageConnection(boolean isConnected, NetworkInfo.State aeInState,
            NetworkInfo.DetailedState detailedState, int iType) {

        Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()]" + " bConnected: "
                + isConnected + ", state: " + aeInState + ", iType: " + iType + ", m_bWifiConnected: "
                + wifiConnected + ", m_bMobileConnected: " + mobileConnected);

        // Both the coarse state and the detailed state must be CONNECTED. Intermediate detailed
        // states, such as obtaining an IP address, do not count as an up transition.
        if (!isConnected && aeInState == NetworkInfo.State.CONNECTED
                && detailedState == NetworkInfo.DetailedState.CONNECTED) {

            // During an active call the network is only marked connected and no reconnect is
            // requested. Because the flag then stays true, a later CONNECTED event for the same
            // network does not trigger a reconnect either.
            if (BaseActivity.isCallActive()) {
                return (true);
            }

            if (!startupPhase) {
                // ReconnectRequest is issued between CLock's myLock and myUnlock, the same pairing
                // used around the other calls into Connections in this class.
                CLock.getInstance().myLock();
                Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Try to ReConnect");
                Connections.getInstance().ReconnectRequest();
                CLock.getInstance().myUnlock();
            } else {
                // In the startup phase the matching field is set directly and the reconnect is
                // skipped. handleNetworkInfo then stores the returned true into the same field
                // anyway.
                if (iType == ConnectivityManager.TYPE_MOBILE) {
                    mobileConnected = true;
                } else if (iType == ConnectivityManager.TYPE_WIFI) {
                    wifiConnected = true;
                }
                Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] "
                        + "Skip ReConnect -> Startup phase, m_bWifiConnected: " + wifiConnected
                        + ", m_bMobileConnected: " + mobileConnected);
            }
            isConnected = true;

        } else {
            // Only a flag that is currently true and a state of exactly DISCONNECTED clear it.
            // DISCONNECTING, SUSPENDED or UNKNOWN leave the flag as it is.
            if (isConnected && aeInState == NetworkInfo.State.DISCONNECTED) {
                isConnected = false;

                if (iType == ConnectivityManager.TYPE_MOBILE && wifiConnected) {
                    Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - "
                            + "[TYPE_MOBILE] IGNORE Close Connection");

                } else if (iType == ConnectivityManager.TYPE_WIFI && mobileConnected) {
                    Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - "
                            + "[TYPE_WIFI] IGNORE Close Connection");

                }
            }
        }

        return isConnected;
    }

    /**
     * Setzt die Datenverbindung im Merker
     *
     * @param inInternetConnectionType - Neuer Verbindungstyp
     */
    private void setInternetConnectionType(ConnectionType inInternetConnectionType) {
        // The new type is written to the debug log before it is stored, all between CLock's myLock
        // and myUnlock. start() is the only caller in this class.
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            DebugLogWriter.write(LogCategory.Connectivity, "conn type: " + inInternetConnectionType.toString());
            internetConnectionType = inInternetConnectionType;

            TraceLog.trace(this, "m_eInternetConnectionType: %d", internetConnectionType.getValue());
        } finally {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Setzt den nativen Mobfunkverbindungstyp im Merker
     *
     * @param cellularNetworkType - Neuer Verbindungstyp
     */
    private void setCellularNetworkType(String cellularNetworkType) {
        // Called by start() and by the data-state listener on every change.
        // getNativeCellularNetworkType later returns the stored string unchanged.
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            DebugLogWriter.write(LogCategory.Connectivity, "cellular type: " + cellularNetworkType);
            this.cellularNetworkType = cellularNetworkType;
            TraceLog.trace(this, "m_sNativeCellularNetworkType: %s", cellularNetworkType);
        } finally {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Merkt sich die GSM-Signalstrke der Mobfunkverbindung
     *
     * @param signalStrength - GSM-Signalstrke
     */
    private void setSignalStrength(int signalStrength) {
        // Receives the raw GSM value from SignalStrengthListener, not the dBm figure that listener
        // computes.
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            DebugLogWriter.write(LogCategory.Connectivity, String.format(Locale.US, "signal strength: %d", signalStrength));
            this.signalStrength = signalStrength;
            TraceLog.trace(this, "m_iNativeSignalStrength: %d", signalStrength);
        } finally {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * While true, onAsyncUdpConnectionData still sends its first-packet statistics but stops
     * passing received payloads to Connections.
     */
    @Override
    public void setUdpDataIgnored(boolean udpDataIgnored) {
        this.udpDataIgnored = udpDataIgnored;
    }

    /**
     * Hier kann eine laufende Verbindungsanfrage abgebrochen werden.
     */
    @Override
    public boolean IConnectionsCancelConnection(int iReferenceId) {

        TraceLog.enter();
        try {
            TraceLog.trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iReferenceId);

            ConnectionKind loKind = connectionKinds.get(iReferenceId);
            DebugLogWriter.write(LogCategory.VCCB, "IConnectionsCancelConnection > " + loKind + ", ref: " + iReferenceId);

            if (loKind != null) {
                switch (loKind) {
                    case eTcp:
                        TcpManager.getInstance().close(iReferenceId);
                        connectionKinds.remove(iReferenceId);
                        break;
                    case eUdp:
                        // Every UDP cancel is logged at error level with the call-rescue flag and
                        // the call state, then the socket is closed like the other kinds.
                        Logger.error("Connectivity", "[AppConnectivityControl::IConnectionsCancelConnection]"
                                + " > UDP SOCKET WILL BE CLOSED??? -> m_bCallRescueEnabled: " + callRescueEnabled
                                + ", Call Active: " + BaseActivity.isCallActive()
                                + ", iSystemReference: " + iReferenceId);
                        UdpManager.getInstance().close(iReferenceId);
                        connectionKinds.remove(iReferenceId);
                        break;
                    case eSsl:
                        SslManager.getInstance().close(iReferenceId);
                        connectionKinds.remove(iReferenceId);
                        break;
                    default:
                        // Unreachable with the three current kinds. It still drops the entry, so a
                        // kind added later without a case would not stay in the table.
                        connectionKinds.remove(iReferenceId);

                }
            }
        } finally {
            TraceLog.leave();
        }

        return (true);
    }

    @Override
    public void IConnectionsCancelDnsQuery(int iReferenceId) {

        TraceLog.enter();
        try {
            TraceLog.trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iReferenceId);
            DebugLogWriter.write(LogCategory.VCCB, "IConnectionsCancelDnsQuery > ref: " + iReferenceId);

            DnsManager.getInstance().cancel(iReferenceId);
        } finally {
            TraceLog.leave();
        }
    }

    @Override
    public void IConnectionsCancelMail(int iReferenceId) {

        TraceLog.enter();
        try {
            AsyncMailSender loMail = mailTasks.get(iReferenceId);
            loMail.cancel();
            mailTasks.remove(iReferenceId);
        } finally {
            TraceLog.leave();
        }

    }

    @Override
    public void IConnectionsCancelWebRequest(int iReferenceId) {

        TraceLog.enter();
        try {
            WebRequestManager.getInstance().cancel(iReferenceId);
        } finally {
            TraceLog.leave();
        }

    }

    /**
     * Lst eine Namensbersetzung ber einen registrierten DNS-Server durch.
     */
    @Override
    public boolean IConnectionsDnsQuery(int iReferenceId, String sTargetName) {

        TraceLog.enter();
        try {
            TraceLog.trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s",
                    iReferenceId, sTargetName);
            DebugLogWriter.write(LogCategory.VCCB, "IConnectionsDnsQuery > ref: " + iReferenceId);

            Logger.debug("AppConControl", "[AppConnectivityControl::IConnectionsDnsQuery]" + " ref: "
                    + iReferenceId + ", sTargetName: " + sTargetName);

            DnsManager.getInstance().query(iReferenceId, sTargetName, this);
        } finally {
            TraceLog.leave();
        }

        return true;
    }

    /**
     * Gibt alle fesgelegtenDNS-Serveradressen zurck.
     */
    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {

        TraceLog.enter();
        try {
            return DnsManager.getInstance().getDnsServerIpAddresses();
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Liefert den Typ, ber den eine Internetverbindung vom System
     * ermglicht wird.
     */
    @Override
    public int IConnectionsGetCurrentInternetConnectionType() {

        TraceLog.enter();
        try {
            return (getInternetConnectionType().getValue());
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erhlt nativen Netztyp fr D/E/HSUPA-Unterscheidung
     */
    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {

        TraceLog.enter();
        try {
            return (getNativeCellularNetworkType());
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erhlt ISO Land des ortsnchsten Basisstation
     */
    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {

        TraceLog.enter();
        try {
            return (NetworkInfoUtils.getNetworkCountryIso(context));
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erhlt ISO Land + Network Operator des ortsnchsten Basisstation.
     */
    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {

        TraceLog.enter();
        try {
            return (NetworkInfoUtils.getNetworkCountryOperator(context));
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erhlt den ISO-Code des ortsfesten Netzbetreibers
     */
    @Override
    public String IConnectionsGetCurrentSimCountryIso() {

        TraceLog.enter();
        try {
            return (NetworkInfoUtils.getSimCountryIso(context));
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erhlt ISO Land + Network Operator of the SIM Karte.
     */
    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {

        TraceLog.enter();
        try {
            return (NetworkInfoUtils.getSimCountryOperator(context));
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erhlt BSSID im Fall einer Wi-Fi Verbindung
     */
    @Override
    public String IConnectionsGetCurrentWifiBssid() {

        TraceLog.enter();
        try {
            return (NetworkInfoUtils.getWifiBssid(context));
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erhlt SSID einer Wi-Fi Verbindung
     */
    @Override
    public String IConnectionsGetCurrentWifiSsid() {

        TraceLog.enter();
        try {
            return (NetworkInfoUtils.getWifiSsid(context));
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erhlt SignalStrength
     */
    @Override
    public int IConnectionsGetSignalStrength() {

        TraceLog.enter();
        try {
            return (getSignalStrength());
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erkundigt sich beim System, ob die Anwendungen im Hintergrund aktiv ist.
     */
    @Override
    public boolean IConnectionsIsAppInBackground() {

        TraceLog.enter();
        try {
            return (MobileApplication.instance.isInBackground());
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Erkundigt das System, ob eine Internetverbindung zur Verfgung steht.
     */
    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {

        TraceLog.enter();

        boolean result = true;
        try {

            isConnectionAvailable();

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // These defaults only survive when no NetworkInfo is found. Their DISCONNECTED state
            // and a name containing neither WIFI nor MOBILE make the final step clear both flags.
            String connectionType = "-- NO INTERNET --";
            NetworkInfo connectionDescription;
            NetworkInfo.State connectionState = NetworkInfo.State.DISCONNECTED;
            NetworkInfo.DetailedState connectionDetailedState = NetworkInfo.DetailedState.DISCONNECTED;

            if (connectivityManager != null) {
                connectionDescription = connectivityManager.getActiveNetworkInfo();

                if (connectionDescription != null) {
                    connectionState = connectionDescription.getState();
                    connectionDetailedState = connectionDescription.getDetailedState();
                    connectionType = connectionDescription.getTypeName();
                    // With an active network, the result is simply whether it is connected. A
                    // connecting network therefore reports false.
                    result = (connectionDescription) != null && connectionDescription.isConnected();
                } else {
                    Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()]"
                            + " ActiveNetworkInfo is NOT available, try alternative");

                    NetworkInfo wifiInfo = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    NetworkInfo mobileInfo = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    // WiFi info wins whenever the system returns it, even when it is disconnected.
                    // In that case the result is false without looking at mobile data.
                    if (wifiInfo == null) {
                        if (mobileInfo != null) {
                            connectionState = mobileInfo.getState();
                            connectionDetailedState = mobileInfo.getDetailedState();
                            connectionType = mobileInfo.getTypeName();
                            result = (mobileInfo) != null && mobileInfo.isConnected();
                        } else {
                            // Neither the WiFi nor the mobile NetworkInfo exists, so no data
                            // connection is reported.
                            result = false;
                        }

                    } else {
                        connectionState = wifiInfo.getState();
                        connectionDetailedState = wifiInfo.getDetailedState();
                        connectionType = wifiInfo.getTypeName();
                        result = (wifiInfo) != null && wifiInfo.isConnected();
                    }
                }

            } else {
                Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()]"
                        + " ConnectivityManager is NOT available");
                result = false;
            }

            // Only a DISCONNECTED state clears flags. A type name containing WIFI clears only
            // wifiConnected, one containing MOBILE only mobileConnected, and any other name clears
            // both. This step can undo a flag that isConnectionAvailable just set.
            if (connectionState == NetworkInfo.State.DISCONNECTED) {
                if (connectionType.contains("WIFI")) {
                    wifiConnected = false;
                } else {
                    if (connectionType.contains("MOBILE")) {
                        mobileConnected = false;
                    } else {
                        wifiConnected = false;
                        mobileConnected = false;
                    }
                }
            }

            Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] online: " + result + "("
                    + reconnectPending + ") ," + " connectionType: " + connectionType + ", state: "
                    + connectionState + ", detailed state: " + connectionDetailedState);
        } finally {
            TraceLog.leave();
        }

        return result;
    }

    /**
     * Erkundigt sich beim System, ob Roaming verwendet wird.
     */
    @Override
    public boolean IConnectionsIsRoaming() {

        TraceLog.enter();
        try {
            return NetworkInfoUtils.isRoaming(context);
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Ermglicht das Senden von Daten ber ein vohandenes Verbindungsobjekt
     */
    @Override
    public void IConnectionsSendData(int iReferenceId, byte[] abDataBlock, int iDataLength) {

        // A send for an unknown or already removed reference is dropped without any report. Each
        // manager sends the first iDataLength bytes of the array.
        ConnectionKind loKind = connectionKinds.get(iReferenceId);
        if (loKind != null) {
            switch (loKind) {
                case eTcp:
                    TcpManager.getInstance().send(iReferenceId, abDataBlock, iDataLength);
                    break;
                case eUdp:
                    UdpManager.getInstance().send(iReferenceId, abDataBlock, iDataLength);
                    break;
                case eSsl:
                    SslManager.getInstance().send(iReferenceId, abDataBlock, iDataLength);
                    break;
            }
        }

    }

    /**
     * Versendet eine e-mail in einer gesonderten trasktion
     *
     * @param iReferenceId - Kommunikationsreferenzidentifikator
     * @param sMailAddress - Empfnger Adresse
     * @param sSubject     - Betreff
     * @param sTextBody    - Inhalt
     */
    @Override
    public boolean IConnectionsStartMail(int iReferenceId, String sMailAddress, String sSubject,
                                         String sTextBody) {

        TraceLog.enter();
        try {
            AsyncMailSender loAsyncMailSender = new AsyncMailSender(iReferenceId, sMailAddress, sSubject,
                    sTextBody);

            if (loAsyncMailSender.start()) {
                mailTasks.put(iReferenceId, loAsyncMailSender);
                return true;

            }
        } finally {
            TraceLog.leave();
        }

        return false;

    }

    @Override
    public boolean IConnectionsStartSslConnection(int iReferenceId, String sTargetAddress, int iPortNr,
                                                  String sSSlServiceName) {

        TraceLog.enter();
        try {

            // Remembered so setUseTestHosts can later disconnect this SSL connection if test hosts
            // are switched on.
            lastSystemReference = iReferenceId;
            TraceLog.trace(this,
                    "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s,"
                            + " iPortNr=%d, sSSlServiceName=%s",
                    iReferenceId, sTargetAddress, iPortNr, sSSlServiceName);

            DebugLogWriter.write(
                    LogCategory.VCCB,
                    String.format(Locale.US, "IConnectionsStartSslConnection ref: %d",
                            iReferenceId));

            connectionKinds.put(iReferenceId, ConnectionKind.eSsl);

            if (useTestHosts) {
                // Test mode replaces the target with a fixed host on port 1 but still passes the
                // requested SSL service name.
                SslManager.getInstance().connect(iReferenceId, "microsoft.com", 1, sSSlServiceName, this);

            } else {
                SslManager.getInstance().connect(iReferenceId, sTargetAddress, iPortNr, sSSlServiceName, this);
            }

        } finally {
            TraceLog.leave();
        }

        return true;
    }

    @Override
    public boolean IConnectionsStartTcpConnection(int iReferenceId, String sTargetAddress, int iPortNr) {

        TraceLog.enter();
        try {
            TraceLog.trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d,"
                    + " sTargetAddress=%s, iPortNr=%d", iReferenceId, sTargetAddress, iPortNr);

            DebugLogWriter.write(LogCategory.VCCB,
                    String.format(Locale.US, "IConnectionsStartTcpConnection ref:%d", iReferenceId));

            lastSystemReference = iReferenceId;

            connectionKinds.put(iReferenceId, ConnectionKind.eTcp);

            if (useTestHosts) {
                // Test mode replaces the requested address and port with a fixed host on port 1.
                TcpManager.getInstance().connect(iReferenceId, "google.com", 1, this);
            } else {
                TcpManager.getInstance().connect(iReferenceId, sTargetAddress, iPortNr, this);
            }

        } finally {
            TraceLog.leave();
        }

        return true;
    }

    @Override
    public boolean IConnectionsStartUdpConnection(int iReferenceId, String sTargetAddress, int iPortNr) {

        Logger.debug("AppConControl", "IConnectionsStartUdpConnection," + " ref: " + iReferenceId);

        TraceLog.enter();

        try {
            TraceLog.trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d,"
                    + " sTargetAddress=%s, iPortNr=%d", iReferenceId, sTargetAddress, iPortNr);

            String logMessage = "IConnectionsStartUdpConnection," + " ref: " + iReferenceId;
            DebugLogWriter.write(LogCategory.VCCB, logMessage);

            // Recorded before connect so that sends and cancels during setup are routed to
            // UdpManager.
            connectionKinds.put(iReferenceId, ConnectionKind.eUdp);

            UdpManager.getInstance().connect(iReferenceId, sTargetAddress, iPortNr, this);
        } finally {
            TraceLog.leave();
        }

        return true;
    }

    /**
     * Fhrt einen beliebigen Webrequest ber eine gesonderte Transaktion durch.
     *
     * @param iReferenceId - Kommunikationsreferenzidentifikator
     * @param sUrl         - Ziel Adresse
     */
    @Override
    public boolean IConnectionsStartWebRequest(int iReferenceId, String sUrl) {

        TraceLog.enter();

        boolean result = true;

        try {

            WebRequestManager.getInstance().request(iReferenceId, sUrl, new WebResponseCallback() {

                @Override
                public void onWebResponse(int iRequestId, int iHttpErrorCode, byte[] bResponseData,
                                       int iResponseLength, String sBaseUrl) {

                    TraceLog.enter();

                    CLock.getInstance().myLock();
                    try {
                        // A null body becomes an empty array, so Connections always gets a
                        // non-null buffer. iResponseLength is passed on unchanged.
                        if (bResponseData == null) {
                            bResponseData = new byte[] {};
                        }

                        // Runs between CLock's myLock and myUnlock. Any Throwable from Connections
                        // is printed and swallowed, so the web request manager's thread does not
                        // see it.
                        Connections.getInstance().ConnectionResultWebResponseData(iReferenceId,
                                iHttpErrorCode, bResponseData, iResponseLength, sBaseUrl);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        CLock.getInstance().myUnlock();
                        TraceLog.leave();
                    }

                }

            });

        } catch (Throwable ex) {
            Logger.exception("MobileVoip", "", ex);
            result = false;
        }

        // Placed after the catch rather than in a finally block; it still runs on both paths
        // because the catch handles every Throwable.
        TraceLog.leave();

        return result;

    }

    /**
     * Fhrt einen beliebigen Webrequest ber eine gesonderte Transaktion durch.
     *
     * @param iReferenceId - Kommunikationsreferenzidentifikator
     * @param sHostUrl     - Ziel Adresse
     */
    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(int iReferenceId, boolean bUseProxy, List<String> lsHosts,
            final String sHostUrl, byte[] baPostData) {

        TraceLog.enter();

        boolean result = true;

        try {
            Logger.debug("WebRequestDomainFront", getClass().getName() + ".IConnectionsStartWebRequestDomainFront() > "
                    + "call Get() -> sHostUrl: " + sHostUrl + ", iSystemReference: " + iReferenceId);

            WebRequestManager.getInstance().postDomainFront(iReferenceId, bUseProxy, lsHosts, sHostUrl, baPostData, new WebResponseCallback() {

                @Override
                public void onWebResponse(int iRequestId, int iHttpErrorCode, byte[] bResponseData,
                                       int iResponseLength, String sBaseUrl) {

                    TraceLog.enter();

                    try {
                        // A null body is replaced by an empty array before reporting, as in the
                        // other two web callbacks.
                        if (bResponseData == null) {
                            bResponseData = new byte[] {};
                        }
                        Logger.debug("WebRequestDomainFront", getClass().getName() + ".IWebRequestDomainFrontResult()"
                                + " > call ConnectionResultWebResponseData() -> baseUrl: " + sBaseUrl
                                + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: "
                                + iReferenceId);

                        // Reported under the captured outer reference id. Any Throwable is printed
                        // and swallowed here.
                        Connections.getInstance().ConnectionResultWebResponseData(iReferenceId,
                                iHttpErrorCode, bResponseData, iResponseLength, sBaseUrl);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        TraceLog.leave();
                    }

                }

            });

        } catch (Throwable ex) {
            Logger.exception("MobileVoip", "", ex);
            result = false;
        }

        TraceLog.leave();

        return result;

    }

    /**
     * Fhrt einen beliebigen Webrequest ber eine gesonderte Transaktion durch.
     *
     * @param iReferenceId - Kommunikationsreferenzidentifikator
     * @param sUrl         - Ziel Adresse
     */
    @Override
    public boolean IConnectionsStartWebRequestPost(int iReferenceId, String sUrl, byte[] baPostData) {

        TraceLog.enter();

        boolean result = true;

        try {
            Logger.debug("WebRequest", getClass().getName() + ".IConnectionsStartWebRequest() > call Get()"
                    + " -> sUrl: " + sUrl + ", iSystemReference: " + iReferenceId);

            WebRequestManager.getInstance().post(iReferenceId, sUrl, baPostData, new WebResponseCallback() {

                @Override
                public void onWebResponse(int iRequestId, int iHttpErrorCode, byte[] bResponseData,
                                       int iResponseLength, String sBaseUrl) {

                    TraceLog.enter();

                    CLock.getInstance().myLock();
                    try {
                        if (bResponseData == null) {
                            bResponseData = new byte[] {};
                        }
                        Logger.debug("WebRequest", getClass().getName() + ".IWebRequestResult() >"
                                + " call ConnectionResultWebResponseData() -> baseUrl: " + sBaseUrl
                                + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: "
                                + iReferenceId);

                        // The reference id captured from the enclosing call is used, so the caller
                        // matches the response to its own request id.
                        Connections.getInstance().ConnectionResultWebResponseData(iReferenceId,
                                iHttpErrorCode, bResponseData, iResponseLength, sBaseUrl);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        CLock.getInstance().myUnlock();
                        TraceLog.leave();
                    }

                }

            });

        } catch (Throwable ex) {
            Logger.exception("MobileVoip", "", ex);
            result = false;
        }

        TraceLog.leave();

        return result;

    }

    @Override
    public void onAsyncTcpConnectionError(int systemReference, String sError) {

        TraceLog.enter();
        try {
            TraceLog.trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s",
                    systemReference, sError);
            DebugLogWriter.write(LogCategory.Connectivity,
                    String.format(Locale.US, "IAsyncTcpConnectionError ref:%d", systemReference));

            connectionKinds.remove(systemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionError(systemReference, 0,
                    ErrorCode.connectionLostError.getCode(), sError.toString());
        } finally {
            TraceLog.leave();
        }

    }

    @Override
    public ConnectionType getInternetConnectionType() {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            internetConnectionType = ConnectionType.connectionTypeNoInternet;
            return internetConnectionType;
        } else {

            NetworkInfo loNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (loNetworkInfo != null) {

                if (loNetworkInfo.isConnected()) {
                    switch (loNetworkInfo.getType()) {

                        case ConnectivityManager.TYPE_MOBILE:
                            internetConnectionType = ConnectionType.connectionTypeCellular;
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            internetConnectionType = ConnectionType.connectionTypeWiFi;
                            break;

                        default:
                            internetConnectionType = ConnectionType.connectionTypeUnknown;
                            break;
                    }

                    Logger.debug("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()]"
                            + " ============== --> Type: " + loNetworkInfo.getTypeName() + "(sub: "
                            + loNetworkInfo.getSubtypeName() + "), State: " + loNetworkInfo.getState()
                            + ", details: " + loNetworkInfo.getDetailedState() + ", reason: "
                            + loNetworkInfo.getReason() + ", extra: " + loNetworkInfo.getExtraInfo()
                            + " =====================");

                } else {
                    internetConnectionType = ConnectionType.connectionTypeNoInternet;
                }

            } else {
                internetConnectionType = ConnectionType.connectionTypeNoInternet;
            }
        }

        Logger.info("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] "
                + "m_eInternetConnectionType = " + internetConnectionType);

        return internetConnectionType;
    }

    @Override
    public void onAsyncUdpConnectionCancelled(int systemReference, InetAddress aoIrAddress, int aiNrPort) {
        TraceLog.enter();
        try {
            TraceLog.trace(this, "IAsyncUdpConnectionCancelled - iSystemReference=%d", systemReference);
            DebugLogWriter.write(LogCategory.Connectivity, "IAsyncUdpConnectionCancelled ref: " + systemReference);

            String lsUsername = uiCallbacks.getUserName();

            // No statistic is sent without a user name, nor for cancellations on ports 123 and 80.
            if (lsUsername != null && (aiNrPort != 123) && (aiNrPort != 80)) {
                KeyValueDataMessageBuilder loBuilder = KeyValueDataMessageBuilder.Create(context.getResources().getString(
                        R.string.StatisticsBuilderCategorie_MediaConnection));

                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Username),
                        lsUsername);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress),
                        aoIrAddress.getHostAddress());
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port),
                        aiNrPort);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol),
                        "UDP");
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status),
                        "Cancelled");

                // Release comes after Send, so the builder is used once and then released.
                loBuilder.Send();
                loBuilder.Release();
            }

            firstAudioReceived = false;
            firstAudioSent = false;
        } finally {
            TraceLog.leave();
        }

    }

    @Override
    public void onTcpConnectionData(int systemReference, byte[] abDataBlock, int iReceivedLength) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(systemReference, abDataBlock,
                iReceivedLength);
    }

    @Override
    public void onSslConnectionData(int systemReference, byte[] abDataBlock, int aiReceivedLength) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(systemReference, abDataBlock,
                aiReceivedLength);

    }

    @Override
    public void onAsyncUdpConnectionClosed(int systemReference, InetAddress aoIrAddress, int aiNrPort,
                                           String aiMessage) {
        TraceLog.enter();
        try {
            TraceLog.trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", systemReference);
            DebugLogWriter.write(LogCategory.Connectivity, "IAsyncUdpConnectionClosed ref: " + systemReference);

            connectionKinds.remove(systemReference);

            MobileApplication loApplication = MobileApplication.instance;
            if (loApplication != null) {
                loApplication.getServiceManager().sendEventWithValue(
                        context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP),
                        context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }

            String lsUsername = uiCallbacks.getUserName();

            if (lsUsername != null && BaseActivity.isCallActive()) {
                KeyValueDataMessageBuilder loBuilder = KeyValueDataMessageBuilder
                        .Create(context.getResources().getString(
                                R.string.StatisticsBuilderCategorie_MediaConnection));

                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Username),
                        lsUsername);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress),
                        aoIrAddress.getHostAddress());
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port),
                        aiNrPort);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol),
                        "UDP");
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status),
                        "Not Connected");
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Reason),
                        "Connection Closed, " + aiMessage);

                loBuilder.Send();
                loBuilder.Release();
            }

            firstAudioReceived = false;
            firstAudioSent = false;
        } finally {
            TraceLog.leave();
        }

    }

    @Override
    public void onAsyncSslConnectionClosed(int systemReference, boolean bExceptionOccured) {

        TraceLog.enter();

        try {
            TraceLog.trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d, "
                    + "bExceptionOccured=%d", systemReference, bExceptionOccured ? 1 : 0);
            DebugLogWriter.write(LogCategory.Connectivity,
                    String.format(Locale.US, "IAsyncSslConnectionClosed ref:%d", systemReference));

            ErrorCode eReason = ErrorCode.eNoError;
            String sReason = "";

            if (bExceptionOccured) {
                eReason = ErrorCode.connectionLostError;
                sReason = "Connection lost";
            }
            connectionKinds.remove(systemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(systemReference,
                    eReason.getCode(), sReason);

            MobileApplication loApplication = MobileApplication.instance;
            if (loApplication != null) {
                loApplication.getServiceManager().sendEventWithValue(
                        context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL),
                        context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        } finally {
            TraceLog.leave();
        }
    }

    @Override
    public void onAsyncUdpDataSent(int iSystemReference, int iDataLength, InetAddress aoIrAddress,
                                   int aiNrPort) {

        if (BaseActivity.isCallActive()) {
            if (firstAudioSent == false) {
                firstAudioSent = true;

                Logger.debug("CONNECTION", "[IAsyncUdpConnectionSendData] First audio package send]");

                String lsUsername = uiCallbacks.getUserName();

                if (lsUsername != null && BaseActivity.isCallActive()) {
                    KeyValueDataMessageBuilder loBuilder = KeyValueDataMessageBuilder
                            .Create(context.getResources().getString(
                                    R.string.StatisticsBuilderCategorie_MediaConnection));

                    loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Username),
                            lsUsername);
                    loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress),
                            aoIrAddress.getHostAddress());
                    loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port),
                            aiNrPort);
                    loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol),
                            "UDP");
                    loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status),
                            "Connected");
                    loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Reason),
                            "First package send after audio setup, size: " + iDataLength);

                    loBuilder.Send();
                    loBuilder.Release();
                }
            }

            Logger.debug("CONNECTION", "IAsyncUdpConnectionSendData - iSystemReference=" + iSystemReference
                    + ", iDataLength=" + iDataLength);
        }
    }

    @Override
    public void onAsyncSslConnectionError(int systemReference, String sError,
                                          boolean bExceptionOccured) {
        TraceLog.enter();
        try {

            TraceLog.trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s",
                    systemReference, sError);
            DebugLogWriter.write(LogCategory.Connectivity,
                    String.format(Locale.US, "IAsyncSslConnectionError ref:%d", systemReference));

            connectionKinds.remove(systemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(systemReference,
                    ErrorCode.connectionLostError.getCode(), sError.toString());
        } finally {
            TraceLog.leave();
        }

    }

    @Override
    public void onAsyncUdpConnectionError(int systemReference, InetAddress aoIrAddress, int port,
                                          String aiMessage) {
        TraceLog.enter();
        try {
            TraceLog.trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s",
                    systemReference, aiMessage);
            DebugLogWriter.write(LogCategory.Connectivity,
                    "IAsyncUdpConnectionError ref: " + systemReference + "error: " + aiMessage);

            String lsUsername = uiCallbacks.getUserName();

            if (lsUsername != null && BaseActivity.isCallActive()) {
                KeyValueDataMessageBuilder loBuilder = KeyValueDataMessageBuilder
                        .Create(context.getResources().getString(
                                R.string.StatisticsBuilderCategorie_MediaConnection));

                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Username),
                        lsUsername);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress),
                        aoIrAddress.getHostAddress());
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol),
                        "UDP");
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status),
                        "Not Connected");
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Reason),
                        "Connection Error, " + aiMessage);

                loBuilder.Send();
                loBuilder.Release();
            }

            firstAudioReceived = false;
            firstAudioSent = false;
        } finally {
            TraceLog.leave();
        }

    }

    @Override
    public void onAsyncUdpConnectionConnected(int systemReference, InetAddress aoIrAddress, int aiNrPort) {
        TraceLog.enter();
        try {

            TraceLog.trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d",
                    systemReference);
            DebugLogWriter.write(LogCategory.Connectivity, "IAsyncUdpConnectionConnected ref: "
                    + systemReference);

            String lsUsername = uiCallbacks.getUserName();

            if (lsUsername != null && BaseActivity.isCallActive()) {
                KeyValueDataMessageBuilder loBuilder = KeyValueDataMessageBuilder
                        .Create(context.getResources().getString(
                                R.string.StatisticsBuilderCategorie_MediaConnection));

                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Username),
                        lsUsername);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress),
                        aoIrAddress.getHostAddress());
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port),
                        aiNrPort);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol),
                        "UDP");
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status),
                        "Connected");

                loBuilder.Send();
                loBuilder.Release();
            }
        } finally {
            TraceLog.leave();
        }
    }

    @Override
    public void onAsyncTcpConnectionClosed(int systemReference) {
        TraceLog.enter();

        try {
            TraceLog.trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", systemReference);
            DebugLogWriter.write(LogCategory.Connectivity,
                    String.format(Locale.US, "IAsyncTcpConnectionClosed ref: %d", systemReference));

            connectionKinds.remove(systemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(systemReference,
                    ErrorCode.eNoError.getCode(), "");

            MobileApplication loApplication = MobileApplication.instance;
            if (loApplication != null) {
                loApplication.getServiceManager().sendEventWithValue(
                        context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        context.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP),
                        context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        } finally {
            TraceLog.leave();
        }
    }

    @Override
    public void onAsyncTcpConnectionConnected(int systemReference, String sIrRemoteIpAddress,
                                              int iUsedPort) {
        TraceLog.enter();
        try {
            TraceLog.trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d",
                    systemReference);
            DebugLogWriter.write(LogCategory.Connectivity,
                    String.format(Locale.US, "IAsyncTcpConnectionConnected ref: %d", systemReference));

            Connections
                    .getInstance()
                    .ConnectionResultTcpSslConnectionConnected(systemReference, sIrRemoteIpAddress,
                            iUsedPort);
        } finally {
            TraceLog.leave();
        }
    }

    @Override
    public void keepWifiAwake() {
        TraceLog.enter();
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);

            // getInternetConnectionType queries the active network here, so the choice follows the
            // current system state rather than the cached type.
            if (getInternetConnectionType() == ConnectionType.connectionTypeWiFi) {
                wifiLock = wifi.createWifiLock("wifilock");
                wifiLock.acquire();
            } else {
                TraceLog.trace("Currently not connected through Wifi. Wifi is %s",
                        wifi.isWifiEnabled() ? "enabled" : "disabled");
                if (wifi.isWifiEnabled()) {
                    TraceLog.info("Disabling Wifi....");
                    wifi.setWifiEnabled(false);
                    wifiDisabledByApp = true;
                }
            }
        } finally {
            TraceLog.leave();
        }
    }

    @Override
    public void onAsyncSslConnectionConnected(int systemReference, String sIrRemoteIpAddress,
                                              int iUsedPort) {
        TraceLog.enter();
        try {
            TraceLog.trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d",
                    systemReference);
            DebugLogWriter.write(LogCategory.Connectivity,
                    String.format(Locale.US, "IAsyncSslConnectionConnected ref:%d", systemReference));

            Connections
                    .getInstance()
                    .ConnectionResultTcpSslConnectionConnected(systemReference, sIrRemoteIpAddress,
                            iUsedPort);
        } finally {
            TraceLog.leave();
        }

    }

    @Override
    public void onDnsError(int systemReference, String sTargetName, String sError) {
        TraceLog.enter();
        try {
            TraceLog.trace(this, "IDnsError - iSystemReference=%d, sHostName=%s"
                    + " sError=%s", systemReference, sTargetName, sError);
            DebugLogWriter.write(LogCategory.Connectivity, "IDnsError ->  ref: " + systemReference
                    + ", sError: " + sError);

            Connections.getInstance().DnsQueryResultError(systemReference, sTargetName, sError);
        } finally {
            TraceLog.leave();
        }

    }

    @Override
    public void onAsyncUdpConnectionData(int iSystemReference, byte[] abDataBlock,
                                         int iReveivedDataLength, InetAddress aoIrAddress, int aiNrPort) {
        if (BaseActivity.isCallActive() && firstAudioReceived == false) {
            firstAudioReceived = true;

            Logger.debug("CONNECTION", "[IAsyncUdpConnectionData] First audio package received]");

            String lsUsername = uiCallbacks.getUserName();

            if (lsUsername != null && BaseActivity.isCallActive()) {
                KeyValueDataMessageBuilder loBuilder = KeyValueDataMessageBuilder
                        .Create(context.getResources().getString(
                                R.string.StatisticsBuilderCategorie_MediaConnection));

                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Username),
                        lsUsername);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress),
                        aoIrAddress.getHostAddress());
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port),
                        aiNrPort);
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol),
                        "UDP");
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status),
                        "Connected");
                loBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Reason),
                        "First package received after audio setup, size: " + iReveivedDataLength);

                loBuilder.Send();
                loBuilder.Release();
            }
        }

        if (!udpDataIgnored) {
            Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abDataBlock,
                    iReveivedDataLength);
        }

    }

    @Override
    public void onDnsSuccess(int systemReference, String sTargetName, String[] sIpAddress) {
        TraceLog.enter();
        try {
            TraceLog.trace(this,
                    "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s",
                    systemReference, sTargetName, sIpAddress[0]);
            DebugLogWriter.write(LogCategory.Connectivity, "IDnsSucces ( ref: " + systemReference + ")");

            Connections.getInstance().DnsQueryResultOk(systemReference, sTargetName, sIpAddress,
                    sIpAddress.length);
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Returns the last reported GSM signal strength.
     */
    public int getSignalStrength() {
        return signalStrength;
    }

    @Override
    public void releaseWifiLock() {
        TraceLog.enter();
        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = null;
            } else {
                if (wifiDisabledByApp) {
                    TraceLog.info("Wifi was disabled by us. Enabling wifi...");
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
                    wifi.setWifiEnabled(true);
                    wifiDisabledByApp = false;
                }
            }
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Stores the two callback objects. uiCallbacks must be set before UDP events or mail tasks
     * run, since both dereference it.
     */
    public void setListeners(CallEventListener connectionCallback, AppUserControl uiCallback) {
        connectionsCallback = connectionCallback;

        uiCallbacks = uiCallback;
    }

    @Override
    public void fastReconnect() {
        TraceLog.enter();
        try {
            if (IConnectionsIsDataConnectionAvailable()) {
                DebugLogWriter.write(LogCategory.Connectivity,
                        "FastReconnect issued, type:" + getInternetConnectionType());
                CLock.getInstance().myLock();
                Connections.getInstance().SetFastReconnect();
                CLock.getInstance().myUnlock();
            }
        } finally {
            TraceLog.leave();
        }
    }

    /**
     * Switching test hosts on disconnects the last started TCP or SSL connection and drops its
     * entry, so the next start uses the test host. A missing entry or a UDP entry is left alone.
     * Switching off only clears the flag.
     */
    public void setUseTestHosts(boolean useTestHosts) {

        if (useTestHosts) {

            ConnectionKind loKind = connectionKinds.get(lastSystemReference);

            if (loKind != null) {
                switch (loKind) {
                    case eTcp:
                        TcpManager.getInstance().disconnect(lastSystemReference);
                        connectionKinds.remove(lastSystemReference);
                        break;
                    case eSsl:
                        SslManager.getInstance().disconnect(lastSystemReference);
                        connectionKinds.remove(lastSystemReference);
                        break;
                }
            }

        }
        this.useTestHosts = useTestHosts;
    }

    /**
     * Initial aktivierung der Verbindungslauscher (SMS aus VCCB -> Start[])
     */
    public void start() {
        // Any exception is logged and swallowed, so registration can stop part way. For example, a
        // null ConnectivityManager throws at getActiveNetworkInfo before any receiver or listener
        // is registered, and CLock is still released in finally.
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as present, so the type is taken from it.
            // Without one, the type becomes NoInternet, the cellular type becomes the unknown code
            // and activeNetworkType becomes -1.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                setInternetConnectionType(toConnectionType(networkInfo.getType()));
                setCellularNetworkType(readNativeNetworkType());
                activeNetworkType = networkInfo.getType();
            } else {
                setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
                setCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
                activeNetworkType = -1;
            }

            // Startup phase stays on until the receiver handles a WiFi-enabled broadcast or a
            // typed connectivity broadcast. Until then manageConnection marks networks connected
            // without requesting a reconnect.
            startupPhase = true;

            // Registrierung des Networkstate-Receivers
            connectionReceiver = new ConnectivityReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The receiver is registered after startupPhase is set, so the first broadcasts it
            // handles see the startup phase.
            this.context.registerReceiver(connectionReceiver, filter);

            dataStateListener = new MobileDataStateListener();
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                    dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

            signalListener = new SignalStrengthListener();
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                    signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            // A stored value of 1, which is also the default, enables call rescue; any other value
            // disables it.
            callRescueEnabled = MobileApplication.instance.configStorage.getPhoneInt("CallRescueEnabled", 1) == 1;

            Logger.info("Connectivity", "[AppConnectivityControl::Start]" + " m_bCallRescueEnabled: "
                    + callRescueEnabled);
        } catch (Exception ex) {
            Logger.error("CONNECTION", "Exception occured: " + ex.getMessage());
        } finally {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Beendigung der Verbindungslauscher. SMS erhlt die VCCB in der Methode
     * Stop[].
     */
    public void stop() {

        if (connectionReceiver != null) {
            this.context.unregisterReceiver(connectionReceiver);
        }

        if (secondaryReceiver != null) {
            this.context.unregisterReceiver(secondaryReceiver);
        }

        if (dataStateListener != null) {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                    dataStateListener, PhoneStateListener.LISTEN_NONE);
            dataStateListener = null;
        }

        if (signalListener != null) {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                    signalListener, PhoneStateListener.LISTEN_NONE);
            signalListener = null;
        }

        CLock.getInstance().myLock();
        TraceLog.enter();

        try {
            // The loop only reads the map, and the table is cleared once afterwards. Removing
            // entries inside the keySet loop would break the iteration.
            for (int reference : connectionKinds.keySet()) {

                ConnectionKind loKind = connectionKinds.get(reference);

                switch (loKind) {
                    case eTcp:
                        TcpManager.getInstance().close(reference);
                        break;
                    case eUdp:
                        UdpManager.getInstance().close(reference);
                        break;
                    case eSsl:
                        SslManager.getInstance().close(reference);
                        break;
                }

            }

            connectionKinds.clear();
        } finally {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }

    }

    @Override
    public String getNativeCellularNetworkType() {

        if (cellularNetworkType == null) {
            int poType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            TelephonyManager loTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (loTelephonyManager != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    poType = loTelephonyManager.getNetworkType();
                }

            }
            cellularNetworkType = Integer.toString(poType);
        }

        return cellularNetworkType;

    }

    /**
     * Log label for a TelephonyManager data state. A value outside the five known states gives an
     * empty string.
     */
    private String dataStateName(int iDataState) {

        String sReturn = "";

        switch (iDataState) {

            case TelephonyManager.DATA_CONNECTED:
                sReturn = "DATA_CONNECTED";
                break;

            case TelephonyManager.DATA_CONNECTING:
                sReturn = "DATA_CONNECTING";
                break;

            case TelephonyManager.DATA_DISCONNECTED:
                sReturn = "DATA_DISCONNECTED";
                break;

            case TelephonyManager.DATA_SUSPENDED:
                sReturn = "DATA_SUSPENDED";
                break;

            case TelephonyManager.DATA_UNKNOWN:
                sReturn = "DATA_UNKNOWN";
                break;

        }

        return sReturn;
    }

    /**
     * Log label for a WifiManager radio state. Any other value keeps the WIFI_STATE_UNKNOWN
     * default.
     */
    private String wifiStateName(int iState) {

        String sReturn = "WIFI_STATE_UNKNOWN";

        switch (iState) {

            case WifiManager.WIFI_STATE_DISABLED:
                sReturn = "WIFI_STATE_DISABLED";
                break;

            case WifiManager.WIFI_STATE_DISABLING:
                sReturn = "WIFI_STATE_DISABLING";
                break;

            case WifiManager.WIFI_STATE_ENABLING:
                sReturn = "WIFI_STATE_ENABLING";
                break;

            case WifiManager.WIFI_STATE_ENABLED:
                sReturn = "WIFI_STATE_ENABLED";
                break;

            case WifiManager.WIFI_STATE_UNKNOWN:
                sReturn = "WIFI_STATE_UNKNOWN";
                break;

        }

        return sReturn;
    }

    /**
     * Transport of a tracked reference; used to pick TcpManager, UdpManager or SslManager.
     */
    enum ConnectionKind {
        eTcp, eUdp, eSsl;
    }

    /**
     * On each mobile data state change, stores the new network type code as the cellular type
     * string. The data state itself is only logged.
     */
    private class MobileDataStateListener extends PhoneStateListener {

        @Override
        public void onDataConnectionStateChanged(int iState, int networkType) {
            DebugLogWriter.write(LogCategory.Connectivity, "mob conn type: " + networkTypeName(networkType)
                    + " (" + networkType + ") , state: " + stateName(iState));

            CrashLogger
                    .log("[MobileDataNetworkTypeListener::sNativeCellularNetworkType()]"
                            + " -= MOBILE STATUS CHANGED =-" + " state: " + stateName(iState));

            // The cached type is set between CLock's myLock and myUnlock; setCellularNetworkType
            // calls myLock again inside this section.
            CLock.getInstance().myLock();
            TraceLog.enter();
            try {
                super.onDataConnectionStateChanged(iState, networkType);

                int newType = networkType;
                String sNetworkType = Integer.toString(newType);

                TraceLog.trace(this, "Changed => Native Network Type: %s", sNetworkType);
                setCellularNetworkType(sNetworkType);
            } finally {
                TraceLog.leave();
                CLock.getInstance().myUnlock();
            }
        }

        private String stateName(int iState) {
            switch (iState) {
                case TelephonyManager.DATA_DISCONNECTED:
                    return "DATA_DISCONNECTED";
                case TelephonyManager.DATA_CONNECTING:
                    return "DATA_CONNECTING";
                case TelephonyManager.DATA_CONNECTED:
                    return "DATA_CONNECTED";
                case TelephonyManager.DATA_SUSPENDED:
                    return "DATA_SUSPENDED";
                default:
                    return "DATA_UNKNOWN";
            }
        }

        /**
         * Groups network types into generation labels for the debug log only. Types not listed,
         * including newer ones, give "Unknown".
         */
        private String networkTypeName(int type) {
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return "Unknown";
                default:
                    return "Unknown";
            }
        }

    }

    /**
     * Converts the GSM strength to dBm, publishes the readings to the state register while the
     * application runs, and stores the raw value for IConnectionsGetSignalStrength.
     */
    private class SignalStrengthListener extends PhoneStateListener {

        @SuppressLint("NewApi")
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {

            CLock.getInstance().myLock();
            try {
                super.onSignalStrengthsChanged(signalStrength);

                int dBm = 0;

                int strength = signalStrength.getGsmSignalStrength();
                // Only values 0 to 31 are converted, with dBm = -113 + 2 * strength; for example,
                // 20 gives -73. Any other value leaves dBm at 0.
                if (strength >= 0 && strength <= 31) {
                    dBm = -113 + (2 * strength);
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                // A missing active network, or a null type or subtype name, is published as an
                // empty string rather than null.
                if (MobileApplication.instance.isRunning()) {
                    StateRegister.instance.Set("GSM", "Strength", signalStrength.getGsmSignalStrength());
                    StateRegister.instance.Set("GSM", "dBm", dBm);
                    StateRegister.instance.Set("GSM", "BitErrorRate", signalStrength.getGsmBitErrorRate());
                    StateRegister.instance.Set("GSM", "NetworkType",
                            networkInfo != null ? (networkInfo.getTypeName() != null ? networkInfo.getTypeName() : "")
                                    : "");
                    StateRegister.instance.Set("GSM", "SubType",
                            networkInfo != null ? (networkInfo.getSubtypeName() != null ? networkInfo
                                    .getSubtypeName() : "") : "");
                }

                setSignalStrength(signalStrength.getGsmSignalStrength());

            } catch (Exception e) {

                // Any exception is logged and swallowed, and CLock is still released in finally.
                Logger.error("CONNECTION", "Exception occured, error: " + e.getMessage());

            } finally {
                CLock.getInstance().myUnlock();
            }

        }
    }

    /**
     * Declared type of the secondaryReceiver field; stop() unregisters that field when it is set.
     */
    private abstract class SecondaryReceiver extends BroadcastReceiver {

    }

    /**
     * Hilfsklasse, die auf Verbindungswechsel reagiert
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Turns WiFi-state and connectivity broadcasts into wifiConnected and mobileConnected
         * updates, and through manageConnection into reconnect requests.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()]");

            try {

                Bundle extras = intent.getExtras();
                String action = intent.getAction();

                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] => ACTION: " + action);

                // During an active call every broadcast is dropped, so the flags and the startup
                // phase stay as they were until the call ends.
                if (BaseActivity.isCallActive()) {
                    return;
                }

                // The action is matched with contains, not equals. WiFi state changes are tested
                // first, connectivity changes second, and anything else is only logged.
                if ((action != null) && (action.contains(WifiManager.WIFI_STATE_CHANGED_ACTION))) {

                    if (extras.containsKey(WifiManager.EXTRA_WIFI_STATE)) {

                        int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);

                        // Only WIFI_STATE_ENABLED is handled, using the active network, which may
                        // still be mobile, so handleNetworkInfo can update either flag. Other WiFi
                        // states such as DISABLING change nothing.
                        if (state == WifiManager.WIFI_STATE_ENABLED) {

                            ConnectivityManager connectivityManager = (ConnectivityManager) AppConnectivityControl.this.context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);

                            NetworkInfo loNetworkInfo = connectivityManager.getActiveNetworkInfo();

                            if (loNetworkInfo != null) {
                                handleNetworkInfo(loNetworkInfo);

                            } else {
                                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()]"
                                        + " -- NO NETWORK INFO AVAILABLE?? -- state: " + state);
                                wifiConnected = false;
                            }

                            // Ends the startup phase. From now on, a false-to-connected change in
                            // manageConnection requests a reconnect.
                            startupPhase = false;

                        }
                    } else {
                        Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()]"
                                + " -- NO NETWORK INFO AVAILABLE?? --");

                    }

                } else {
                    if ((action != null) && (action.contains(ConnectivityManager.CONNECTIVITY_ACTION))) {

                        // A true no-connectivity extra clears both flags and returns early. In
                        // that case the startup phase does not end.
                        if (extras.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                            if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (noConnectivity)"
                                        + " => NETWORK IS DISCONNECTED!");

                                wifiConnected = false;
                                mobileConnected = false;

                                return;

                            }

                        }

                        // Only WiFi and mobile types are processed. A broadcast for another type,
                        // or without a type extra, changes no flag and leaves the startup phase as
                        // it was.
                        if (extras.containsKey(ConnectivityManager.EXTRA_NETWORK_TYPE)) {

                            if (extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) == ConnectivityManager.TYPE_WIFI) {
                                Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Wifi)");

                                NetworkInfo loNetworkInfo = (NetworkInfo) extras
                                        .get(ConnectivityManager.EXTRA_NETWORK_INFO);

                                if (loNetworkInfo != null) {
                                    handleNetworkInfo(loNetworkInfo);
                                } else {

                                    // A typed broadcast without NetworkInfo is treated as loss of
                                    // both networks.
                                    wifiConnected = false;
                                    mobileConnected = false;
                                }

                                startupPhase = false;

                            } else {
                                if (extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) == ConnectivityManager.TYPE_MOBILE) {
                                    Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Mobile)");

                                    NetworkInfo loNetworkInfo = (NetworkInfo) extras
                                            .get(ConnectivityManager.EXTRA_NETWORK_INFO);

                                    if (loNetworkInfo != null) {
                                        handleNetworkInfo(loNetworkInfo);
                                    } else {

                                        wifiConnected = false;
                                        mobileConnected = false;
                                    }

                                    startupPhase = false;

                                }
                            }

                        }

                    } else {

                        // NETWORK_STATE_CHANGED_ACTION is registered in start() but, having
                        // matched neither test above, only reaches this log line.
                        Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()]"
                                + " DO NOTHING -> Socket will take care?");

                    }

                }

            } catch (Exception e) {

                // Any exception clears both flags. For example, a broadcast with no extras throws
                // on containsKey and is treated as loss of connectivity.
                wifiConnected = false;
                mobileConnected = false;

                Logger.error("CONNECTION", "[AppConnectivityControl::ConnectionMonitor::onReceive]"
                        + " Exception: " + e.getMessage());

            }
        }

    }

    /**
     * Runs one mail request on its own thread by opening a send-mail chooser. It reports to
     * Connections through notifyResult unless cancel() came first. The lock field guards the
     * thread and stopped fields between the mail thread and callers of start() and cancel().
     */
    class AsyncMailSender implements Runnable {

        private final Object lock = new Object();
        private String body;
        private String recipient;
        private String subject;
        /**
         * Set by cancel(); once true, notifyResult reports nothing for this task.
         */
        private boolean stopped = false;
        /**
         * Created in the constructor and set to null after a cancel or a failed start;
         * notifyResult reports only while it is non-null.
         */
        private Thread thread;
        private int systemReference;

        /**
         * Creates but does not start the thread; start() must be called, and IConnectionsStartMail
         * stores the task only if that succeeds.
         */
        public AsyncMailSender(int aiReferenceId, String asRecipient, String asSubject,
                               String asBody) {
            systemReference = aiReferenceId;
            recipient = asRecipient;
            subject = asSubject;
            body = asBody;
            thread = new Thread(this);
        }

        /*
         * Meldet das Ergebnis an die VCCB, sofern der Versand nicht
         * abgebrochen wurde, und entfernt den Task aus der Liste.
         */
        private void notifyResult(boolean bError, String sError) {
            // Runs on the mail thread between CLock's myLock and myUnlock and under the task's own
            // lock, so it cannot interleave with cancel().
            CLock.getInstance().myLock();
            TraceLog.enter();

            try {
                synchronized (lock) {

                    // Both stop conditions come from cancel() or a failed start(). In either case
                    // the result is not reported and the task is not removed here.
                    if (thread != null && !stopped) {
                        if (bError) {
                            Connections.getInstance().ConnectionMailResultError(systemReference,
                                    sError);
                        } else {
                            Connections.getInstance().ConnectionMailResultOk(systemReference);
                        }
                        // Removal happens only after a report, so a task in mailTasks is one that
                        // has not yet reported or been cancelled.
                        mailTasks.remove(systemReference);
                    }

                }
            } catch (Throwable e) {
                Logger.log("AsyncMail", e);
            } finally {
                TraceLog.leave();
                CLock.getInstance().myUnlock();
            }

        }

        /**
         * stopped is set before the thread is stopped, so even if Thread.stop throws and the catch
         * only logs it, notifyResult still reports nothing. In that case thread stays non-null.
         */
        public void cancel() {

            try {
                synchronized (lock) {
                    stopped = true;

                    thread.stop();
                    thread = null;
                }
            } catch (Throwable e) {
                Logger.log("AsyncMail", e);

            }
        }

        /**
         * Returns true once the thread has started. If start throws, for example when called a
         * second time, the error is logged, thread is set to null and false is returned.
         */
        public boolean start() {
            try {
                synchronized (lock) {
                    thread.start();
                    return (true);
                }
            } catch (Throwable e) {
                Logger.log("AsyncMail", e);
                synchronized (lock) {
                    thread = null;
                    return (false);
                }
            }
        }

        @Override
        public void run() {
            try {
                // The recipient goes in as a one-element array, since EXTRA_EMAIL expects a String
                // array; subject and body are plain extras.
                Intent loIntent = new Intent(Intent.ACTION_SEND);
                loIntent.setType("text/plain");
                loIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.recipient});
                loIntent.putExtra(Intent.EXTRA_SUBJECT, this.subject);
                loIntent.putExtra(Intent.EXTRA_TEXT, this.body);

                try {
                    Intent loMailer = Intent.createChooser(loIntent, context.getResources().getString(
                            R.string.FeedbackActivity_TextSendMail));

                    // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from a plain
                    // Context rather than from an Activity.
                    loMailer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (BaseActivity.canHandleIntent(context,loMailer))
                    {
                        context.startActivity(loMailer);
                    }
                    else
                    {
                        // When no app can handle the chooser, only a toast is shown, and the task
                        // still reports success below.
                        uiCallbacks.showToast(
                                context.getResources().getString(R.string.FeedbackActivity_NoMailClient),
                                Toast.LENGTH_LONG,
                                Gravity.CENTER);
                    }

                    // Success is reported in both branches above. An error is reported only on
                    // ActivityNotFoundException or any other Throwable.
                    notifyResult(false, "");

                } catch (ActivityNotFoundException e) {
                    uiCallbacks.showToast(
                            context.getResources().getString(R.string.FeedbackActivity_NoMailClient),
                            Toast.LENGTH_LONG,
                            Gravity.CENTER);

                    notifyResult(true, e.toString());

                }
            } catch (Throwable e) {
                // Any other failure, such as a missing resource, is logged and reported as an
                // error with its text.
                Logger.log("AsyncMail", e);
                notifyResult(true, e.toString());
            }
        }

    }

}
