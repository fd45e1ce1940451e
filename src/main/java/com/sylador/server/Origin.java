package com.sylador.server;

/**
 * Where the server's messages come from.
 */
public enum Origin {
    KAFKA
}
