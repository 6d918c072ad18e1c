package nl.zenvaro.SiamClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import nl.zenvaro.SiamClient.Utils.QueryString;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import siam.SiamServer;

/**
 * Runs the SiamClient calls against the Siam server stand-in, started in-process.
 */
public class SiamClientTest
{
	private static final String APP_URL = "http://localhost/app?page=home&tab=1";
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws IOException
	{
		server = SiamServer.start(0, "test-secret");
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	private static SiamContext newContext(int port)
	{
		SiamContext context = new SiamContext();
		context.setServerProtocol("http");
		context.setServerHost("localhost");
		context.setServerPort(port);
		context.setServerPath("/siam");
		context.setSharedSecret("test-secret");
		context.setAppUrl(APP_URL);
		context.setAppId("test-app");
		context.setASelectServer("configured-server");
		return context;
	}

	/**
	 * The browser's part: logs uid in at the redirect URL, stores the credentials it comes back with and returns where it comes back.
	 * The stand-in's credentials hold + / and =, so every job that sends them shows that they reach the server whole.
	 */
	private static String logIn(SiamContext context, String redirUrl, String uid) throws IOException
	{
		HttpURLConnection browser = (HttpURLConnection) new URL(redirUrl + "&uid=" + uid).openConnection();
		browser.setInstanceFollowRedirects(false);
		String back = browser.getHeaderField("Location");
		context.setCredentials(new QueryString(back.substring(back.indexOf('?') + 1)).getParameter("aselect_credentials"));
		return back;
	}

	private static SiamContext loggedIn(String uid) throws IOException
	{
		SiamContext context = newContext(server.getAddress().getPort());
		logIn(context, SiamClient.announce(context), uid);
		return context;
	}

	@Test
	public void announceStoresTheServersAnswerAndBuildsTheRedirect() throws IOException
	{
		SiamContext context = newContext(server.getAddress().getPort());
		String redirUrl = SiamClient.announce(context);
		assertEquals(SiamServer.NAME, context.getASelectServer());
		assertEquals(context.getAsUrl() + "&a-select-server=" + SiamServer.NAME + "&rid=" + context.getRID(), redirUrl);
		// app_url, with its own ? and &, reaches the server whole
		assertTrue(logIn(context, redirUrl, "alice").startsWith(APP_URL + "&aselect_credentials="));
	}

	@Test
	public void verifyReturnsTheUserAndStoresWhatTheServerSays() throws IOException
	{
		SiamContext context = loggedIn("alice");
		assertEquals("alice", SiamClient.verify(context));
		assertEquals(SiamServer.ORGANIZATION, context.getOrganization());
		assertEquals("10", context.getAppLevel());
		assertTrue(context.getAttributes().contains("app_id=test-app"));
		assertTrue(Long.parseLong(context.getExpirationTime()) > System.currentTimeMillis());
	}

	@Test
	public void attributesReturnsTheUser() throws IOException
	{
		SiamContext context = loggedIn("bob");
		SiamClient.verify(context);
		context.setAttributes(null);
		assertEquals("bob", SiamClient.attributes(context));
		assertTrue(context.getAttributes().contains("uid=bob"));
	}

	@Test
	public void resetTimeoutKeepsTheSessionAlive() throws IOException
	{
		SiamContext context = loggedIn("carol");
		SiamClient.resetTimeout(context);
		assertEquals("carol", SiamClient.verify(context));
	}

	@Test
	public void logoutEndsTheSession() throws IOException
	{
		SiamContext context = loggedIn("dave");
		SiamClient.logout(context);
		assertThrows(SiamClientException.class, () -> SiamClient.verify(context));
		assertThrows(SiamClientException.class, () -> SiamClient.logout(context));
	}

	@Test
	public void contextSurvivesTheSessionsSerialization() throws Exception
	{
		SiamContext context = newContext(server.getAddress().getPort());
		String redirUrl = SiamClient.announce(context);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(context);
		SiamContext restored = (SiamContext) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		logIn(restored, redirUrl, "erin");
		assertEquals("erin", SiamClient.verify(restored));
		assertFalse(restored.getShouldAuthenticate());
	}

	@Test
	public void aResultCodeOtherThan0000EndsInAnExceptionNamingIt()
	{
		SiamContext context = newContext(server.getAddress().getPort());
		context.setSharedSecret("wrong-secret");
		SiamClientException e = assertThrows(SiamClientException.class, () -> SiamClient.announce(context));
		assertEquals("SIAM Request authenticate returned error: 0030", e.getMessage());
	}

	@Test
	public void anUnreachableServerEndsInAnExceptionCausedByTheIOError() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		SiamContext context = newContext(socket.getLocalPort());
		SiamClientException e = assertThrows(SiamClientException.class, () -> SiamClient.announce(context));
		assertTrue(e.getCause() instanceof IOException);
	}
}
