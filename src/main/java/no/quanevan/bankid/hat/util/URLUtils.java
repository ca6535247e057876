package no.quanevan.bankid.hat.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Hand-written form URL coding: space becomes '+', and each unsafe character becomes the %XX
 * escapes of its bytes in the given encoding.
 */
public class URLUtils
{
	/**
	* Contains a list of characters that doesn't need URL encoding/
	* decoding.<p>
	* Oddly enough, some characters aren't considered "safe", even if
	* they seem to be entirely innocent, such as comma and ampersand.
	*
	* @see		 no.quanevan.bankid.hat.util.URLUtils.getEncoded
	* @see		 no.quanevan.bankid.hat.util.URLUtils.getDecoded
	*/
	public static String safeCharacters =
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.*";

	/**
	* URL encodes a String <code>text</code>.<p>
	* Any characters not defined in <code>safeCharacters</code> is
	* changed to its character encoded hexadecimal value.
	* Any space character is replaced with a <code>+</code> sign.
	* Other allowed characters are appended to the output
	* <code>StringBuffer</code>.
	*
	* @see		 no.quanevan.bankid.hat.util.URLUtils.safeCharacters
	* @see		 no.quanevan.bankid.hat.util.URLUtils.getEncoded
	*/
	public static String urlEncode(String text, String encoding) throws java.io.UnsupportedEncodingException
	{
		StringBuffer buff = new StringBuffer();
		// A null text throws NullPointerException.
		for(int i=0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (safeCharacters.indexOf(c) != -1)
				buff.append(c);
			else if (c == ' ')
				buff.append('+');
			else
			{
				// A surrogate pair is encoded as one character.
				int n = Character.charCount(text.codePointAt(i));
				buff.append(getEncoded(text.substring(i, i + n), encoding));
				i += n - 1;
			}
		}//for
		return buff.toString();
	}

	/**
	* URL decodes a String <code>text</code>.<p>
	* Any characters following a '%' sign is used to decode its value
	* into a character of the given encoding (or is a '+' sign, in which case it
	* is converted to a space character).
	* All other characters are just appended to the output buffer.
	* This method just gathers up three character
	* sequences which looks like %xx.
	*
	* @see		 no.quanevan.bankid.hat.util.URLUtils.safeCharacters
	* @see		 no.quanevan.bankid.hat.util.URLUtils.getDecoded
	*/
	public static String urlDecode(String text, String encoding) throws java.io.UnsupportedEncodingException
	{
		StringBuffer buff = new StringBuffer();
		for(int i=0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '+')
				buff.append(' ');
			else if (c == '%')
			{
				// Gathers a whole run of %xx groups so that multi-byte characters are decoded
				// together. "%C3%A5" is read as one 6-character run.
				int end = i;
				do
					end += 3;
				while (end < text.length() && text.charAt(end) == '%');

				// The run overshoots when the last group is cut short; "%4" is rejected here.
				if (end > text.length())
				{
					LogHelper.debug("Not enough characters to URLDecode [" + text.substring(i) + "]");
					throw new IllegalArgumentException("Invalid character sequence [" + text.substring(i) + "]");
				}//if
				buff.append(getDecoded(text.substring(i, end), encoding));
				// The loop's i++ then moves to the first character after the run.
				i = end-1;
			}
			else
				buff.append(c);
		}//for
		return buff.toString();
	}//decode

	/**
	* Encodes a character to URL encoded format using the given encoding.
	* Example: <code>
	* getEncoded("c")
	* </code>
	* will return <code>%63</code>.
	*
	* @param c String containing the character to encode.
	* @return A String containing the percent encoded bytes of the character.
	*
	* @see		java.io.OutputStreamWriter#OutputStreamWriter(OutputStream, String)
	* @see		java.io.OutputStreamWriter#write(String)
	* @see		java.io.OutputStreamWriter#flush()
	* @see		java.io.ByteArrayOutputStream#toByteArray()
	*/
	private static String getEncoded(String c, String encoding) throws java.io.UnsupportedEncodingException
	{
		StringBuffer buff = new StringBuffer();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A bad encoding name throws here, before the try, so the finally never sees an unopened
		// writer.
		OutputStreamWriter osw = new OutputStreamWriter(baos, encoding);
		try
		{
			osw.write(c);
			osw.flush();
			byte[] bytes = baos.toByteArray();
			for(int i=0; i < bytes.length; i++)
			{
				// The mask keeps the nibble in 0..15 whatever the sign of the byte; 0xE5 gives 'e'
				// and '5', which become "%E5" after upper-casing.
				char hi = Character.forDigit((bytes[i] >> 4) & 0xF, 16);
				char lo = Character.forDigit(bytes[i] & 0xF, 16);
				buff.append(("%" + hi + lo).toUpperCase());
			}//for
			return buff.toString();
		}
		catch (java.io.IOException ioe){return buff.toString();}
		finally
		{
			if (osw != null)
				try{osw.close();}catch(IOException ioe){}
			if (baos != null)
				try{baos.close();}catch(IOException ioe){}
		}//finally
	}//getEncoded

	/**
	* Decodes a character sequence which looks like %xx, where 'xx' is two
	* hexadecimal text characters, from 0-9 and A-F.
	* Example:<code>
	* getDecoded("%61")
	* </code>
	* will return a character 'a'.
	* Each individual String sequence suggested to this method will be
	* parsed character by character.<br>
	* The decoded bytes are interpreted with the given character encoding.
	*
	* @param text String containing the character sequence to decode.
	* @return String containing the decoded String (characters)
	* as per the given character encoding.
	*/
	private static String getDecoded(String text, String encoding) throws java.io.UnsupportedEncodingException
	{
		// Every group must be exactly '%' followed by two characters.
		if (text.length() % 3 != 0)
		{
			LogHelper.debug("Unable to URLDecode character sequence of [" + text.length() + "] characters");
			throw new IllegalArgumentException("Invalid encoded character sequence [" + text + "]");
		}

		byte[] bytes = new byte[text.length()/3];

		for(int i = 0; i < text.length(); i+=3)
		{
			if (text.charAt(i) != '%')
			{
				LogHelper.debug("Unable to URLDecode sequence not starting with a percentage character [" + text.charAt(i) + "]");
				throw new IllegalArgumentException("Invalid start of character sequence [" + text.charAt(i) + "]");
			}//if
			char hi = text.charAt(i+1);
			char lo = text.charAt(i+2);

			try
			{
				// parseInt accepts up to 255 here, and the cast maps values of 128 and above to
				// negative bytes, so "FF" gives -1.
				bytes[i/3] = (byte)Integer.parseInt(""+hi+lo, 16);
			}
			catch (NumberFormatException e)
			{
				LogHelper.debug("NumberFormatException [" + e.getMessage() + "] while URLDecoding [" + hi + lo + "]");
				throw new IllegalArgumentException("Invalid hexadecimal character sequence [" + hi + lo + "]");
			}//catch
		}//for
		// The whole byte run is decoded at once, so a multi-byte sequence becomes one character.
		return new String(bytes, encoding);
	}//getDecoded
}//URLUtils
