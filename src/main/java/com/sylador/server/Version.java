/*
 * Reads the build's version from a classpath properties file on each call.
 */
package com.sylador.server;

import java.io.InputStream;
import java.util.Properties;

public class Version {

    /**
     * The build's version, written into version.properties by the build.
     */
    public static String getVersion() {
        try (InputStream in = Version.class.getResourceAsStream("/version.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        } catch (Exception e) {
            // A missing resource makes load throw, so the result is "unknown"; a file without the
            // key yields null instead.
            return "unknown";
        }
    }
}
