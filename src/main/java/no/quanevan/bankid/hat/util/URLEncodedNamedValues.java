package no.quanevan.bankid.hat.util;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Encodes name/value pair in an HTML formatted manner
 *
 */
public class URLEncodedNamedValues
{
	/**
	 * Holds the encoded pairs so far. It stays null when the Map constructor is given null, and
	 * addNamedValue then throws.
	 */
	private StringBuffer m_strFormURLEncoded = null;
	private String encoding = null;

	/**
	 * Creates an empty Encoder object that is to be populated by the
	 * <code>addNamedValue()</code> method.
	 *
	 * Use <code>getFormURLEncoding()</code> to get the textual representation
	 * of the name value pairs you added with <code>addNamedValue()</code>
	 *
	 * @param encoding The character encoding to use, e.g. "ISO8859-1".
	 */
	public URLEncodedNamedValues(String encoding)
	{
		m_strFormURLEncoded = new StringBuffer();
		this.encoding = encoding;
	}

	/**
	 * Create Encoder object and initialize it with the data stored in
	 * the Map object passed as parameter.
	 *
	 * The pairs are encoded in ISO-8859-1, the encoding that every caller of the other constructor gives.
	 *
	 * @param htNamedValues Contains the name value pair to initialize the object with.
	 * @throws UnsupportedEncodingException
	 */
	public URLEncodedNamedValues(Map htNamedValues) throws UnsupportedEncodingException
	{
		this.encoding = "ISO-8859-1";
		if (null == htNamedValues) return;
		m_strFormURLEncoded = new StringBuffer();
		int iCount = 0;
		Object[] keys = htNamedValues.keySet().toArray();
		for (int i=0; i<keys.length; i++)
		{
			String strName = (String) keys[i];
			String strValue = (String)htNamedValues.get(strName);
			// iCount is always equal to i here; '&' goes between pairs only.
			if (iCount > 0) m_strFormURLEncoded.append("&");
			m_strFormURLEncoded.append(URLUtils.urlEncode(strName, encoding) + "=" +
									   URLUtils.urlEncode(strValue, encoding));
			iCount++;
		}
	}

	/**
	 * Add a name-value pair to the formURLEncoding object.
	 *
	 * @param strName string containing value name.
	 * @param strValue string containing value.
	 * @throws UnsupportedEncodingException 
	 */
	public void addNamedValue(String strName, String strValue) throws UnsupportedEncodingException
	{
		// Adds a pair with no check for a duplicate name; getNamedValue returns the first match.
		if (m_strFormURLEncoded.length() > 0)
			m_strFormURLEncoded.append("&");
		m_strFormURLEncoded.append(URLUtils.urlEncode(strName, encoding) + "=" +
								   URLUtils.urlEncode(strValue, encoding));
	}

	/**
	 * Finds and returns the value for the given name parameter in the form
	 * URL encoded string.
	 *
	 * @param strName Name of the name/value to be extracted from the form URL encoded string.
	 * @return String value corresponding to name
	 * @throws UnsupportedEncodingException 
	 */
	public String getNamedValue(String strName) throws UnsupportedEncodingException
	{
		String value = getFormURLEncodedValueFromName(strName);
		if (null == value) return null;
		return URLUtils.urlDecode(value, encoding);
	}

	/**
	 * Get the Form URL encoded String representation of this object.
	 * @return A String containing the Form URL encoding of the
	 *  object's contents.
	 */
	public String getFormURLEncoding()
	{
		return m_strFormURLEncoded.toString();
	}

	private String getFormURLEncodedValueFromName(String strNameIn) throws UnsupportedEncodingException
	{
		if (null == strNameIn) return null;
		String strName = null;
		// The name is encoded the same way as when it was stored, so it matches the buffered text.
		String strEncodedNameIn = URLUtils.urlEncode(strNameIn, encoding);
		if (null == m_strFormURLEncoded) return null;
		strName = "&"+strEncodedNameIn+"=";
		// The name matches only at the start of a pair, so name "a" does not match the tail of "ba=1".
		int iStartIndex = ("&"+m_strFormURLEncoded).indexOf(strName);
		if (iStartIndex != -1)
		{
			iStartIndex += strName.length() - 1;
		}
		else
		{
			return null;
		}

		// The value ends at the next '&' or at the end of the buffer.
		int iEndIndex = m_strFormURLEncoded.toString().indexOf("&", iStartIndex);
		if (iEndIndex == -1)
		{
			iEndIndex = m_strFormURLEncoded.length();
		}

		if (iStartIndex != -1)
			return (m_strFormURLEncoded.toString().substring(iStartIndex, iEndIndex));
		else
			return null;
	}

}
