/*
 * The library's start: runs the whole series of SiamClient calls for one user against a Siam
 * server, such as the stand-in in stubs/siam. After the build (see README.md):
 *   java -cp "target/classes:target/dependency/*" example/SiamClientExample.java URL SHARED_SECRET UID
 */
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import nl.zenvaro.SiamClient.SiamClient;
import nl.zenvaro.SiamClient.SiamClientException;
import nl.zenvaro.SiamClient.SiamContext;
import nl.zenvaro.SiamClient.Utils.QueryString;

public class SiamClientExample
{
	public static void main(String[] args) throws Exception
	{
		// The context is configured once and kept in the user's session.
		URL lServer = new URL(args[0]);
		SiamContext lContext = new SiamContext();
		lContext.setServerProtocol(lServer.getProtocol());
		lContext.setServerHost(lServer.getHost());
		lContext.setServerPort(lServer.getPort() < 0 ? lServer.getDefaultPort() : lServer.getPort());
		lContext.setServerPath(lServer.getPath());
		lContext.setSharedSecret(args[1]);
		lContext.setAppUrl("http://localhost/example-app");
		lContext.setAppId("example-app");
		lContext.setASelectServer("siam");

		String lRedirUrl = SiamClient.announce(lContext);
		System.out.println("announce: send the user to " + lRedirUrl);

		// The browser's part: the user logs in there and is sent back to the application, which takes
		// the credentials from that request and stores them in the context.
		HttpURLConnection lBrowser = (HttpURLConnection) new URL(lRedirUrl + "&uid=" + URLEncoder.encode(args[2], "UTF-8")).openConnection();
		lBrowser.setInstanceFollowRedirects(false);
		String lBack = lBrowser.getHeaderField("Location");
		System.out.println("login: the user comes back at " + lBack);
		lContext.setCredentials(new QueryString(lBack.substring(lBack.indexOf('?') + 1)).getParameter("aselect_credentials"));

		System.out.println("verify: uid " + SiamClient.verify(lContext) + ", organization " + lContext.getOrganization()
		        + ", app level " + lContext.getAppLevel() + ", authsp " + lContext.getAuth() + " level " + lContext.getAuthSpLevel()
		        + ", expires " + lContext.getExpirationTime() + ", attributes " + lContext.getAttributes());
		System.out.println("attributes: uid " + SiamClient.attributes(lContext) + ", attributes " + lContext.getAttributes()
		        + ", expires " + lContext.getExpirationTime());
		SiamClient.resetTimeout(lContext);
		System.out.println("resetTimeout: session kept alive");
		SiamClient.logout(lContext);
		System.out.println("logout: session ended");
		try
		{
			SiamClient.resetTimeout(lContext);
		}
		catch (SiamClientException e)
		{
			System.out.println("resetTimeout after logout: " + e.getMessage());
		}
	}
}
