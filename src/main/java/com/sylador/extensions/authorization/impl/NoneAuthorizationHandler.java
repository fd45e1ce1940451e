/*
 * Allows everything: publish requests are explicitly marked allowed, and other request types get
 * no decision recorded here.
 */
package com.sylador.extensions.authorization.impl;

import com.sylador.server.ServerAuthorizationRequest;

public class NoneAuthorizationHandler implements AuthorizationHandler {
	@Override
	public AuthorizationHandler.AuthorizationType offer(AuthorizationRequest entitlementRequest) {
		if (entitlementRequest.getAuthorizationType() == AuthorizationRequest.AuthorizationType.PUBLISH) {
			ServerAuthorizationRequest r = (ServerAuthorizationRequest) entitlementRequest;
			// The request must be a ServerAuthorizationRequest for this cast. The decision is set
			// synchronously, before offer returns.
			r.getPublishAuthorization().setAllowed(true);
		}

		return AuthorizationHandler.AuthorizationType.NONE;
	}

	@Override
	public void init() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public AuthorizationHandler.AuthorizationType getAuthorizationType() {
		return AuthorizationHandler.AuthorizationType.NONE;
	}
}
