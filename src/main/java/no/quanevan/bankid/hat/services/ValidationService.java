package no.quanevan.bankid.hat.services;

import java.io.File;

import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ValidationResult;

/**
 * Provides validation services for the HAT commands
 * 
 */
public class ValidationService {

	/** 
	* Characters of which a BID file password must contain at least one.
	*/
	private static char[] specialChars;
	static {
		// Digits and the space character are in the set too, so a password passes with any digit
		// or a space. The set includes non-ASCII characters such as '£', '¤', '¨' and '§'.
		char[] specCharsPart1 = {'!', '@', '£', '$', '¤', '%', '&', '/','{', '(', '[', ')', ']', '}', '=','?', '+', '\\', '`'};
		char[] specCharsPart2 = {' ','¨', '^', '~', '\'', '*', '-', '_', ';', ',', '.', ':', '<',  '>', '|', '§', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
		char[] tempSpecialChars;

		tempSpecialChars = new char[specCharsPart1.length + specCharsPart2.length];
		System.arraycopy(specCharsPart1, 0, tempSpecialChars, 0, specCharsPart1.length);
		System.arraycopy(specCharsPart2, 0, tempSpecialChars, specCharsPart1.length, specCharsPart2.length);
		specialChars = tempSpecialChars;
	}

	/**
	 * Validates that the given pwd is according to BID filepwd rules <br>
	 * The BID Filepassword must be atleast seven(7) characters long and
	 * contain atleast 1 special character.
	 * 
	 * @param pwd
	 *            the password to check
	 * @return "1" if the password is valid, otherwise an error message
	 */
	public static String validateBIDFilePwd(String pwd) {
		
		// if pwd is null or too short, return result
		if (null == pwd || pwd.length() < 7) {
			// The length check counts Java chars, so "abc!123" (7 chars) passes the length rule.
			return "The password must be minimum 7 characters in length and contain minimum one special character";
		}
		
        int pwdLen = pwd.length();
        char c;
        boolean isValid = false;
        
        // loop over chars
        for(int i=0; i<pwdLen; i++ ) {
	        c = pwd.charAt(i);
	        
	        // The search does not stop after the first match. The result is the same, it just
	        // scans every character.
	        for(int j=0; j<specialChars.length; j++) {
	        	if( c == specialChars[j]) {
	        		isValid = true;
	        	}
	        }
        }
		
		//if pwd is not valid, return result
		if (!isValid) {
			return "The password is not valid. It must contain a special character";
		}

		// "1" is the success sentinel, and callers compare against it. Any other return value is
		// an error message meant for display.
		return "1";
	}

	/**
	 * Validates that the given input is a valid directory.
	 * 
	 * @param str
	 *            the directory path to check
	 * @return "1" if the directory is valid, otherwise an error message
	 */
	public static String validateDirectory(String str) {
		
		if (null == str || "".equals(str)) {
			return "Input directory is null";
		}
		
		File f = new File(str);

		if (!f.exists()) {
			return "Input directory does not exist";
		}
		
		if (!f.isDirectory()) {
			return "Input file is not a directory";
		}
		
		return "1";
	}
	

	/**
	 * Validates that the file exist and returns a validator 
	 * @param filename 
	 *            Filename to check
	 * @param expectedEnding
	 *            The expected ending of the filename, appended when missing
	 * @return the result of the validation
	 */
	public static ValidationResult validateFilename(String filename, String expectedEnding) {
		if (null == filename || "".equals(filename)) {
			return new ValidationResult(false, "Invalid file. Filename cannot be empty");
		}
		
		// remove possible quotes
		filename = StringUtil.removeQuotes(filename);
		
		File f = new File(filename);

		// existing file is accepted as it is
		if (null != f && f.exists() && f.isFile()) {
			return new ValidationResult(true, null, f);
		} else if (null != f && f.exists() && f.isDirectory()) {
			return new ValidationResult(false, "Invalid file. Filename is a directory [" + f + "]", f);
		}

		// append the expected ending if missing
		if (!filename.toLowerCase().endsWith(expectedEnding.toLowerCase())) {
			filename += expectedEnding;
		}

		// check again
		f = new File(filename);
		
		if (null != f && f.exists() && f.isFile()) {
			return new ValidationResult(true, null, f);
		} else if (null != f && null != f.getParentFile() && f.getParentFile().exists() && f.getParentFile().isDirectory()) {
			return new ValidationResult(false, "Invalid file. No such file found in directory [" + f.getParentFile() +"]", f.getParentFile());
		}

		// This failure carries no File, unlike the other failure results.
		return new ValidationResult(false, "Invalid file. No such file or directory [" + f + "].");
	}
}
