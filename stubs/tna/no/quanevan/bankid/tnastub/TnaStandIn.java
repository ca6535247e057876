/*
 * Stand-in for the issuing/authentication server (TNA) used by tests and local runs.
 * This is NOT the real server. It listens on 127.0.0.1 only and speaks what the client expects
 * (see hat/communicator/SSLCommunicatorImpl and hat/services/MerchantMessageService).
 */
package no.quanevan.bankid.tnastub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in server: one request per connection on a plain (SSL)ServerSocket, answer with
 * <code>Content-Length</code> and <code>Connection: close</code>, then close. Stops after an idle
 * time without requests or through {@link #stop()}.
 *
 * <pre>
 * java -cp "target/test-classes:target/lib/*" no.quanevan.bankid.tnastub.TnaStandIn \
 *      -configdir DIR [-https 443] [-http PORT] [-secret S] [-keyStoreType File|HSM]
 *      [-commonName CN] [-keySize 2048] [-bankName NAME] [-idle SECONDS]
 * </pre>
 *
 * From tests: <code>TnaStandIn.start(new TnaStandIn.Options(dir).https(0).secret("s"))</code>
 * (port 0 = any free port, see {@link #getHttpsPort()}), then {@link #seen()} and {@link #stop()}.
 */
public class TnaStandIn {
	private static final String HOST = "127.0.0.1";
	private static final byte[] CRLFCRLF = { 13, 10, 13, 10 };
	private static final int MAX_HEADER = 64 * 1024;

	/** Start options; every setter returns this. */
	public static class Options {
		File configDir;
		int httpsPort = 443;
		int httpPort = -1;
		String secret = "secret";
		String keyStoreType = "File";
		String commonName = "TNA stand-in merchant";
		String bankName = "Stand-in Bank";
		int keySize = 2048;
		long idleMillis = 10 * 60 * 1000L;
		boolean verbose = false;

		public Options(File configDir) { this.configDir = configDir; }
		/** https port; 0 = any free port. */
		public Options https(int port) { httpsPort = port; return this; }
		/** plain http port; 0 = any free port, -1 (default) = none. */
		public Options http(int port) { httpPort = port; return this; }
		public Options secret(String s) { secret = s; return this; }
		/** "File" (soft, workflow 22) or "HSM" (workflow 23). */
		public Options keyStoreType(String t) { keyStoreType = t; return this; }
		public Options commonName(String cn) { commonName = cn; return this; }
		public Options bankName(String name) { bankName = name; return this; }
		public Options keySize(int bits) { keySize = bits; return this; }
		/** Stop after this long without a request; 0 = never. */
		public Options idleMillis(long ms) { idleMillis = ms; return this; }
		/** Log each request to System.out. */
		public Options verbose(boolean v) { verbose = v; return this; }
	}

	private final Options options;
	private final TnaProtocol protocol;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private volatile long lastRequest = System.currentTimeMillis();
	private volatile boolean running = true;
	private int httpsPort = -1, httpPort = -1;

	private TnaStandIn(Options options) throws Exception {
		this.options = options;
		TnaCa ca = TnaCa.shared();
		this.protocol = new TnaProtocol(ca, options);
		try {
			// Bind first: a stand-in that cannot listen must not replace another one's trust files.
			ServerSocket https = ca.serverContext().getServerSocketFactory()
					.createServerSocket(options.httpsPort, 50, InetAddress.getByName(HOST));
			ServerSocket http = null;
			synchronized (listeners) {
				listeners.add(https);
			}
			if (options.httpPort >= 0) {
				http = new ServerSocket(options.httpPort, 50, InetAddress.getByName(HOST));
				synchronized (listeners) {
					listeners.add(http);
				}
			}
			ca.writeClientFiles(options.configDir);
			httpsPort = listen(https, "https");
			if (null != http) {
				httpPort = listen(http, "http");
			}
		} catch (Exception e) {
			stop();
			throw e;
		}
		lastRequest = System.currentTimeMillis();
		if (options.idleMillis > 0) {
			Thread idle = new Thread(new Runnable() {
				public void run() {
					while (running) {
						long left = lastRequest + TnaStandIn.this.options.idleMillis - System.currentTimeMillis();
						if (left <= 0) {
							log("idle for " + TnaStandIn.this.options.idleMillis + " ms, stopping");
							stop();
							return;
						}
						try {
							Thread.sleep(Math.min(left, 1000));
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "tna-stand-in-idle");
			idle.setDaemon(true);
			idle.start();
		}
	}

	/** Writes the client files into the config directory and starts listening. */
	public static TnaStandIn start(Options options) throws Exception {
		return new TnaStandIn(options);
	}

	/** Closes the listeners; idempotent. */
	public void stop() {
		running = false;
		synchronized (listeners) {
			for (ServerSocket s : listeners) {
				try {
					s.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}
		stopped.countDown();
	}

	public boolean isRunning() { return running; }

	/** Blocks until stopped (by {@link #stop()} or the idle timeout). */
	public void awaitStop() throws InterruptedException { stopped.await(); }

	public int getHttpsPort() { return httpsPort; }

	/** The plain http port, or -1 if none. */
	public int getHttpPort() { return httpPort; }

	/**
	 * What reached the stand-in, in order: <code>activate</code>, <code>pickup</code>,
	 * <code>sharedSecret</code>, <code>pkcs10</code>, <code>ack</code>, <code>startAuth</code>,
	 * <code>initAuth</code> (or another envelope operation), <code>unknown</code>; a refused request
	 * carries its error code, e.g. <code>sharedSecret:4000</code>.
	 */
	public List<String> seen() { return protocol.seen(); }

	/** The CA behind this stand-in (shared by all stand-ins in the JVM). */
	public TnaCa getCa() { return protocol.ca; }

	private int listen(final ServerSocket server, final String scheme) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket s = server.accept();
						Thread worker = new Thread(new Runnable() {
							public void run() {
								serve(s, scheme);
							}
						}, "tna-stand-in-conn");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						if (running) {
							log("accept failed: " + e);
						}
					}
				}
			}
		}, "tna-stand-in-" + scheme);
		t.setDaemon(true);
		t.start();
		log("listening on " + scheme + "://" + HOST + ":" + server.getLocalPort() + "/");
		return server.getLocalPort();
	}

	/** Reads one request, answers it, closes the connection. */
	private void serve(Socket s, String scheme) {
		try {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			byte[] head = readHead(in);
			if (null == head) {
				return;
			}
			lastRequest = System.currentTimeMillis();
			String[] lines = new String(head, "ISO-8859-1").split("\r\n");
			String[] requestLine = lines[0].trim().split(" +");
			if (requestLine.length < 2) {
				return;
			}
			int contentLength = 0;
			String cookie = null;
			String host = null;
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon < 0) {
					continue;
				}
				String name = lines[i].substring(0, colon).trim();
				String value = lines[i].substring(colon + 1).trim();
				if ("Content-Length".equalsIgnoreCase(name)) {
					contentLength = Integer.parseInt(value);
				} else if ("Cookie".equalsIgnoreCase(name)) {
					cookie = value;
				} else if ("Host".equalsIgnoreCase(name)) {
					host = value;
				}
			}
			byte[] body = readFully(in, contentLength);
			if (contentLength > 0) {
				skipTrailer(s, in);
			}
			String method = requestLine[0];
			String target = requestLine[1];
			log(method + " " + target + (contentLength > 0 ? " [" + contentLength + " bytes]" : "") + (null != cookie ? " with cookie" : ""));
			String answer = protocol.handle(method, target, new String(body, "ISO-8859-1"), scheme + "://" + host);
			String setCookie = protocol.cookieToSet();
			byte[] bytes = answer.getBytes("ISO-8859-1");
			StringBuilder h = new StringBuilder();
			h.append("HTTP/1.1 200 OK\r\n");
			h.append("Content-Type: application/x-www-form-urlencoded\r\n");
			if (null != setCookie) {
				h.append("Set-Cookie: ").append(setCookie).append("; Path=/\r\n");
			}
			h.append("Content-Length: ").append(bytes.length).append("\r\n");
			h.append("Connection: close\r\n\r\n");
			OutputStream out = s.getOutputStream();
			out.write(h.toString().getBytes("ISO-8859-1"));
			out.write(bytes);
			out.flush();
			log("  -> " + (answer.length() > 120 ? answer.substring(0, 120) + "..." : answer));
		} catch (Exception e) {
			log("request failed: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// done anyway
			}
		}
	}

	/** Reads up to and including the blank line; null at end of stream. */
	private static byte[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4) {
			int b = in.read();
			if (b < 0) {
				return null;
			}
			head.write(b);
			matched = (b == CRLFCRLF[matched]) ? matched + 1 : (b == 13 ? 1 : 0);
			if (head.size() > MAX_HEADER) {
				throw new IOException("request header too long");
			}
		}
		return head.toByteArray();
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			int r = in.read(b, off, n - off);
			if (r < 0) {
				throw new IOException("body shorter than Content-Length");
			}
			off += r;
		}
		return b;
	}

	/**
	 * The client sends CRLFCRLF after a POST body, outside Content-Length. Reading it (briefly)
	 * keeps the close from turning into a connection reset.
	 */
	private static void skipTrailer(Socket s, InputStream in) throws IOException {
		s.setSoTimeout(200);
		try {
			for (int i = 0; i < 4 && in.read() >= 0; i++) {
				// discard
			}
		} catch (SocketTimeoutException e) {
			// no trailer
		}
	}

	void log(String line) {
		if (options.verbose) {
			System.out.println("[tna-stand-in] " + line);
			System.out.flush();
		}
	}

	/** Command line entry; see the class comment for the options. */
	public static void main(String[] args) throws Exception {
		Options o = new Options(new File("./props")).verbose(true);
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (i + 1 >= args.length) {
				usage("missing value for " + a);
			}
			String v = args[++i];
			if ("-configdir".equals(a)) {
				o.configDir = new File(v);
			} else if ("-https".equals(a)) {
				o.https(Integer.parseInt(v));
			} else if ("-http".equals(a)) {
				o.http(Integer.parseInt(v));
			} else if ("-secret".equals(a)) {
				o.secret(v);
			} else if ("-keyStoreType".equals(a)) {
				o.keyStoreType(v);
			} else if ("-commonName".equals(a)) {
				o.commonName(v);
			} else if ("-bankName".equals(a)) {
				o.bankName(v);
			} else if ("-keySize".equals(a)) {
				o.keySize(Integer.parseInt(v));
			} else if ("-idle".equals(a)) {
				o.idleMillis(Long.parseLong(v) * 1000L);
			} else {
				usage("unknown option " + a);
			}
		}
		TnaStandIn standIn = start(o);
		System.out.println("[tna-stand-in] wrote " + new File(o.configDir, TnaCa.TRUSTSTORE_FILE) + " and "
				+ new File(o.configDir, TnaCa.PROPS_FILE) + "; secret [" + o.secret + "], keyStoreType [" + o.keyStoreType
				+ "], commonName [" + o.commonName + "]");
		standIn.awaitStop();
	}

	private static void usage(String problem) {
		System.err.println("TNA stand-in (not the real server): " + problem);
		System.err.println("options: -configdir DIR -https PORT -http PORT -secret S -keyStoreType File|HSM"
				+ " -commonName CN -bankName NAME -keySize BITS -idle SECONDS");
		System.exit(2);
	}
}
