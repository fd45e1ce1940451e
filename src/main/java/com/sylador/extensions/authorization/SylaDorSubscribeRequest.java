package com.sylador.extensions.authorization;

import java.util.List;

/**
 * An interface with information about an entitlement request to subscribe.
 */
public interface SylaDorSubscribeRequest {

	/**
	 * Returns client credentials that must be used by the callback to determine if it is authorized to
	 * subscribe to subjects.
	 *
	 * @return ClientCredentials - the client credentials
	 */
	SylaDorEntitlementListener.ClientCredentials getClientCredentials();


	/**
	 * Returns the list of subjects in the subscribe requests for which the server requests the entitlement
	 * to check if the client associated with getClientCredentials is allowed to subscribe.
	 *
	 * @return List<String> - List of subjects to subscribe
	 */
	List<String> getSubjects();


	/**
	 * Set the allowance to subscribe for a subject.
	 *
	 * @param subject - the subject
	 * @param allowed - true means the client associated with getClientCredentials is allowed to subscribe to the subject, false otherwise.
	 */
	void setAllowed(String subject, boolean allowed);


	/**
	 * Sends the response to the server with authorization results collected using setAllowed method.
	 */
	void sendResponse();
}
