package no.quanevan.bankid.hat.util;

import java.util.ArrayList;

public class StringUtil
{
	/**
	 * Removes linefeed and carriage return characters from incoming String.
	 *
	 * @param text Text to strip CRLFs from.
	 * @return the formerly <code>text</code>, without CRLF characters.
	 */
	public static String removeCRLF(String text)
	{
		if (null == text) return null;
		// Trimming happens before filtering, so spaces at the ends are removed as well, not only
		// CR and LF.
		text = text.trim();
		StringBuffer temp = new StringBuffer(text.length());
		for(int i=0; i < text.length(); i++)
			if (text.charAt(i) != '\r' && text.charAt(i) != '\n')
				temp.append(text.charAt(i));
		return temp.toString();
	}

	/**
	 * Appends the platform separator unless the path already ends in '/' or '\'. A null path
	 * throws NullPointerException.
	 */
	static public String checkFilePath(String path)
	{
		// Ensure that we have a correct file path
		if (!path.endsWith("/") && !path.endsWith("\\"))
		{
			String pathSep = System.getProperty("file.separator");
			path += pathSep;
		}
		return path;
	}

	/**
	 * Concatenates two arrays together and returns result array.<br>
	 * <i>Note: No null checking is done on any of the passed objects</i>
	 * @param data The first array that will be concatenated.
	 * @param passedData The last array that will be concatenated.
	 * @return An array containing the two arrays, specified as input parameters.
	 * The <code>data</code> array will be first, and the <code>passedData</code> array
	 * will be the next array content.
	 */
	public static byte[] concat(byte[] data, byte[] passedData)
	{
		// Always returns a new array; neither input is changed.
		byte[] tempData = new byte[data.length + passedData.length];
		System.arraycopy(data,0,tempData,0,data.length);
		System.arraycopy(passedData,0,tempData,data.length,passedData.length);

		return tempData;
	}

	/**
	 * Replaces all occurrences of '<code>\<i>delim</i><i>i</i></code>' with
	 * the corresponding occurrence delim '<i>i</i>' (where <code>1 <= <i>i</i> <= numParams</code>)
	 * of the <code>params</code> array.
	 *
	 * If there are more delim's than their corresponding occurrences in the incoming
	 * <code>msg</code> String, then the last <code>msg</code> String occurrence
	 * will replace <code>\<i>delim</i></code>
	 * (where <code><i>delim</i> == numParams </code>)
	 * <i>and</i> any subsequent '<code>\<i>delim</i><i>i</i></code>' occurrences - whose
	 * <code><i>i</i> > numParams</code>).
	 *
	 * Please note that if your parameter string
	 * array contains more delim instances than there are instances in
	 * the message, the last parameter in the array will override
	 * superfluous delim instances in the message! The first parameter,
	 * first delim instance correspond, the seconds, second etc.
	 * @param params the string array containing parameters to be inserted into
	 * the message
	 * @param msg the string containing '\n' instances to be replaced by corresponding
	 * <code>params</code> instances
	 * @param delim the delimiter Pattern used between delim instances. E.g. if
	 *  <code>delim == "\"</code> then the first occurrence would be "\1" and second would be "\2" etc.
	 * @return The <code>msg</code> String, new and improved.
	 */
	public String replaceAll(ArrayList params, String msg, String delim)
	{
		// Nothing to replace. Bailing out early
		if (null == params || params.isEmpty()) return msg;

		int numParams = params.size();
		// Counts only the consecutive placeholders from delim+"1"; if "\2" is missing, "\3" is
		// never counted.
		int availableDelims = getAvailableDelims(msg, delim);

		// No delim's = no replacements. Bailing out early
		if (availableDelims == 0)
			return msg;

		// Less parameters than delim's
		if (numParams <= availableDelims)
			for (int i=0; i<numParams; i++)
			{
				int replacementNumber = i + 1;
				String toReplace = delim+replacementNumber;
				msg = singleReplace(msg, toReplace,(String)params.get(i));
			}

		if(numParams > availableDelims)
		{
			//We have more params than placeholders...
			//   if c.f. last presented placeholder number <= # params :
			//       Put all these params to rightmost placeholder; separate w/ '&'
			//       (that can be exchanged for every placeholder)
			StringBuffer buf = new StringBuffer(80);
			// The params from index availableDelims-1 onward are joined with '&' into the last
			// placeholder.
			for (int i=0; i<numParams;i++)
			{
				if (i+1 < availableDelims)
				{
					int replacementNumber = i + 1;
					String toReplace = delim+replacementNumber;
					msg = singleReplace(msg, toReplace,(String)params.get(i));
				}
				else
				{
					// The first param in the joined group gets no leading '&'.
					if (i >= availableDelims)
						buf.append("&");
					buf.append(params.get(i));
				}
			}//for
			// Searched with indexOf, so "\1" also matches the start of "\10"; the lower-numbered
			// placeholder is replaced first.
			msg = singleReplace(msg, delim+availableDelims, buf.toString());
		}//if

		return msg;
	}//replaceAll

