package nl.zenvaro.SiamClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import nl.zenvaro.SiamClient.Utils.QueryString;
import nl.zenvaro.util.Log4jUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Class to manage authentication against a Siam server.
 * <p>
 * Usage: <br>
 * 	-	Fill in the context, creating a new one and storing it in the session (read about SiamContext for more info)<br>
 * 	-	Call the {@link #announce(SiamContext)} method for an authentication challenge
 * 	-	Call the {@link #verify(SiamContext)} method for checking the credentials and getting the user ID
 * 	-	Call the {@link #attributes(SiamContext)} method for getting the roles
 * 	-	Call the {@link #logout(SiamContext)} method to logout the user
 * </p>
 */
public class SiamClient
{
  public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Method to register your application and request an RID, a credentials token (crypted) and a redirection url.<br>
   * First step in a series: announce, verify, attributes, logout
   * @param pContext context info, stored in the session
   * @return redirUrl The redirection url. The user should be redirected to this url.
   * @throws a SiamClientException if something goes wrong
   */
  public static String announce(SiamContext pContext)
  {
	  String lRedirUrl = null;
	  String param = null;
	  // construct the query string
	  try
	  {
	    // Only app_url is encoded, because a raw URL carries characters such as & and ? that would
	    // split this query. The other values are appended exactly as stored.
	    param = new StringBuilder()
	                    .append("shared_secret=")   .append(pContext.getSiamSharedSecret())
	                    .append("&a-select-server=").append(pContext.getASelectServer())
	                    .append("&request=")        .append("authenticate")
	                    .append("&app_url=")        .append(URLEncoder.encode(pContext.getAppUrl(), "UTF-8"))
	                    .append("&app_id=")         .append(pContext.getAppId())
	                    .toString(); 
	  	// Create the URI
		URI url = URIUtils.createURI(pContext.getSiamServerProtocol(), pContext.getSiamServerHost(), pContext.getSiamServerPort(), pContext.getSiamServerPath(), param, null);
	    // Execute the GET request
	    HttpClient lClient = new DefaultHttpClient();
	    HttpGet lGet = new HttpGet(url);
	    HttpResponse lResponse = lClient.execute(lGet);
	    String lRespParams = EntityUtils.toString(lResponse.getEntity());
	    lClient.getConnectionManager().shutdown();
	    // Process response (with QueryString)
	    QueryString lResult = new QueryString(lRespParams);
  		// The HTTP status is not inspected. Success is decided only by result_code in the response
  		// body.
  		String lResultCode = lResult.getParameter("result_code");
  		// Any code other than "0000", including null, counts as failure. The comparison ignores
  		// case.
  		if (!"0000".equalsIgnoreCase(lResultCode))
  		{
  			log4j.error("SIAM Request authenticate returned error: " + lResultCode);
  			throw new SiamClientException("SIAM Request authenticate returned error: " + lResultCode);
  		}
  		// append the appropriate parameters to the return-url
  		pContext.setRID(lResult.getParameter("rid"));
  		// rid, as_url and a-select-server are stored before the redirect is built. verify sends
  		// this rid and server value, so announce must run first.
  		pContext.setAsUrl(lResult.getParameter("as_url"));
  		// This replaces the configured server name with the one the server returned, and every
  		// later request sends that value.
  		pContext.setASelectServer(lResult.getParameter("a-select-server"));
  		lRedirUrl = new StringBuilder(String.valueOf(pContext.getAsUrl()))
  		                .append("&a-select-server=").append(pContext.getASelectServer())
  		                .append("&rid=").append(pContext.getRID())
  		                .toString();
  	} 
	  catch (UnsupportedEncodingException e)
	  {
	    // Every checked failure is rethrown as the unchecked SiamClientException with the original
	    // as its cause, so callers need no throws clause.
	    throw new SiamClientException(e);
	  }
	  catch (ClientProtocolException e)
	  {
	    // This must stay ahead of the IOException catch. It is an IOException subclass, and
	    // catching it after its superclass would not compile.
	    throw new SiamClientException(e);
	  }
	  catch (IOException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (URISyntaxException e)
	  {
	    throw new SiamClientException(e);
	  }
  	// Return the redirect-url
  	return lRedirUrl;
  }

  /**
   * Method to lookup the specified credentials with the Siam server.<br>
   * Second step in a series: announce, verify, attributes, logout
   * @param pContext context info, stored in the session
   * @return uid User Id
   * @throws a SiamClientException if something goes wrong
   */
  public static String verify(SiamContext pContext)
  {
  	String lUserName = null;
  	String param = null;
	  try
	  {
	    // Nothing in this class sets the credentials. The caller must store them in the context
	    // before calling verify.
	    param = new StringBuilder()
	                    .append("request=")           .append("verify_credentials")
	                    .append("&shared_secret=")    .append(pContext.getSiamSharedSecret())
	                    .append("&a-select-server=")  .append(pContext.getASelectServer())
	                    .append("&rid=")              .append(pContext.getRID())
	                    .append("&aselect_credentials=").append(URLEncoder.encode(String.valueOf(pContext.getCredentials()), "UTF-8"))
	                    .toString(); 
  	// Create the URI
		URI url = URIUtils.createURI(pContext.getSiamServerProtocol(), pContext.getSiamServerHost(), pContext.getSiamServerPort(), pContext.getSiamServerPath(), param, null);
	    // Execute the GET request
	    HttpClient lClient = new DefaultHttpClient();
	    HttpGet lGet = new HttpGet(url);
	    HttpResponse lResponse = lClient.execute(lGet);
	    String lRespParams = EntityUtils.toString(lResponse.getEntity());
	    lClient.getConnectionManager().shutdown();
	    // Process response (with QueryString)
	    QueryString lResult = new QueryString(lRespParams);
	    // The guard means the map text is only built when debug output is on. The log then holds
	    // every response parameter.
	    if (log4j.isDebugEnabled())
	    {
	      log4j.debug("verify results: " + lResult.getParameterMap());
	    }
		String lResultCode = lResult.getParameter("result_code");
		if (!"0000".equalsIgnoreCase(lResultCode))
		{
			log4j.error("SIAM Request verify_credentials returned error: " + lResultCode);
			throw new SiamClientException("SIAM Request verify_credentials returned error: " + lResultCode);
		}
		// uid is the username
		pContext.setOrganization(lResult.getParameter("organization"));
		pContext.setAppLevel(lResult.getParameter("app_level"));
		pContext.setAuthSpLevel(lResult.getParameter("authsp_level"));
		pContext.setAuth(lResult.getParameter("authsp"));
		pContext.setUserId(lResult.getParameter("uid"));
		pContext.setExpirationTime(lResult.getParameter("tgt_exp_time"));
		// Attributes are kept as the raw string from the response, not parsed.
		pContext.setAttributes(lResult.getParameter("attributes"));
		// The returned name is whatever uid the server sent, read back from the context.
		lUserName = pContext.getUserId();

  	} 
	  catch (UnsupportedEncodingException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (ClientProtocolException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (IOException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (URISyntaxException e)
	  {
	    throw new SiamClientException(e);
	  }
	  if (log4j.isDebugEnabled())
	  {
	    log4j.debug("verify returns username: " + lUserName);
	  }
	  return lUserName;
  }

  /**
   * Method to get the attributes, containing roles and settings for a specific application id
   * Third step in a series: announce, verify, attributes, logout
   * @param pContext context info, stored in the session
   * @throws a SiamClientException if something goes wrong
   */
  public static String attributes(SiamContext pContext)
  {
  	String lUserName = null;
  	String param = null;
	  try
	  {
	    // This request uses the organization and uid stored by verify, so verify must run first.
	    // It sends neither shared_secret nor a-select-server.
	    param = new StringBuilder()
          .append("request=")           .append("attributes")
          .append("&organization=")     .append(pContext.getOrganization())
          .append("&uid=")              .append(pContext.getUserId())
          .append("&rid=")              .append(pContext.getRID())
          .append("&ticket=")           .append(URLEncoder.encode(String.valueOf(pContext.getCredentials()), "UTF-8"))
          .toString(); 
  	// Create the URI
		URI url = URIUtils.createURI(pContext.getSiamServerProtocol(), pContext.getSiamServerHost(), pContext.getSiamServerPort(), pContext.getSiamServerPath(), param, null);
	    // Execute the GET request
	    HttpClient lClient = new DefaultHttpClient();
	    HttpGet lGet = new HttpGet(url);
	    HttpResponse lResponse = lClient.execute(lGet);
	    String lRespParams = EntityUtils.toString(lResponse.getEntity());
	    lClient.getConnectionManager().shutdown();
	    // Process response (with QueryString)
	    QueryString lResult = new QueryString(lRespParams);
		String lResultCode = lResult.getParameter("result_code");
		if (!"0000".equalsIgnoreCase(lResultCode))
		{
			log4j.error("SIAM Request attributes returned error: " + lResultCode);
			throw new SiamClientException("SIAM Request attributes returned error: " + lResultCode);
		}
		// uid is the username
		pContext.setAppLevel(lResult.getParameter("app_level"));
		pContext.setAuthSpLevel(lResult.getParameter("authsp_level"));
		pContext.setAuth(lResult.getParameter("authsp"));
		pContext.setUserId(lResult.getParameter("uid"));
		// The expiration now holds ticket_exp_time, replacing the tgt_exp_time that verify stored.
		pContext.setExpirationTime(lResult.getParameter("ticket_exp_time"));
		pContext.setAttributes(lResult.getParameter("attributes"));
		lUserName = pContext.getUserId();

  	} 
	  catch (UnsupportedEncodingException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (ClientProtocolException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (IOException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (URISyntaxException e)
	  {
	    throw new SiamClientException(e);
	  }
    // This is the uid from the attributes response, which may differ from the one verify returned.
    return lUserName;
  }

  /**
   * Method to log an user out, so they can no longer use the attributes for that user.
   * Fourth step in a series: announce, verify, attributes, logout
   * @param pContext context info, stored in the session
   * @throws a SiamClientException if something goes wrong
   */
  public static void logout(SiamContext pContext)
  {
  	// Nothing in the context is cleared, so credentials, rid and attributes stay set after logout.
  	String param = null;
	  try
	  {
	    // The same credentials are sent here under the name tgt_blob.
	    param = new StringBuilder()
          .append("request=")           .append("kill_tgt")
          .append("&tgt_blob=")         .append(URLEncoder.encode(String.valueOf(pContext.getCredentials()), "UTF-8"))
          .append("&a-select-server=")  .append(pContext.getASelectServer())
          .toString(); 
  	// Create the URI
		URI url = URIUtils.createURI(pContext.getSiamServerProtocol(), pContext.getSiamServerHost(), pContext.getSiamServerPort(), pContext.getSiamServerPath(), param, null);
	    // Execute the GET request
	    HttpClient lClient = new DefaultHttpClient();
	    HttpGet lGet = new HttpGet(url);
	    HttpResponse lResponse = lClient.execute(lGet);
	    String lRespParams = EntityUtils.toString(lResponse.getEntity());
	    lClient.getConnectionManager().shutdown();
	    // Process response (with QueryString)
	    QueryString lResult = new QueryString(lRespParams);
		String lResultCode = lResult.getParameter("result_code");
		if (!"0000".equalsIgnoreCase(lResultCode))
		{
			log4j.error("SIAM Request kill_tgt returned error: " + lResultCode);
			throw new SiamClientException("SIAM Request kill_tgt returned error: " + lResultCode);
		}
		// The user is now logged out
  	} 
	  catch (UnsupportedEncodingException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (ClientProtocolException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (IOException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (URISyntaxException e)
	  {
	    throw new SiamClientException(e);
	  }
  }

  /**
   * This method should be called by the application to indicate that the user is 
   * still active within the application and the RID session should not be timed out yet.  
   * @param pContext context info, stored in the session
   * @throws a SiamClientException if something goes wrong
   */
  public static void resetTimeout(SiamContext pContext)
  {
  	String param = null;
	  try
	  {
	    // The credentials are sent here as crypted_credentials. Only the result code is checked,
	    // and no context field changes.
	    param = new StringBuilder()
          .append("request=")           .append("upgrade_tgt")
          .append("&crypted_credentials=").append(URLEncoder.encode(String.valueOf(pContext.getCredentials()), "UTF-8"))
          .append("&a-select-server=")  .append(pContext.getASelectServer())
          .append("&shared_secret=")    .append(pContext.getSiamSharedSecret())
          .toString(); 
  	// Create the URI
		URI url = URIUtils.createURI(pContext.getSiamServerProtocol(), pContext.getSiamServerHost(), pContext.getSiamServerPort(), pContext.getSiamServerPath(), param, null);
	    // Execute the GET request
	    HttpClient lClient = new DefaultHttpClient();
	    HttpGet lGet = new HttpGet(url);
	    HttpResponse lResponse = lClient.execute(lGet);
	    String lRespParams = EntityUtils.toString(lResponse.getEntity());
	    lClient.getConnectionManager().shutdown();
	    // Process response (with QueryString)
	    QueryString lResult = new QueryString(lRespParams);
		String lResultCode = lResult.getParameter("result_code");
		if (!"0000".equalsIgnoreCase(lResultCode))
		{
			log4j.error("SIAM Request upgrade_tgt returned error: " + lResultCode);
			throw new SiamClientException("SIAM Request upgrade_tgt returned error: " + lResultCode);
		}
		// The timeout is now reset
  	} 
	  catch (UnsupportedEncodingException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (ClientProtocolException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (IOException e)
	  {
	    throw new SiamClientException(e);
	  }
	  catch (URISyntaxException e)
	  {
	    throw new SiamClientException(e);
	  }
  }

}
