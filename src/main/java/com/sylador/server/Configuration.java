/*
 * Loads a settings file once, in the constructor, into a map of trimmed key and value strings, and
 * serves typed reads from that map. Every getter goes through getString, so an absent key throws
 * IllegalArgumentException rather than giving a default. The typed forms then parse the text.
 * getSslCipherSuites chains two such reads into a loaded key store and a TLS context.
 */
package com.sylador.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The settings, read from a file of "Key = value" lines; "#" starts a comment and lists are
 * comma-separated.
 */
public class Configuration {

    /**
     * A key that appears on several lines keeps its last value, because put replaces the earlier
     * one.
     */
    private final Map<String, String> values = new HashMap<>();

    public Configuration(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String text = line.trim();
            int equals = text.indexOf('=');
            // A "#" counts as a comment only at the start of a trimmed line; a "#" later on the
            // line stays part of the value.
            if (text.isEmpty() || text.startsWith("#") || equals < 0) {
                continue;
            }
            // The split is at the first "=", so "Listen = a=b" gives key "Listen" and value "a=b".
            values.put(text.substring(0, equals).trim(), text.substring(equals + 1).trim());
        }
    }

    public String getString(String key) {
        String value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing setting " + key);
        }
        return value;
    }

    public int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    public long getLong(String key) {
        return Long.parseLong(getString(key));
    }

    /**
     * Any text other than "true", in any case, gives false instead of throwing, so a misspelt
     * value reads as false.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        // Blank items are dropped, so "HTTP, ,Prometheus" gives [HTTP, Prometheus] and an empty
        // value gives an empty list.
        for (String item : getString(key).split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public File getFile(String key) {
        String value = getString(key);
        // An empty value gives null rather than a File for the empty path.
        return value.isEmpty() ? null : new File(value);
    }

    public ListenAddress getListenAddress(String key) {
        return new ListenAddress(getString(key));
    }

    /**
     * The TLS context built from the KeyStore and KeyStorePassword settings.
     */
    public SSLContext getSslCipherSuites() throws Exception {
        // The same password opens the key store and unlocks its key entries.
        char[] password = getString("KeyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(getFile("KeyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null trust managers and a null random source makes the JDK use its defaults for
        // both.
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        return context;
    }
}
