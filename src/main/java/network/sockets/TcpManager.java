package network.sockets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's TCP connections, one per system reference: connected, written and read on their
 * own threads (see StreamConnection); what happens is reported to the Listener.
 */
public class TcpManager {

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

    private final Map<Integer, StreamConnection> connections = new ConcurrentHashMap<Integer, StreamConnection>();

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
                opening(socket);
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
                listener.onAsyncTcpConnectionError(systemReference, e.toString());
            }
        };
        connections.put(systemReference, connection);
        connection.start();
    }

    /**
     * Sends the first length bytes of data, in order after earlier sends.
     */
    public void send(int systemReference, byte[] data, int length) {
        StreamConnection connection = connections.get(systemReference);
        if (connection != null) {
            connection.send(Arrays.copyOf(data, length));
        }
    }

    /**
     * Closes the connection; nothing is reported (the engine itself cancelled it).
     */
    public void close(int systemReference) {
        StreamConnection connection = connections.remove(systemReference);
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Drops the connection from the app's side; it is reported as closed.
     */
    public void disconnect(int systemReference) {
        StreamConnection connection = connections.remove(systemReference);
        if (connection != null) {
            connection.disconnect();
        }
    }
}
