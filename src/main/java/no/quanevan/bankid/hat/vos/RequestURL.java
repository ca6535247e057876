/*
 * Holds the five string parts of a URL in fields that stay null until their setters run; nothing
 * here checks or parses a part, and only toString combines them.
 */
package no.quanevan.bankid.hat.vos;

/**
 * The parts of an activation or authentication URL, as parsed by CommUtil.parseRequestURL.
 */
public class RequestURL {
	private String host = null;
	private String port = null;
	private String protocol = null;
	private String path = null;
	private String queryString = null;

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return this.port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getQueryString() {
		return this.queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * Returns protocol://host:port/path, without the query string.
	 */
	public String toString() {
		return this.protocol + "://" + this.host + ":" + this.port + this.path;
	}
}
