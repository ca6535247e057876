package no.quanevan.bankid.hat.communicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import no.quanevan.bankid.hat.exception.HATException;

import org.apache.log4j.Logger;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * Sends one hand-built HTTP/1.1 request over a plain or TLS socket and returns the response body.
 * The only session state is a static cookie, so it is shared by every instance and every thread in
 * the JVM.
 */
public class SSLCommunicatorImpl implements SSLCommunicator {
	private static Logger logger = Logger.getLogger("mainLogger");

	// The bankID-server we're talking with currently issues a cookie in the response header from
	// the first request we make. It then expects us to return the issued cookie in all subsequent
	// communications. This static variable is used to store that cookie between invocations of this class.
	private static String jsessid_cookieval = null;

	private static final String SPACE = " ";
	private static final String CRLF = "\r\n";
	private static final String CRLFCRLF = "\r\n\r\n";
	private static final String http_post = "POST ";
	private static final String http_get = "GET ";
	private static final String http_1_1_header = " HTTP/1.1";
	private static final String userAgentHeader = "User-Agent: ";
	private static final String hostHeader = "Host: ";
	private static final String cookieHeader = "Cookie: ";
	private static final String contentTypeHeader = "Content-Type: ";
	private static final String contentLengthHeader = "Content-Length: ";
	private static final String acceptallHeader = "Accept: */*";
	// One request per connection: the server is asked to close it after the response, which ends
	// the read loop at end of stream when the response has no matching Content-Length.
	private static final String connectionCloseHeader = "Connection: close";

	/**
	 * Assemble a HTTP-Request with the appropriate header-fields
	 * 
	 * @param isPost
	 *            indicates if the request is a POST or GET
	 * @param contentType
	 *            specifies the content-type
	 * @param userAgent
	 *            specifies the User-Agent
	 * @param path
	 *            the path part
	 * @param host
	 *            the name of the host
	 * @param port
	 *            the port that should be targeted
	 * @param urlEncodedRequest
	 *            the url-encoded portion of the request
	 * @param cookieValue
	 *            the cookie to send back to the server, or null for none
	 * @return the assembled HTTP-Request
	 */
	private String assembleHTTPRequest(boolean isPost, String contentType, String userAgent, String path, String host, int port, String urlEncodedRequest, String cookieValue) {
		StringBuffer req = new StringBuffer(1000);

		if (isPost) {
			req.append(http_post);
			req.append(path);
		} else {
			req.append(http_get);
			req.append(path).append("?").append(urlEncodedRequest);
		}
		// SPACE plus http_1_1_header gives two spaces before "HTTP/1.1", e.g. "POST /x  HTTP/1.1".
		req.append(SPACE).append(http_1_1_header);
		req.append(CRLF);

		// accept any content type
		req.append(acceptallHeader);
		req.append(CRLF);

		if (null != cookieValue) {
			req.append(cookieHeader);
			req.append(cookieValue);
			req.append(CRLF);
		}

		req.append(contentTypeHeader).append(contentType);
		req.append(CRLF);
		req.append(userAgentHeader).append(userAgent);
		req.append(CRLF);
		req.append(hostHeader).append(host).append(":").append(port);
		if (isPost) {
			req.append(CRLF);
			// Content-Length counts characters of the ISO-8859-1 string. That equals the byte
			// count only because the caller encodes the string back as ISO-8859-1.
			req.append(contentLengthHeader).append(urlEncodedRequest.length());
			req.append(CRLF);
			req.append(connectionCloseHeader);
			// For a POST the blank line ends the headers and the body follows. After the body,
			// the last append below adds a further CRLFCRLF, which Content-Length does not count.
			req.append(CRLFCRLF);
			req.append(urlEncodedRequest);
		} else {
			req.append(CRLF);
			// For a GET the header block ends with the single CRLFCRLF appended below.
			req.append(connectionCloseHeader);
		}
		req.append(CRLFCRLF);
		return req.toString();
	}

