package nl.zenvaro.securityfilter.SSO;

/**
 * State of a single sign-on client, kept in the user's session.
 */
public interface SSOContext
{
	/**
	 * @return whether the user should be sent to authenticate
	 */
	boolean getShouldAuthenticate();
}
