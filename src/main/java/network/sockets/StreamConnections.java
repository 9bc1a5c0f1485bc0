package network.sockets;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stream connections of one kind (TCP or SSL), one per system reference: what the engine does
 * with an open connection is the same for both kinds.
 */
abstract class StreamConnections {

    final Map<Integer, StreamConnection> connections = new ConcurrentHashMap<Integer, StreamConnection>();

    /**
     * Sends the first length bytes of data, in order after earlier sends.
     */
    public void send(int systemReference, byte[] data, int length) {
        StreamConnection connection = connections.get(systemReference);
        if (connection != null) {
            // Copied at once so the caller can reuse its buffer. The write happens later, on the
            // writer thread.
            connection.send(Arrays.copyOf(data, length));
        }
    }

    /**
     * Closes the connection; nothing is reported (the engine itself cancelled it).
     */
    public void close(int systemReference) {
        // Removed first, so later sends find nothing. The remove(systemReference, this) in
        // reportClosed or reportFailure then changes nothing.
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
