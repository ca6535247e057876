package no.quanevan.bankid.hat.util;

import java.net.MalformedURLException;
import java.net.URL;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.vos.RequestURL;

/**
 * Common Utility functions.
 *
 */

public class CommUtil {
    /**
     * Converts the activation url into a RequestURL object
     * @param requestURL the activation url to be parsed
     * @return RequestURL
     */
    public static RequestURL parseRequestURL(String requestURL)
            throws HATException {
        // A null URL gives null, not an exception.
        if (null == requestURL) {
            return null;
        }
        URL url = null;
        try {
            url = new URL(requestURL);

        } catch (MalformedURLException mue) {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                    "The input activation url (" + requestURL +
                    ") is Malformed. "
                    + "Reason (" + mue.getMessage() + ")");
        }
        RequestURL activURL = new RequestURL();
        String host = url.getHost();
        int port = url.getPort();
        String protocol = url.getProtocol();
        // Only https gets a default port here. For other schemes without an explicit port, the
        // string "-1" is stored.
        if (port == -1 && "https".equalsIgnoreCase(protocol)) {
            port = 443;
        }
        String path = url.getPath();
        activURL.setHost(host);
        activURL.setPort("" + port);
        activURL.setProtocol(protocol);
        activURL.setPath(path);
        return activURL;
    }

    /**
     * Extracts the query string from the URL and returns it as a string. Returns null if a URL does not contain a query string.
     * @param url URL to extract the queryString from.
     * @return String
     */
    public static String getRequestFromURL(String url) {
        if (null == url) {
            return null;
        }
        // The first '?' splits the URL. Any later '?' is kept in the query.
        int pos = url.indexOf("?");
        if (pos == -1) {
            return null;
        }
        String request = url.substring(pos + 1, url.length());
        // A URL ending in '?' is treated the same as one with no query: null.
        if ("".equals(request)) {
            return null;
        }
        return request;
    }

}
