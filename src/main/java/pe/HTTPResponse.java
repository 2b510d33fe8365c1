/*
 * Extracts the payload between <response> tags from a server reply. The string overload returns
 * null unless both tags are present. The reader overload reads the whole stream, then falls back
 * to an <html> block and finally to the raw text, and returns null on an IOException.
 */
package pe;

import java.io.BufferedReader;
import java.io.IOException;

public class HTTPResponse
{
	HTTPResponse() {}

	public static String getResponse(String httpResponse)
	{
		// Only the first occurrence of each tag is used. Example: "x<response> ok </response>"
		// yields "ok".
		int startIndex = httpResponse.indexOf("<response>");
		int endIndex   = httpResponse.indexOf("</response>");

		if (startIndex != -1 && endIndex != -1)
		{
			return httpResponse.substring(startIndex + "<response>".length(), endIndex).trim();
		}
		return null;
	}

	public static String getResponse(BufferedReader inStream)
	{
		StringBuffer retStr = new StringBuffer();
		try
		{
			String newLine;
			while (true)
			{
				newLine = inStream.readLine();
				if (newLine == null)
					break;

				// Lines are rejoined with CRLF between them, with no trailing separator.
				if (retStr.length() > 0)
					retStr.append("\r\n");
				retStr.append(newLine);
			} 
			String s = retStr.toString();
			String response = PEUtil.getMid(s, "<response>", "</response>", false);
			if (response != null)
				return response.trim();
			
			// show html if not response
			response = PEUtil.getMid(s, "<html>", "</html>", true);
			if (response != null)
				return response.trim();
			
			return s;
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
