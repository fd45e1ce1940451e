/*
 * Reports runtime details and the effective configuration as string, boolean and int attributes
 * for the RuntimeInformationMBean interface. Most getters read Configuration on each call, so they
 * reflect its current values. Null values become empty strings, lists are joined into readable
 * text and sizes get KB or MB hints. Password getters return a fixed mask when a password is set
 * and never the value itself. Uptime is computed from a start time captured once at construction.
 */
package com.sylador.server.monitoring;

import com.sylador.server.Configuration;
import com.sylador.server.ListenAddress;
import com.sylador.server.Version;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RuntimeInformation implements RuntimeInformationMBean {

    private final int startTimeSeconds;
    private final String sinceText;
    private final Configuration config;

    public RuntimeInformation(Configuration config) {

        final long now = System.currentTimeMillis();

        this.config = config;
        // The start time is stored in whole seconds, so uptime has one-second resolution.
        // sinceText is formatted once using the JVM's default time zone.
        this.startTimeSeconds = (int) (now / 1000);
        this.sinceText = " since " + new SimpleDateFormat("HH:mm:ss, dd.MM.yyyy").format(new Date(now));
    }

    /**
     * A total under 60 seconds gives "45 seconds since ...". Otherwise a breakdown is added: 90061
     * gives "90061 seconds (1 day, 1 hour, 1 minute, 1 seconds) since ...". In that example 86400
     * goes to days, 3600 to hours and 60 to minutes, leaving 1. Zero units are left out, and the
     * seconds figure is always printed in plural form.
     */
    public String getUptime() {

        final int diff = (int) (System.currentTimeMillis() / 1000 - startTimeSeconds);
        int seconds = diff;

        String result = diff + " seconds";
        result = result + (seconds >= 60 ? " (" : "");

        //uptime days
        if (seconds >= 24 * 3600) {
            int days = seconds / (24 * 3600);
            result = result + days + " day" + (days > 1 ? "s" : "") + ", ";
            seconds = seconds % (24 * 3600);
        }

        //uptime hours
        if (seconds >= 3600) {
            int hours = seconds / (3600);
            result = result + hours + " hour" + (hours > 1 ? "s" : "") + ", ";
            seconds = seconds % (3600);
        }

        //uptime minutes
        if (seconds >= 60) {
            int minutes = seconds / (60);
            result = result + minutes + " minute" + (minutes > 1 ? "s" : "") + ", ";
            seconds = seconds % 60;
        }

        // close the breakdown opened above
        if (diff >= 60) {
            result = result + seconds + " seconds)";
        }

        return result + sinceText;
    }

    public String getVersion() {
        return "Kafkorama Gateway " + Version.getVersion();
    }

    public String getMemory() {
        // Integer division truncates, so 1535 MiB of maximum heap reports as "1535 MB" and any
        // fraction of a MiB is dropped.
        return (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB";
    }

    public String getLicenseKey() {
        return nullToEmpty(config.getString("LicenseKey"));
    }

    public String getListen() {
        return joinWithAnd(config.getList("Listen"));
    }

    public String getListenEncrypted() {
        return joinWithAnd(config.getList("ListenEncrypted"));
    }

    public String getKeyStore() {
        return fileToString(config.getFile("KeyStore"));
    }

    public String getKeyStorePassword() {
        // Returns eight asterisks whenever a password is configured and an empty string when it is
        // null or empty.
        return nullToEmpty(config.getString("KeyStorePassword")).isEmpty() ? "" : "********";
    }

    public String getLogFolder() {
        return fileToString(config.getFile("LogFolder"));
    }

    public String getLogLevel() {
        return nullToEmpty(config.getString("LogLevel"));
    }

    public String getLogRotateLimit() {
        return formatSize(config.getLong("LogRotateLimit"));
    }

    public String getMonitoring() {
        return joinWithAnd(config.getList("Monitor"));
    }

    public String getMonitoringUsername() {
        return nullToEmpty(config.getString("MonitorUsername"));
    }

    public String getMonitoringPassword() {
        return nullToEmpty(config.getString("MonitorPassword")).isEmpty() ? "" : "********";
    }

    public String getMonitorJMXListen() {
        return objectToString(config.getListenAddress("MonitorJMX.Listen"));
    }

    public boolean getMonitorJMXEncryption() {
        return config.getBoolean("MonitorJMX.Encryption");
    }

    @Override
    public boolean getMonitorJMXAuthentication() {
        return config.getBoolean("MonitorJMX.Authentication");
    }

    @Override
    public boolean getMonitorHTTPEncryption() {
        return config.getBoolean("MonitorHTTP.Encryption");
    }

    @Override
    public boolean getMonitorHTTPAuthentication() {
        return config.getBoolean("MonitorHTTP.Authentication");
    }

    public int getWorkgroups() {
        return config.getInt("Workgroups");
    }

    public int getIoThreads() {
        return config.getInt("IoThreads");
    }

    public String getExtraJvmArguments() {
        return nullToEmpty(config.getString("ExtraJvmArguments"));
    }

    // --- toString

    private String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    private String objectToString(ListenAddress listenAddress) {
        return listenAddress == null ? "" : listenAddress.toString();
    }

    /**
     * Commas separate items and " and " goes before the last one. For [a, b, c], i=0 appends ", "
     * (1 < 3), i=1 appends " and " (2 == 3-1) and i=2 appends nothing, giving "a, b and c". For
     * [a, b] the result is "a and b", and a single item gets no separator.
     */
    private String joinWithAnd(List<?> list) {
        if (list.isEmpty()) {
            return "";
        } else {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                result.append(list.get(i));
                if (i + 1 == list.size() - 1) {
                    result.append(" and ");
                } else if (i + 1 < list.size()) {
                    result.append(", ");
                }
            }
            return result.toString();
        }
    }

    private String fileToString(File file) {
        return file == null ? "" : file.toString();
    }

    /**
     * Both thresholds are strict and the division truncates: 1024 gives "1024 bytes", 1536 gives
     * "1536 bytes (1 KB)", and exactly 1048576 gives "1048576 bytes (1024 KB)" rather than a MB
     * figure.
     */
    private String formatSize(long size) {
        String result = size + " bytes";
        if (size > 1024 * 1024) {
            result += " (" + size / (1024 * 1024) + " MB)";
        } else if (size > 1024) {
            result += " (" + size / 1024 + " KB)";
        }
        return result;
    }

}
