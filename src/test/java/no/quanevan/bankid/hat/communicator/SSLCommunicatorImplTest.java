package no.quanevan.bankid.hat.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * Plain http requests against a server on 127.0.0.1 that answers one connection with a given
 * response, closes its side when the request asks for it, and then reports the request head and
 * whether the client closed the connection.
 */
public class SSLCommunicatorImplTest {
	private ServerSocket listener;

	private FutureTask<String> serve(int port, final String response) throws Exception {
		// The listener has a backlog of 1 on loopback, and accept gives up after 10 s so a client
		// that never connects ends the task instead of hanging it.
		listener = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		listener.setSoTimeout(10000);
		FutureTask<String> task = new FutureTask<String>(() -> {
			// Both sockets are closed on exit, which frees the port (80 in one test) for later
			// tests.
			try (ServerSocket server = listener; Socket s = server.accept()) {
				s.setSoTimeout(3000);
				InputStream in = s.getInputStream();
				String head = "";
				// The head is read byte by byte up to the blank line. The empty body sent by get
				// adds nothing after it.
				for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0;) {
					head += (char) b;
				}
				s.getOutputStream().write(response.getBytes("ISO-8859-1"));
				// The server closes its side only when asked, so the result tells whether the
				// client closed on its own.
				if (head.toLowerCase().contains("\r\nconnection: close\r\n")) {
					s.shutdownOutput();
				}
				try {
					// A read of -1 means the client closed. A 3 s timeout means it kept the
					// connection open.
					return head + "client closed: " + (in.read() < 0);
				} catch (SocketTimeoutException e) {
					return head + "client closed: false";
				}
			}
		});
		Thread t = new Thread(task, "http-test-server");
		t.setDaemon(true);
		t.start();
		return task;
	}

	private static String get(String url) throws Exception {
		// The call is not a POST and has an empty body, a 1000 ms timeout and a null host and
		// port.
		return new String(new SSLCommunicatorImpl().sendSSLSocketRequest(false, url, new byte[0], "text/plain", 1000, null, null), "ISO-8859-1");
	}

	/** A plain http URL without a port: the Host header names port 80, and the client closes the connection. */
	@Test(timeout = 20000)
	public void plainHttpUrlWithoutPort() throws Exception {
		// The URL must leave out the port for this case, so the server has to bind port 80 itself.
		FutureTask<String> server = serve(80, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
		assertEquals("ok", get("http://127.0.0.1/x"));
		String request = server.get();
		assertTrue(request, request.contains("\r\nHost: 127.0.0.1:80\r\n"));
		assertTrue(request, request.endsWith("client closed: true"));
	}

	/**
	 * Responses that the server ends by closing: bytes after Content-Length are cut off, and
	 * without Content-Length the body starts after the last header.
	 */
	@Test(timeout = 20000)
	public void responsesEndedByTheServer() throws Exception {
		// Port 0 picks a free port, read back from listener. The trailing \r\n after "hello" lies
		// beyond Content-Length 5 and must be dropped.
		serve(0, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello\r\n");
		assertEquals("hello", get("http://127.0.0.1:" + listener.getLocalPort() + "/x"));
		// Without Content-Length the body ends only when the server closes, which serve does only
		// if the request carried Connection: close.
		serve(0, "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: text/plain\r\n\r\nhello");
		assertEquals("hello", get("http://127.0.0.1:" + listener.getLocalPort() + "/x"));
	}
}
