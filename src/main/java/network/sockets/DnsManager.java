package network.sockets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shared.MobileVoip.MobileApplication;

/**
 * The engine's DNS work: name lookups through the system resolver (InetAddress), each on a thread
 * of its own, and the DNS servers of the active network.
 */
public class DnsManager {

    /**
     * What a lookup reports: the addresses found, or the error.
     */
    public interface Listener {
        void onDnsSuccess(int systemReference, String sTargetName, String[] sIpAddress);

        void onDnsError(int systemReference, String sTargetName, String sError);
    }

    private static DnsManager instance;

    /** Lookups under way, by system reference; a cancelled one is removed and reports nothing. */
    private final Map<Integer, Thread> queries = new ConcurrentHashMap<Integer, Thread>();

    public static synchronized DnsManager getInstance() {
        if (instance == null) {
            // Created lazily on first use. The method is synchronized, so threads racing on that
            // first call share one instance.
            instance = new DnsManager();
        }
        return instance;
    }

    /**
     * Looks targetName up on a thread of its own; the addresses (text form) or the error come
     * through the listener.
     */
    public void query(final int systemReference, final String targetName, final Listener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String[] addresses = null;
                String error = null;
                try {
                    // A literal address is returned as it is, without a lookup. A name can give
                    // several addresses, IPv4 and IPv6, in the resolver's order.
                    InetAddress[] found = InetAddress.getAllByName(targetName);
                    addresses = new String[found.length];
                    for (int i = 0; i < found.length; i++) {
                        addresses[i] = found[i].getHostAddress();
                    }
                } catch (UnknownHostException e) {
                    error = e.toString();
                }
                // The two-argument remove succeeds only while this thread is still the one
                // registered. A lookup that was cancelled, or replaced by a newer query under the
                // same reference, reports nothing.
                if (!queries.remove(systemReference, Thread.currentThread())) {
                    return;
                }
                if (addresses != null) {
                    listener.onDnsSuccess(systemReference, targetName, addresses);
                } else {
                    listener.onDnsError(systemReference, targetName, error);
                }
            }
        }, "DnsManager-" + systemReference);
        // Registered before start. Otherwise a fast lookup could reach the remove above before the
        // put and drop its own result.
        queries.put(systemReference, thread);
        thread.start();
    }

    /**
     * Drops the lookup: its result is not reported.
     */
    public void cancel(int systemReference) {
        // The thread is not stopped. The lookup runs to its end, and only its report is skipped.
        queries.remove(systemReference);
    }

    /**
     * The DNS server addresses of the active network, comma separated; empty when none are known.
     */
    public String getDnsServerIpAddresses() {
        StringBuilder result = new StringBuilder();
        ConnectivityManager connectivityManager = (ConnectivityManager) MobileApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or no link properties, gives "".
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties linkProperties = network != null ? connectivityManager.getLinkProperties(network) : null;
        if (linkProperties != null) {
            for (InetAddress server : linkProperties.getDnsServers()) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(server.getHostAddress());
            }
        }
        return result.toString();
    }
}
