/*
 * Holds the configuration, request inputs and server replies that the static SiamClient calls read
 * and update, so one instance must be passed through every step. announce fills the rid, as_url
 * and a-select-server fields. verify fills organization, user id, levels, expiration and
 * attributes, and attributes overwrites most of these again. Nothing in SiamClient sets the
 * credentials, so the caller has to supply them.
 */
package nl.zenvaro.SiamClient;

import java.io.Serializable;

import nl.zenvaro.securityfilter.SSO.SSOContext;

/**
 * Class to store state for the SiamClient. Will be used across the authentication "process".<br>
 * See {@link SiamClient} for more info.
 */
public class SiamContext implements SSOContext, Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
	// CONFIGURATION
	private String iSiamServerProtocol = "https";
	/**
	 * Defaults to https on port 443; both go straight into URIUtils.createURI with the host and
	 * path, which stay null until their setters run.
	 */
	private int iSiamServerPort = 443;
	private String iSiamServerHost = null;
	private String iSiamServerPath = null;
	/**
	 * Sent as shared_secret by announce, verify and resetTimeout.
	 */
	private String iSiamSharedSecret = null;
	// REQUEST
	private String iAppUrl = null;
	private String iAppId = null;
	// RESPONSE
	private String iRID = null;
	/**
	 * Sent by announce and then replaced by the a-select-server value from its reply, which the
	 * later calls send.
	 */
	private String iASelectServer = null;
	/**
	 * Redirect base; announce returns it with &a-select-server= and &rid= appended.
	 */
	private String iAsUrl = null;
	/**
	 * Passed through String.valueOf before URL encoding, so while this is unset the requests carry
	 * the text null.
	 */
	private String iCredentials = null;
	// ATTRIBUTES
	private String iOrganization = null;
	private String iAppLevel = null;
	private String iAuthSpLevel = null;
	private String iAuth = null;
	private String iUserId = null;
	/**
	 * Kept as text: tgt_exp_time after verify, ticket_exp_time after attributes.
	 */
	private String iExpirationTime = null;
	private String iAttributes = null;
	
	public String getSiamServerProtocol()
	{
		return iSiamServerProtocol;
	}
	/**
	 * These configuration setters drop the Siam prefix that the matching getters carry.
	 */
	public void setServerProtocol(String siamServerProtocol)
	{
		this.iSiamServerProtocol = siamServerProtocol;
	}
	public int getSiamServerPort()
	{
		return iSiamServerPort;
	}
	public void setServerPort(int siamServerPort)
	{
		this.iSiamServerPort = siamServerPort;
	}
	public String getSiamServerHost()
	{
		return iSiamServerHost;
	}
	public void setServerHost(String siamServerHost)
	{
		this.iSiamServerHost = siamServerHost;
	}
	public String getSiamServerPath()
	{
		return iSiamServerPath;
	}
	public void setServerPath(String siamServerPath)
	{
		this.iSiamServerPath = siamServerPath;
	}
	public String getSiamSharedSecret()
	{
		return iSiamSharedSecret;
	}
	public void setSharedSecret(String siamSharedSecret)
	{
		this.iSiamSharedSecret = siamSharedSecret;
	}
	public String getAppUrl()
	{
		return iAppUrl;
	}
	public void setAppUrl(String appUrl)
	{
		this.iAppUrl = appUrl;
	}
	public String getAppId()
	{
		return iAppId;
	}
	public void setAppId(String appId)
	{
		this.iAppId = appId;
	}
	public String getRID()
	{
		return iRID;
	}
	public void setRID(String rID)
	{
		this.iRID = rID;
	}
	public String getASelectServer()
	{
		return iASelectServer;
	}
	public void setASelectServer(String aSelectServer)
	{
		this.iASelectServer = aSelectServer;
	}
	public String getAsUrl()
	{
		return iAsUrl;
	}
	public void setAsUrl(String asUrl)
	{
		this.iAsUrl = asUrl;
	}
	public String getCredentials()
	{
		return iCredentials;
	}
	public void setCredentials(String credentials)
	{
		this.iCredentials = credentials;
	}
	public String getOrganization()
	{
		return iOrganization;
	}
	public void setOrganization(String organization)
	{
		this.iOrganization = organization;
	}
	public String getAppLevel()
	{
		return iAppLevel;
	}
	public void setAppLevel(String appLevel)
	{
		this.iAppLevel = appLevel;
	}
	public String getAuthSpLevel()
	{
		return iAuthSpLevel;
	}
	public void setAuthSpLevel(String authSpLevel)
	{
		this.iAuthSpLevel = authSpLevel;
	}
	public String getAuth()
	{
		return iAuth;
	}
	public void setAuth(String auth)
	{
		this.iAuth = auth;
	}
	public String getUserId()
	{
		return iUserId;
	}
	public void setUserId(String userId)
	{
		this.iUserId = userId;
	}
	public String getExpirationTime()
	{
		return iExpirationTime;
	}
	public void setExpirationTime(String expirationTime)
	{
		this.iExpirationTime = expirationTime;
	}
	public String getAttributes()
	{
		return iAttributes;
	}
	public void setAttributes(String attributes)
	{
		this.iAttributes = attributes;
	}
	/**
	 * @return false
	 */
	public boolean getShouldAuthenticate()
	{
		// Constant false, independent of any field set by SiamClient.
		return false;
	}
}
