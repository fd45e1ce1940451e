/*
 * Decides publish requests by comparing the client token with one configured allow token; every
 * other request type passes through with no decision recorded here. The token is fixed at
 * construction, and init and dispose have no work to do.
 */
package com.sylador.extensions.authorization.impl;

import com.sylador.server.ServerAuthorizationRequest;

public class BasicAuthorizationHandler implements AuthorizationHandler {
	private String entitlementAllowToken = null;

	public BasicAuthorizationHandler(String entitlementAllowToken) {
		this.entitlementAllowToken = entitlementAllowToken;
	}

	@Override
	public AuthorizationHandler.AuthorizationType offer(AuthorizationRequest entitlementRequest) {
		if (entitlementRequest.getAuthorizationType() == AuthorizationRequest.AuthorizationType.PUBLISH) {
			ServerAuthorizationRequest r = (ServerAuthorizationRequest) entitlementRequest;
			// This is an exact, case-sensitive String.equals comparison. The request must also be
			// a ServerAuthorizationRequest, or the cast throws ClassCastException.
			r.getPublishAuthorization().setAllowed(this.entitlementAllowToken.equals(entitlementRequest.getToken()));
		}

		return AuthorizationHandler.AuthorizationType.BASIC;
	}

	@Override
	public void init() {
	}

	@Override
	public void dispose() {

	}

	@Override
	public AuthorizationHandler.AuthorizationType getAuthorizationType() {
		return AuthorizationHandler.AuthorizationType.BASIC;
	}
}
