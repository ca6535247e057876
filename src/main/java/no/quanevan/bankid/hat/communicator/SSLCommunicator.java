package no.quanevan.bankid.hat.communicator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import no.quanevan.bankid.hat.exception.HATException;

/**
 * Sends one HTTP(S) request over SSL and returns the raw response bytes. isPostRequest picks POST
 * or GET, contentType is the Content-Type header value, and proxyHost and proxyPort name the proxy
 * that an HTTPS request tunnels through when both are set.
 */
public interface SSLCommunicator
{
	public byte[] sendSSLSocketRequest(
					boolean isPostRequest,
					String 	server,
					byte[]	requestData, 
					String 	contentType,
					long	timeout,
					String proxyHost,
					String proxyPort)
			throws MalformedURLException,
					UnsupportedEncodingException,
					NoSuchAlgorithmException,
					KeyManagementException,
					IOException,
					HATException;

}
