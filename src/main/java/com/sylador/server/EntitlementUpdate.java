package com.sylador.server;

/**
 * A client's request to replace its entitlement token.
 */
public class EntitlementUpdate {

    private final String token;

    public EntitlementUpdate(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "EntitlementUpdate [token=" + token + "]";
    }
}
