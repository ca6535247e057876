/*
 * Reads a whole certificate file, named by the session's input directory and file name, into
 * memory, hex-encodes the bytes and stores them in the session. LocatePreliminaryBIDFileActivity
 * and SaveBIDFileActivity later decode them as PKCS#7. Any read or encoding failure becomes a
 * HATException with the certificate-load error code.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class LoadCertificateActivity implements Activity {

	/* (non-Javadoc)
	 * @see no.quanevan.bankid.hat.activities.Activity#executeActivity(no.quanevan.bankid.hat.vos.SessionObject)
	 */
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		// The parts are joined by plain concatenation, so the input directory must already end
		// with a path separator.
		String absFilename = sessionObject.getInputDirectory() + sessionObject.getInputFilename();
		File file = new File(absFilename);
		// The buffer is sized from the file length cast to int. A missing file still reaches the
		// FileInputStream, which raises FileNotFoundException.
		int length = (int) file.length();
		
		byte[] certChain = new byte[length];
		
		try (InputStream inputStream = new FileInputStream(file)) {

			// A single read must fill the buffer; a shorter count is reported as an incomplete
			// read rather than retried.
			int bytesRead = inputStream.read(certChain);
			if (bytesRead != length) {
				throw new HATException(HATErrors.ERRCODE_FILE_LOAD_CERTIFICATE_FAILED, "Failed to read the complete file [" + absFilename + "]");
			}
		} catch (FileNotFoundException e) {
			throw new HATException(HATErrors.ERRCODE_FILE_LOAD_CERTIFICATE_FAILED, "File [" + absFilename + "] cannot be found!");
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_FILE_LOAD_CERTIFICATE_FAILED, "Cannot read from file [" + absFilename + "].");
		}
		
		try {
			String hexEncodedCertificate = HexCoder.encode(certChain);			
			sessionObject.setHexEncodedCertificate(hexEncodedCertificate);		
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_FILE_LOAD_CERTIFICATE_FAILED, "Failed to HEX encode certificate. Your platform does not " +
				"support the ISO-8859-1- character encoding scheme.");
		}
		
		return new ActivityResult();
	}

}
