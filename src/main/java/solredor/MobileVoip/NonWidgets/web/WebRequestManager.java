/*
 * Runs HTTP requests in the background and reports each outcome once to its callback. The public
 * methods wrap their arguments in a Request holding one or more URLs, register it under the
 * caller's system reference and start it on a new thread. The Request tries its URLs in order and
 * stops at the first that gives any HTTP status. Both cancel and the finishing thread remove the
 * map entry, and only the side that removes it first decides the outcome, so a cancelled request
 * never reports.
 */
package solredor.MobileVoip.NonWidgets.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP requests for the engine and the registration page: GET, POST and domain-front POST with
 * HttpURLConnection, each on a thread of its own; the answer goes to the WebResponseCallback
 * unless the request was cancelled.
 */
public class WebRequestManager {

    /** Connect and read timeout of a request. */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Created lazily under the class lock in getInstance and assigned nowhere else.
     */
    private static WebRequestManager instance;

    /** Requests under way, by system reference. */
    private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();

    public static synchronized WebRequestManager getInstance() {
        if (instance == null) {
            instance = new WebRequestManager();
        }
        return instance;
    }

    /**
     * GET of url.
     */
    public void request(int systemReference, String url, WebResponseCallback callback) {
        start(new Request(systemReference, callback, new String[] {url}, null, null));
    }

    /**
     * POST of postData to url.
     */
    public void post(int systemReference, String url, byte[] postData, WebResponseCallback callback) {
        start(new Request(systemReference, callback, new String[] {url}, null, postData));
    }

    /**
     * Domain-front POST: postData goes to the path of hostUrl on each front domain in turn (http or
     * https as ssl says; a front is a host[:port] or a URL whose host[:port] is taken) with hostUrl's
     * host in the Host header, until one front gives an HTTP answer.
     */
    public void postDomainFront(int systemReference, boolean ssl, List<String> frontDomains, String hostUrl,
                                byte[] postData, WebResponseCallback callback) {
        String scheme = ssl ? "https" : "http";
        // An empty frontDomains list leaves no URL to try, and run then reports status -1, a null
        // body and a null URL.
        String[] urls = new String[frontDomains.size()];
        String hostHeader = null;
        try {
            URL target = new URL(hostUrl.contains("://") ? hostUrl : scheme + "://" + hostUrl);
            hostHeader = target.getAuthority();
            for (int i = 0; i < urls.length; i++) {
                String front = frontDomains.get(i);
                URL frontUrl = new URL(front.contains("://") ? front : scheme + "://" + front);
                urls[i] = scheme + "://" + frontUrl.getAuthority() + target.getFile();
            }
        } catch (IOException e) {
            // A malformed host or front URL throws MalformedURLException, which is an IOException;
            // the request then goes to hostUrl as given, with no Host header.
            urls = new String[] {hostUrl};
            hostHeader = null;
        }
        start(new Request(systemReference, callback, urls, hostHeader, postData));
    }

    /**
     * Cancels the request: its connection is dropped and no answer is reported.
     */
    public void cancel(int systemReference) {
        Request request = requests.remove(systemReference);
        if (request != null) {
            request.cancel();
        }
    }

    private void start(Request request) {
        requests.put(request.systemReference, request);
        new Thread(request, "WebRequest-" + request.systemReference).start();
    }

    private class Request implements Runnable {
        final int systemReference;
        private final WebResponseCallback callback;
        private final String[] urls;
        private final String hostHeader;
        private final byte[] postData;
        private HttpURLConnection connection;
        private boolean cancelled = false;

        Request(int systemReference, WebResponseCallback callback, String[] urls, String hostHeader,
                byte[] postData) {
            this.systemReference = systemReference;
            this.callback = callback;
            this.urls = urls;
            this.hostHeader = hostHeader;
            this.postData = postData;
        }

        /**
         * Synchronized with the check in run, so either run sees the flag before keeping a
         * connection and returns, or the kept connection is disconnected here and its blocking I/O
         * fails.
         */
        synchronized void cancel() {
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            int status = -1;
            byte[] body = null;
            String answeredUrl = urls.length > 0 ? urls[0] : null;
            for (String url : urls) {
                try {
                    HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
                    synchronized (this) {
                        if (cancelled) {
                            return;
                        }
                        connection = current;
                    }
                    current.setConnectTimeout(TIMEOUT_MS);
                    current.setReadTimeout(TIMEOUT_MS);
                    if (hostHeader != null) {
                        current.setRequestProperty("Host", hostHeader);
                    }
                    if (postData != null) {
                        current.setRequestMethod("POST");
                        current.setDoOutput(true);
                        current.setFixedLengthStreamingMode(postData.length);
                        OutputStream out = current.getOutputStream();
                        out.write(postData);
                        out.close();
                    }
                    // Any HTTP status counts as an answer and ends the loop, 4xx and 5xx included;
                    // only an IOException moves on to the next URL.
                    status = current.getResponseCode();
                    // For 400 and above getInputStream would throw, so the error body is read
                    // instead; getErrorStream can be null, which gives an empty body.
                    InputStream in = status >= 400 ? current.getErrorStream() : current.getInputStream();
                    body = in != null ? readAll(in) : new byte[0];
                    // getURL gives the address after any followed redirects.
                    answeredUrl = current.getURL().toString();
                    current.disconnect();
                    break;
                } catch (IOException e) {
                    // Reset so that an attempt which got a status but failed while reading the
                    // body does not leave that status behind.
                    status = -1;
                    body = null;
                }
            }
            // The two-argument remove succeeds only while this very Request is still registered,
            // so a cancelled or replaced request stops here without calling back.
            if (!requests.remove(systemReference, this)) {
                return;
            }
            callback.onWebResponse(systemReference, status, body, body != null ? body.length : 0, answeredUrl);
        }

        /**
         * Reads the stream to its end in 8 KB chunks and then closes it; an IOException while
         * reading goes up to run's catch.
         */
        private byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toByteArray();
        }
    }
}
