package com.sylador.extensions.authorization;

import java.util.Map;

/**
 * Credentials information associated to a client.
 */
public interface SylaDorEntitlementListener$ClientCredentials {

	/**
	 * Returns the client token received from client.
	 *
	 * @return String the client token
	 */
	String getToken();


	/**
	 * Returns the client IP address.
	 *
	 * @return String the client IP address
	 */
	String getClientAddress();


	/**
	 * Returns an additional information map which can provide extra information.
	 *
	 * @return The map containing additional information.
	 */
	Map<String, Object> getAdditionalInfo();
}
