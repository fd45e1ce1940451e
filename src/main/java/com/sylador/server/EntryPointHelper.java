package com.sylador.server;

import com.sylador.extensions.authorization.v2.SylaDorAuthorizationListener;
import com.sylador.extensions.entry.impl.LoadEntryPoint;

public class EntryPointHelper {

    /**
     * The authorization listener of the extensions entry point, or null when there is none.
     */
    public static SylaDorAuthorizationListener getAuthorizationListener(LoadEntryPoint loadEntryPoint) {
        return loadEntryPoint.getExtension() != null ? loadEntryPoint.getExtension().getSylaDorAuthorizationListener() : null;
    }
}