	/**
	 * Sends a request over an encrypted SSL socket
	 * 
	 * @param httpsURL
	 *            the destination address we are sending to
	 * @param reqBytes
	 *            the data supplied we are sending
	 * @param contentType
	 *            the content-type of the request
	 * @param timeout
	 *            the socket read timeout in milliseconds
	 * @return the response from the server
	 * @throws HATException
	 *             when things goes wrong
	 */
	@Override
	public byte[] sendSSLSocketRequest(boolean isPostRequest, String httpsURL, byte[] reqBytes, String contentType, long timeout, String proxyHost, String proxyPort) throws HATException,
			MalformedURLException, UnsupportedEncodingException, NoSuchAlgorithmException, KeyManagementException,
			IOException {
		// the java.net.URL class is used here to resolve host and port
		URL url = new URL(httpsURL);
		String host = url.getHost();
		int port = url.getPort();
		String protocol = url.getProtocol();
		// URL.getPort() returns -1 when the URL names no port, so the scheme default (80 or 443) is
		// filled in here. This is done before the request is assembled, so the Host header carries
		// the real port.
		if (port == -1) {
			port = url.getDefaultPort();
		}
		String path = url.getPath();
		if (null == path || "".equals(path)) {
			path = "/";
		}
		logger.info("host             : [" + host + "]");
		logger.info("port             : [" + port + "]");
		logger.info("protocol         : [" + protocol + "]");
		logger.info("path             : [" + path + "]");
		logger.info("proxyHost        : [" + proxyHost + "]");
		logger.info("proxyPort        : [" + proxyPort + "]");
		logger.info("jsessid_cookieval: [" + (null != jsessid_cookieval ? "<set>" : "null") + "]");
		logger.info("timeout          : [" + timeout + "]");

		// The bytes are decoded as ISO-8859-1 so that every byte maps to exactly one char and
		// survives the round trip back to bytes before sending.
		String tosend = assembleHTTPRequest(isPostRequest, contentType, "bidapp_3", path, host, port, new String(reqBytes,
				"ISO-8859-1"), jsessid_cookieval);
		logger.info("");
		// Only the header block is logged, with the cookie masked; the body is left out.
		logger.info("Request: [" + tosend.split(CRLFCRLF, 2)[0].replaceAll("(?im)^(Cookie: ).*$", "$1<set>") + "]");
		boolean useproxy = false;
		// A proxy is used only when both the host and the port are given. One of them alone is
		// ignored.
		if (null == proxyHost || null == proxyPort) {
			useproxy = false;
		} else {
			useproxy = true;
		}

		Socket sock = null;

		// Closing the socket in the finally below also closes its streams and a proxy tunnel under it.
		try {
			if (protocol.equalsIgnoreCase("HTTP")) {
				sock = new Socket(host, port);
			} else if (protocol.equalsIgnoreCase("HTTPS")) {

				logger.debug("Using javax.net.ssl SSL Provider to create the socket connection");

				// set up SSLContext
				SecureRandom sslRandGen = SecureRandom.getInstance("SHA1PRNG");
				// Seeding SHA1PRNG before its first use replaces its self-seeding instead of adding to
				// it, so the 20 seed bytes are the whole seed.
				sslRandGen.setSeed(sslRandGen.generateSeed(20));
				SSLContext sslContext = SSLContext.getInstance("TLS");

				TrustManager[] trustManagers = HATTrustManagerFactory.getInstance().getTrustManagers();

				sslContext.init(null, trustManagers, sslRandGen);
				SSLSocket tempSocket = null;

				if (useproxy) {
					// proxyPort must be a decimal integer; otherwise a NumberFormatException
					// propagates unchecked.
					Socket tunnel = new Socket(proxyHost, new Integer(proxyPort).intValue());
					sock = tunnel;
					doTunnelHandshake(tunnel, host, port);
					// layer SSL on top of the tunnel established through the proxy
					tempSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(tunnel, host, port, true);
				} else {
					tempSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
				}

				// Only the provider's default cipher suites stay enabled; anonymous, null and export
				// suites are not among them.
				String[] suites = tempSocket.getEnabledCipherSuites();
				tempSocket.setEnabledCipherSuites(suites);
				// set before the handshake, so that a failing handshake closes it too
				sock = tempSocket;
				tempSocket.startHandshake();
			} else {
				throw new IOException("Unknown protocol [" + protocol + "]");
			}

			// write data to output stream
			BufferedOutputStream output = new BufferedOutputStream(sock.getOutputStream());
			output.write(tosend.getBytes("ISO-8859-1"));
			output.flush();

			// attempt to read data from InputStream
			byte[] responseBytes = new byte[0];
			// The timeout is applied only to reads from this point on. Connect, the proxy CONNECT and
			// the TLS handshake above run without it. A value above Integer.MAX_VALUE is truncated by
			// the int cast.
			sock.setSoTimeout((int) timeout);
			DataInputStream input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			try {
				byte[] readBytes = new byte[512];
				int avail = input.read(readBytes);
				// Reading stops at end of stream or once the buffer matches the declared length. Each
				// chunk copies the whole buffer again, so a response of n bytes costs about n²/1024
				// byte copies.
				while (avail > 0) {
					byte[] tempBytes = new byte[responseBytes.length + avail];
					System.arraycopy(responseBytes, 0, tempBytes, 0, responseBytes.length);
					System.arraycopy(readBytes, 0, tempBytes, responseBytes.length, avail);
					responseBytes = tempBytes;
					// Without a match on Content-Length the loop ends at EOF, as the request asks the
					// server to close the connection after the response.
					if (checkResponseLength(responseBytes)) {
						avail = 0;
					} else {
						avail = input.read(readBytes);
					}
				}
			} catch (InterruptedIOException ioe) {
				throw new IOException("The request timed out with an InterruptedIOException [" + ioe.getMessage() + "]");
			}

			// A new cookie replaces the stored one. A response without a cookie keeps the old value
			// for later requests.
			String tmpCookie = getCookie(responseBytes);
			if (null != tmpCookie) {
				logger.info("Cookie located in response from [" + host + "]");
				jsessid_cookieval = tmpCookie;
			}
			logger.info("Cookie: [" + (null != jsessid_cookieval ? "<set>" : "null") + "]");
			responseBytes = handleHTTPResponse(responseBytes);

			return responseBytes;
		} finally {
			if (null != sock) {
				sock.close();
			}
		}
	}