	/**
	 * Replaces all occurrences of '<code>\<i>delim</i><i>i</i></code>' with
	 * the corresponding occurrence delim '<i>i</i>' (where <code>1 <= <i>i</i> <= numParams</code>)
	 * of the <code>params</code> array.
	 *
	 * If there are more delim's than their corresponding occurrences in the incoming
	 * <code>msg</code> String, then the last <code>msg</code> String occurrence
	 * will replace <code>\<i>delim</i></code>
	 * (where <code><i>delim</i> == numParams </code>)
	 * and any subsequent '<code>\<i>delim</i><i>i</i></code>' occurrences - whose
	 * <code><i>i</i> > numParams</code>).
	 *
	 * Please note that if your parameter string
	 * array contains more delim instances than there are instances in
	 * the message, the last parameter in the array will override
	 * superfluous delim instances in the message! The first parameter,
	 * first delim instance correspond, the seconds, second etc.
	 * @param params the string array containing parameters to be inserted into
	 * the message
	 * @param msg the string containing '\n' instances to be replaced by corresponding
	 * <code>params</code> instances
	 * @param delim the delimiter Pattern used between delim instances. E.g. if
	 *  <code>delim == "\"</code> then the first occurrence would be "\1" and second would be "\2" etc.
	 * @return The <code>msg</code> String, new and improved.
	 */
	public String replaceAll(String[] params, String msg, String delim)
	{
		// Nothing to replace. Bailing out early
		if (null == params || params.length == 0) return msg;

		int numParams = params.length;
		int availableDelims = getAvailableDelims(msg, delim);

		// No delim's = no replacements. Bailing out early
		if (availableDelims == 0)
			return msg;

		// Less parameters than delim's
		if (numParams <= availableDelims)
			for (int i=0; i<numParams; i++)
			{
				int replacementNumber = i + 1;
				String toReplace = delim+replacementNumber;
				msg = singleReplace(msg, toReplace,params[i]);
			}

		if(numParams > availableDelims)
		{
			//We have more params than placeholders...
			//   if c.f. last presented placeholder number <= # params :
			//       Put all these params to rightmost placeholder; separate w/ '&'
			//       (that can be exchanged for every placeholder)
			StringBuffer buf = new StringBuffer(80);
			// Params before the last placeholder are replaced one by one; the rest go into the
			// joined group.
			for (int i=0; i<numParams;i++)
			{
				if (i+1 < availableDelims)
				{
					int replacementNumber = i + 1;
					String toReplace = delim+replacementNumber;
					msg = singleReplace(msg, toReplace, params[i]);
				}
				else
				{
					if (i >= availableDelims)
						buf.append("&");
					buf.append(params[i]);
				}
			}//for
			msg = singleReplace(msg, delim+availableDelims, buf.toString());
		}//if

		return msg;
	}//replaceAll


	/**
	 * Replaces only the first occurrence. If toReplace is missing, indexOf returns -1 and
	 * substring throws; callers only pass placeholders that have already been counted.
	 */
	private String singleReplace(String msg, String toReplace, String replacement)
	{
		if (null == msg) return null;
		StringBuffer buf = new StringBuffer(80);
		buf.append(msg.substring(0,msg.indexOf(toReplace)))
		   .append(replacement)
		   .append(msg.substring(msg.indexOf(toReplace)+toReplace.length(), msg.length()));
		return buf.toString();
	}

	/**
	 * Get number of occurrences of character Pattern 'delim' in the input string.
	 *
	 * @param msg String to search the delim Pattern occurrences of
	 * @param delim character Pattern to look for
	 * @return integer containing the number of times that <code>delim</code>
	 *  occurrs in <code>msg</code>. If <code>delim == "\"</code> and the
	 *	<code>msg == "\1 and \2"</code> then the number of available delims would
	 *	be 2.
	 */
	private int getAvailableDelims(String msg, String delim)
	{
		int resultCounter = 0;
		// Stops at the first missing number, so the result is the length of the run 1..n.
		for (int counter=1; msg.indexOf(delim+counter)> -1;counter++)
			resultCounter++;
		return resultCounter;
	}

	/**
	* Removes any quotes found in <code>input</code> String.<br>
	* Quote characters that will be handled: single quote and double quote.
	* <br>
	* Will <i>not</i> escape existing quote characters, they'll just be removed!
	* @param input the String to perform quote trimming on
	* @return A String value equal to the originally passed <code>input</code>,
	* but with any quote characters trimmed. Will handle <i>null</i> values
	* for <code>input</code> String.
	*/
	public static String removeQuotes(String input)
	{
		// Removes each quote kind in turn, one character per pass. Null input skips the loops and
		// is returned as is.
		char QUOTES[] = {'\'','"'};

		for (int i=0; i<QUOTES.length; i++)
		{
			// Remove all quotation in input, if any
			for (int index = (input==null) ? -1 : input.indexOf(QUOTES[i]);
				 index != -1;
				 index = input.indexOf(QUOTES[i]))
			{
				input = input.substring(0,index)+input.substring(index+1);
			}// for all occurrences of QUOTE[i] in input string
		}//for
		return input;
	}//removeQuotes

}
