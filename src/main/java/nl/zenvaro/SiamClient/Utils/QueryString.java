package nl.zenvaro.SiamClient.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses a query string of URL-encoded (UTF-8) name=value pairs separated by &amp;.
 */
public class QueryString
{
	private final Map<String, String> iParameters = new LinkedHashMap<String, String>();

	public QueryString(String queryString) throws UnsupportedEncodingException
	{
		for (String lPair : queryString.split("&"))
		{
			if (lPair.length() == 0)
			{
				continue;
			}
			int lEquals = lPair.indexOf('=');
			String lName = lEquals < 0 ? lPair : lPair.substring(0, lEquals);
			String lValue = lEquals < 0 ? "" : lPair.substring(lEquals + 1);
			iParameters.put(URLDecoder.decode(lName, "UTF-8"), URLDecoder.decode(lValue, "UTF-8"));
		}
	}
	/**
	 * @return the value of the named parameter, or null where it is absent
	 */
	public String getParameter(String name)
	{
		return iParameters.get(name);
	}
	public Map<String, String> getParameterMap()
	{
		return iParameters;
	}
}
