/*
 * Result of an access check; getValue returns the constant's name as text.
 */
package com.sylador.server;

public enum AccessDecision {
    ALLOW("ALLOW"),
    DENY("DENY");

    private final String value;

    AccessDecision(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
