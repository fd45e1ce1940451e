package com.sylador.extensions.authorization;

/**
 * An interface with information about an entitlement request to publish.
 */
public interface SylaDorPublishRequest {

	/**
	 * Returns client credentials that must be used by the callback to determine if it is authorized to
	 * publish a message to a subject.
	 *
	 * @return ClientCredentials - the client credentials
	 */
	SylaDorEntitlementListener.ClientCredentials getClientCredentials();


	/**
	 * Returns the subject of the publish request for which the server requests the entitlement to check if
	 * the client associated with getClientCredentials is allowed to publish.
	 *
	 * @return String - the subject to check for publish
	 */
	String getSubject();


	/**
	 * Set the allowance to publish for the subject returned by getSubject method.
	 *
	 * @param allowed - true means the client associated with getClientCredentials is allowed to publish to the subject returned by getSubject method, false otherwise.
	 */
	void setAllowed(boolean allowed);


	/**
	 * Sends the response to the server with authorization results collected using setAllowed method.
	 */
	void sendResponse();
}
