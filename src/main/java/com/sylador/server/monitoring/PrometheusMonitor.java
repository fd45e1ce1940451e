/*
 * Answers Prometheus statistics queries. getMonitorValues parses the request's query string and
 * checks username and password when authentication is enabled in configuration. It then asks the
 * statistics monitor for output covering the milliseconds since the previous query. Problems come
 * back as plain-text strings rather than exceptions. start and stop only toggle a flag that
 * callers read through isRunning.
 */
package com.sylador.server.monitoring;

import com.sylador.server.Configuration;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PrometheusMonitor {

    private final boolean authenticationEnabled;
    private final StatisticsMonitor statisticsMonitor;
    private final String username;
    private final String password;

    private boolean running = false;

    /**
     * Shared between calls to measure the interval. It is set at construction, so the first query
     * measures from construction time.
     */
    private long lastQueryTime;


    public PrometheusMonitor(Configuration configuration, StatisticsMonitor statisticsMonitor){
        this.statisticsMonitor = statisticsMonitor;
        lastQueryTime = System.currentTimeMillis();
        this.authenticationEnabled = configuration.getBoolean("MonitorPrometheus.Authentication");
        this.username = configuration.getString("MonitorUsername");
        this.password = configuration.getString("MonitorPassword");
    }

    public void start() {
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Splits the query on '&' and each pair on '='. A pair is kept only if it splits into exactly
     * two parts, so "a=b=c", "flag" and "a=" (the trailing empty part is dropped by split) are all
     * skipped. When a key repeats, the later value overwrites the earlier one.
     */
    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new HashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (2 == (pair.split("=")).length) {
                query_pairs.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.split("=")[1], "UTF-8"));
            }
        }
        return query_pairs;
    }

    public String getMonitorValues(String query) {
        Map<String, String> parameters;
        try {
            parameters = parseQuery(query);
        } catch (UnsupportedEncodingException e) {
            String errorMessage = e.getMessage();
            return "Invalid monitoring URL" + (null != errorMessage ? "," + errorMessage : "");
        }

        // The username is checked before the password, so a request wrong in both gets only the
        // username message.
        if (this.authenticationEnabled) {
            String username = parameters.get("username");
            if (null == username) {
                return "'username' not provided";
            }

            String password = parameters.get("password");
            if (null == password) {
                return "'password' not provided";
            }

            if (0 != username.compareTo(this.username)) {
                return "The value provided for 'username' does not match the value of the 'MonitorUsername' " +
                        "parameter";
            }

            if (0 != password.compareTo(this.password)) {
                return "The value provided for 'password' does not match the value of the 'MonitorPassword' " +
                        "parameter";
            }
        }

        // The timestamp is replaced on every successful query. Queries at 10 000 ms and 25 000 ms
        // pass 15 000 to the statistics monitor for the second one. A request rejected above does
        // not reset the interval.
        long now = System.currentTimeMillis();
        long millisSinceLastQuery = now - lastQueryTime;
        lastQueryTime = now;

        return statisticsMonitor.getPrometheusStatistics(millisSinceLastQuery);
    }

}
