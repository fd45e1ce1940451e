/*
 * Channel lifecycle; CLOSED is final because Channel.setState ignores any change after it.
 */
package com.sylador.server;

public enum ChannelState {
    CONNECTING,
    CONNECTED,
    CLOSED
}