	private String getCookie(byte[] resp) throws UnsupportedEncodingException {
		if (null == resp) {
			return null;
		}
		String response = new String(resp, "ISO-8859-1");
		// Only these two exact spellings are matched, each with a single space after the colon.
		int cPos = response.indexOf("Set-cookie: ");
		if (cPos < 0) {
			cPos = response.indexOf("Set-Cookie: ");
		}
		if (cPos < 0) {
			return null;
		}
		// the value ends at the first ';' or, if there is none on that header line, at the line end
		int cEnd = response.indexOf(";", cPos);
		int lineEnd = response.indexOf(CRLF, cPos);
		if (cEnd < 0 || (lineEnd >= 0 && lineEnd < cEnd)) {
			cEnd = lineEnd < 0 ? response.length() : lineEnd;
		}
		// The prefix length is the same for both spellings, so one constant serves both.
		return response.substring(cPos + "Set-Cookie: ".length(), cEnd);
	}

	/**
	 * Tell our tunnel where we want to CONNECT, and look for the right reply.
	 * Throw IOException if that fails.
	 */
	private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
		OutputStream out = tunnel.getOutputStream();
		// The request line ends in a bare "\n" while the headers end in CRLFs. The proxy must
		// accept this mixture.
		String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
				+ "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n";
		byte b[];
		try {
			/*
			 * We really do want ASCII7 -- the http protocol doesn't change with locale.
			 */
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			/*
			 * If ASCII7 isn't there, fall back to the platform default encoding
			 */
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();

		byte reply[] = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false;	/* Done on first newline */

		InputStream in = tunnel.getInputStream();

		// Reads byte by byte until two line feeds in a row (carriage returns ignored) mark the end
		// of the proxy reply headers. Reading no further keeps the tunnel positioned at the first
		// byte of the TLS stream.
		while (newlinesSeen < 2) {
			int i = in.read();
			if (i < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}
			if (i == '\n') {
				headerDone = true;
				++newlinesSeen;
			} else if (i != '\r') {
				newlinesSeen = 0;
				// Only the status line is kept, capped at 200 bytes. The remaining header bytes
				// are read and discarded.
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}

		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String(reply, 0, replyLen);
		}

		// The status check is case-insensitive but needs the exact reason phrase. A 200 reply with
		// any other wording is rejected.
		if (replyStr.toLowerCase().indexOf("200 connection established") == -1) {
			throw new IOException("Unable to tunnel through "
					+ host + ":" + port
					+ ".  Proxy returns \"" + replyStr + "\"");
		}
	}

