/*
 * Converts between a HashMap of string pairs and the "name=value&name=value" form. The URL-encoded
 * pair of methods runs names and values through URLUtils, while the plain pair copies them as they
 * are. Pair order follows the HashMap's key iteration, so it is not fixed. Null or empty input
 * gives null in each direction, not an empty map or string.
 */
package no.quanevan.bankid.hat.util;

import java.util.HashMap;
import java.util.StringTokenizer;

public class FormatUtil
{
	public static String toURLEncodedHttpFormat(HashMap content, String encoding) throws java.io.UnsupportedEncodingException
	{
		if (null == content || content.isEmpty()) return null;

		StringBuffer buf = new StringBuffer(100);
		Object[] keys = content.keySet().toArray();
		int len = keys.length;
		for (int i=0;i<len;i++)
		{
			// Keys and values are cast to String, so any other type throws ClassCastException.
			String currKey = (String)keys[i];
			if (i>0) buf.append("&");
			String val = (String)content.get(currKey);
			// A null value is written as "a=", which the parsers read back as null rather than "".
			if (null==val) val="";
			buf.append(URLUtils.urlEncode(currKey, encoding)).append("=").
			append(URLUtils.urlEncode(val, encoding));
		}
		return buf.toString();
	}

	public static String toHttpFormat(HashMap content)
	{
		if (null == content || content.isEmpty()) return null;

		StringBuffer buf = new StringBuffer(100);
		Object[] keys = content.keySet().toArray();
		int len = keys.length;
		for (int i=0;i<len;i++)
		{
			String currKey = (String)keys[i];
			if (i>0) buf.append("&");
			String val = (String)content.get(currKey);
			if (null==val) val="";
			buf.append(currKey).append("=").
			append(val);
		}
		return buf.toString();
	}

	public static HashMap fromURLEncodedHttpFormat(String strHttpFormat, String encoding) throws java.io.UnsupportedEncodingException
	{
		if (null == strHttpFormat || strHttpFormat.equals("")) return null;
		// StringTokenizer skips empty tokens, so "a=1&&b=2" yields two pairs.
		StringTokenizer strtokTokens = new StringTokenizer(strHttpFormat,"&");
		HashMap content = new HashMap();

		while (strtokTokens.hasMoreTokens())
		{
			String strToken = strtokTokens.nextToken();
			StringTokenizer strtokToken = new StringTokenizer(strToken,"=");
			String strParamName = strtokToken.nextToken();
			if (strtokToken.hasMoreTokens())
			{
				// Only the text up to a second '=' is kept: "a=b=c" stores "b".
				String strParamValue = strtokToken.nextToken();
				content.put(URLUtils.urlDecode(strParamName, encoding), URLUtils.urlDecode(strParamValue, encoding));
			}
			else
				content.put(URLUtils.urlDecode(strParamName, encoding), null);
		}

		return content;
	}

	/**
	 * Like the encoded form, a pair with no value, such as "a" or "a=", is stored with a null value.
	 */
	public static HashMap fromHttpFormat(String strHttpFormat)
	{
		if (null == strHttpFormat || strHttpFormat.equals("")) return null;
		StringTokenizer strtokTokens = new StringTokenizer(strHttpFormat,"&");
		HashMap content = new HashMap();

		// A token of only "=" makes nextToken throw; the catch prints it and returns the pairs
		// parsed so far, so "a=1&=" gives {a=1}.
		try
		{
			while (strtokTokens.hasMoreTokens())
			{
				String strToken = strtokTokens.nextToken();
				StringTokenizer strtokToken = new StringTokenizer(strToken,"=");
				String strParamName = strtokToken.nextToken();
				String strParamValue = strtokToken.hasMoreTokens() ? strtokToken.nextToken() : null;
				content.put(strParamName, strParamValue);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return content;
	}

}
