package network.sockets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The engine's TCP connections, one per system reference: connected, written and read on their
 * own threads (see StreamConnection); what happens is reported to the Listener.
 */
public class TcpManager extends StreamConnections {

    /**
     * What a TCP connection reports: connected (remote address and port), data received, closed by
     * the remote side (or dropped by disconnect), and errors (connect, read or write failed).
     */
    public interface Listener {
        void onAsyncTcpConnectionConnected(int systemReference, String sIrRemoteIpAddress, int iUsedPort);

        void onTcpConnectionData(int systemReference, byte[] abDataBlock, int iReceivedLength);

        void onAsyncTcpConnectionClosed(int systemReference);

        void onAsyncTcpConnectionError(int systemReference, String sError);
    }

    private static TcpManager instance;

    public static synchronized TcpManager getInstance() {
        if (instance == null) {
            instance = new TcpManager();
        }
        return instance;
    }

    /**
     * Connects to host:port on a thread of its own; the result comes through the listener.
     */
    public void connect(final int systemReference, final String host, final int port, final Listener listener) {
        StreamConnection connection = new StreamConnection(systemReference, host, port) {
            @Override
            Socket open() throws IOException {
                Socket socket = new Socket();
                // Registered before connecting, so that a close during the connect closes this
                // socket.
                opening(socket);
                // The connect waits at most CONNECT_TIMEOUT_MS (30 s) and then fails through
                // reportFailure.
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                return socket;
            }

            @Override
            void reportConnected(String remoteIpAddress, int remotePort) {
                listener.onAsyncTcpConnectionConnected(systemReference, remoteIpAddress, remotePort);
            }

            @Override
            void reportData(byte[] data, int length) {
                listener.onTcpConnectionData(systemReference, data, length);
            }

            @Override
            void reportClosed() {
                connections.remove(systemReference, this);
                listener.onAsyncTcpConnectionClosed(systemReference);
            }

            @Override
            void reportFailure(IOException e, boolean connected) {
                connections.remove(systemReference, this);
                // Unlike SSL, TCP reports failures before and after connecting alike, as errors.
                listener.onAsyncTcpConnectionError(systemReference, e.toString());
            }
        };
        // An earlier connection under the same reference is replaced in the map and not closed.
        // Its own reports still reach the listener.
        connections.put(systemReference, connection);
        connection.start();
    }
}
