package app.callcontrol;

import GarleLin.Connections.IConnections;
import network.sockets.DnsManager;
import network.sockets.SslManager;
import network.sockets.TcpManager;
import network.sockets.UdpManager;
import shared.MobileVoip.ConnectionType;

/**
 * The connectivity control (AppConnectivityControl): the engine's IConnections delegate, the
 * listener of the socket and DNS managers that carry its work, and the network monitor the other
 * controls ask about the current connection.
 */
public interface AsyncConnectionCallbacks extends IConnections, TcpManager.Listener, SslManager.Listener,
        UdpManager.Listener, DnsManager.Listener {

    /**
     * The current internet connection (re-read from the system on every call).
     */
    ConnectionType getInternetConnectionType();

    /**
     * The native cellular network type (TelephonyManager.NETWORK_TYPE_*) as a decimal string.
     */
    String getNativeCellularNetworkType();

    /**
     * Asks the engine for a fast reconnect when a data connection is up.
     */
    void fastReconnect();

    /**
     * While set, received UDP data is not passed on to the engine.
     */
    void setUdpDataIgnored(boolean udpDataIgnored);

    /**
     * On Wi-Fi: holds a Wi-Fi lock; otherwise switches an enabled Wi-Fi off.
     */
    void keepWifiAwake();

    /**
     * Releases the Wi-Fi lock, or switches Wi-Fi on again when keepWifiAwake switched it off.
     */
    void releaseWifiLock();
}