	/**
	 * Returns true only when the buffer holds the full header block plus exactly Content-Length
	 * body bytes. Example: headers ending at index 100 with a Content-Length of 50 need exactly
	 * 154 bytes.
	 */
	private boolean checkResponseLength(byte[] resp) {
		// The platform default charset is used here, so for multibyte charsets the char indexes
		// may not match byte offsets.
		String httpResponse = new String(resp).toLowerCase();
		int respStart = httpResponse.indexOf(CRLFCRLF);
		if (respStart == -1) {
			return false;
		}
		int contLenStart = httpResponse.indexOf(contentLengthHeader.toLowerCase());
		if (contLenStart == -1) {
			return false;
		}
		contLenStart += contentLengthHeader.length();
		int contLenEnd = httpResponse.indexOf(CRLF, contLenStart);
		if (contLenEnd == -1) {
			return false;
		}
		try {
			// The substring keeps any whitespace after the colon, so a value like " 50" fails
			// parsing and the check returns false.
			int contentLength = Integer.valueOf(httpResponse.substring(contLenStart, contLenEnd));
			if (resp.length != (respStart + 4 + contentLength)) {
				return false;
			} else {
				return true;
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks the HTTP status and strips the HTTP header from the response.
	 * 
	 * @param resp
	 *            the raw HTTP response
	 * @return the body of the response
	 */
	private byte[] handleHTTPResponse(byte[] resp) throws IOException {

		if (null == resp) {
			return null;
		}

		String httpResponse = new String(resp, "ISO-8859-1");
		// Only the header block is logged, with the cookie masked; the body is left out.
		logger.info("handleHTTPResponse: [\n" + httpResponse.split(CRLFCRLF, 2)[0].replaceAll("(?im)^(Set-Cookie: ).*$", "$1<set>") + "\n]");
		// "200 OK" is searched for anywhere in the response, including the body, not only in the
		// status line.
		if (httpResponse.indexOf("200 OK") == -1) {
			throw new IOException("Non 200 response from host");
		}

		int respStart = httpResponse.indexOf(CRLFCRLF);
		if (respStart == -1) {
			throw new IOException("Failed to find data in response");
		}
		String httpResponseLower = httpResponse.toLowerCase();
		int contLenStart = httpResponseLower.indexOf(contentLengthHeader.toLowerCase());
		if (contLenStart == -1) {
			/*
			 * For the case with no Content-Length, we expect the data-field to be everything after CRLFCRLF
			 */
			if (httpResponseLower.indexOf("connection: close") < 0) {
				throw new IOException(
						"Invalid Http-response. Failed to find content-length or Connection: close in Http-response");
			}
			/* skip the header block and the following \r\n\r\n */
			return httpResponse.substring(respStart + 4, httpResponse.length()).getBytes("ISO-8859-1");
		}
		contLenStart += contentLengthHeader.length();
		// This searches the original-case string using an offset found in the lowercased one. The
		// offsets agree only because ISO-8859-1 lowercasing keeps the length the same.
		int contLenEnd = httpResponse.indexOf(CRLF, contLenStart);

		if (contLenEnd == -1) {
			throw new IOException("Failed to find content length in response");
		}

		// The header must have exactly one space after the colon and no trailing whitespace, or
		// parsing throws NumberFormatException.
		int contentLength = Integer.valueOf(httpResponse.substring(contLenStart, contLenEnd));
		byte[] toReturn = new byte[contentLength];
		/*+4 in order to not include \r\n\r\n in the added data */
		System.arraycopy(resp, respStart + 4, toReturn, 0, contentLength);
		return toReturn;
	}
}
