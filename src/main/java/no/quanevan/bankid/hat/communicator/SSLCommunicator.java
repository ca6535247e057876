package no.quanevan.bankid.hat.communicator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import no.quanevan.bankid.hat.exception.HATException;

/**
 * Sends one HTTP(S) request over SSL and returns the raw response bytes. isPostRequest picks POST
 * or GET, soapAction is the SOAP action header value, and userId and password are credentials for
 * the server.
 */
public interface SSLCommunicator
{
	public byte[] sendSSLSocketRequest(
					boolean isPostRequest,
					String 	server,
					byte[]	requestData, 
					String 	soapAction,
					long	timeout,
					String userId,
					String password)
			throws MalformedURLException,
					UnsupportedEncodingException,
					NoSuchAlgorithmException,
					KeyManagementException,
					IOException,
					HATException;

}
