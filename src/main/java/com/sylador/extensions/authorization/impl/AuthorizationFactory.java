/*
 * Maps a configured entitlement type string to the authorization handler that will serve it. Only
 * the basic strategy uses the allow value, and only the custom strategy uses the entry point, from
 * which its listener is obtained.
 */
package com.sylador.extensions.authorization.impl;

import com.sylador.extensions.entry.impl.LoadEntryPoint;
import com.sylador.server.EntryPointHelper;

public class AuthorizationFactory {

    private static String none = "none";
    private static String basic = "basic";
    private static String custom = "custom";
    private static String jwt = "jwt";
    private static String portal = "portal";

    public static AuthorizationHandler createExtension(String entitlementType, String entitlementAllow, LoadEntryPoint loadEntryPoint) {
        // Lowercasing makes the match case-insensitive, so "JWT" or "Basic" select the same
        // branches as their lowercase forms; a null type fails here with NullPointerException.
        String type = entitlementType.toLowerCase();
        if (type.equals(none)) {
            return new NoneAuthorizationHandler();
        } else if (type.equals(basic)) {
            return new BasicAuthorizationHandler(entitlementAllow);
        } else if (type.equals(custom)) {
            return CustomAuthorizationHandler.newCustomAuthenticateHandler(EntryPointHelper.getAuthorizationListener(loadEntryPoint));
        } else if (type.equals(jwt)) {
            return TokenAuthorizationHandler.newTokenAuthorizationHandler();
        } else if (type.equals(portal)) {
            return HubAuthorizationHandler.newHubAuthorizationHandler();
        } else {
            // The message echoes the type as configured, before lowercasing.
            throw new IllegalArgumentException("Invalid entitlement type=" + entitlementType);
        }
    }
}
