/*
 * Finds the first SylaDorExtensionsEntryPoint provider visible through the thread context class
 * loader and keeps it. available starts true and becomes false only after load finds no provider,
 * so isAvailable means little before load runs. All three methods synchronize on the instance so
 * the loaded result is visible across threads.
 */
package com.sylador.extensions.entry.impl;

import com.sylador.extensions.entry.SylaDorExtensionsEntryPoint;
import com.sylador.server.logger.Logger;

import java.util.ServiceLoader;

public class LoadEntryPoint {

    private SylaDorExtensionsEntryPoint extensionsEntryPoint;
    private boolean available = true;

    public synchronized void load(){
        ServiceLoader<SylaDorExtensionsEntryPoint> extensionLoader = ServiceLoader.load(SylaDorExtensionsEntryPoint.class);
        if (extensionLoader.iterator().hasNext()) {
            extensionsEntryPoint = extensionLoader.iterator().next();
            Logger.getLogger(LoadEntryPoint.class).info("extensions entry point loaded from all-extensions.jar.");
        }

        if(extensionsEntryPoint == null) {
            available = false;
        }
    }

    public synchronized SylaDorExtensionsEntryPoint getExtension(){
        return extensionsEntryPoint;
    }

    public synchronized boolean isAvailable(){
        return available;
    }
}
