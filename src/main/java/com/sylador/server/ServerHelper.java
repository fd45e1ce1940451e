package com.sylador.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The rules for subjects, encodings and publication headers, and the loading of addons.
 */
public class ServerHelper {

    private static final Encoding[] ENCODINGS = Encoding.values();

    /**
     * A subject is a path such as /topic/key: it starts with a slash and has no empty segment, no trailing
     * slash and no white space or control character.
     */
    public static boolean isValidSubject(String subject) {
        if (subject == null || subject.length() < 2 || subject.charAt(0) != '/' || subject.endsWith("/") || subject.contains("//")) {
            return false;
        }
        for (int i = 0; i < subject.length(); i++) {
            if (Character.isWhitespace(subject.charAt(i)) || Character.isISOControl(subject.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidEncoding(Integer encoding) {
        return toEncoding(encoding) != null;
    }

    public static Encoding toEncoding(Integer encoding) {
        if (encoding != null) {
            for (Encoding value : ENCODINGS) {
                if (value.getValue() == encoding) {
                    return value;
                }
            }
        }
        return null;
    }

    public static boolean isRetained(Integer retained) {
        return retained != null && retained == 1;
    }

    public static boolean isCompressed(Integer compression) {
        return compression != null && compression == 1;
    }

    public static PublishOptions getPublishOptions(Message message) {
        return new PublishOptions(message.getQos());
    }

    /**
     * Opens a jar under the addons folder; null when it does not exist.
     */
    public static URLClassLoader loadAddon(String path) {
        File jar = new File("addons", path);
        if (!jar.isFile()) {
            return null;
        }
        try {
            return new URLClassLoader(new URL[] {jar.toURI().toURL()}, ServerHelper.class.getClassLoader());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
