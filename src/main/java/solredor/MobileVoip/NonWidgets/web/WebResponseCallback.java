package solredor.MobileVoip.NonWidgets.web;

/**
 * The answer to a WebRequestManager request, called on the request's own thread: the HTTP status
 * code (-1 when no HTTP answer came: unknown host, refused, timeout, ...), the body (null without
 * an answer), its length and the URL the answer came from (after redirects; for a domain-front
 * request the front URL used; the requested URL when no answer came).
 */
public interface WebResponseCallback {
    /**
     * iResponseLength is always baResponseData.length, or 0 when the data is null. A status of -1
     * always comes with null data.
     */
    void onWebResponse(int iSystemReference, int iHttpErrorCode, byte[] baResponseData, int iResponseLength,
                       String sBaseUrl);
}
