/*
 * Standard MBean interface for RuntimeInformation: each getter becomes a read-only attribute for
 * uptime, version, memory or a configuration setting, with password attributes masked by the
 * implementation.
 */
package com.sylador.server.monitoring;

public interface RuntimeInformationMBean {
    String getUptime();
    String getVersion();
    String getMemory();

    String getLicenseKey();
    String getListen();
    String getListenEncrypted();
    String getKeyStore();
    String getKeyStorePassword();
    String getLogFolder();
    String getLogLevel();
    String getLogRotateLimit();
    String getMonitoring();
    String getMonitoringUsername();
    String getMonitoringPassword();
    String getMonitorJMXListen();
    boolean getMonitorJMXEncryption();
    boolean getMonitorJMXAuthentication();
    boolean getMonitorHTTPEncryption();
    boolean getMonitorHTTPAuthentication();
    int getWorkgroups();
    int getIoThreads();
    String getExtraJvmArguments();
}
