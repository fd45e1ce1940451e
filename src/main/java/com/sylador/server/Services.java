package com.sylador.server;

import com.sylador.extensions.audit.impl.Audit;
import com.sylador.extensions.authorization.impl.AuthorizationHandler;
import com.sylador.server.monitoring.StatisticsMonitor;

/**
 * The services the handler works with, made by the start.
 */
public class Services {

    public AuthorizationHandler authorizationHandler;
    public StatisticsMonitor statisticsMonitor;
    public SubscriptionSink subscriptionSink;
    public Audit audit;
    public PublishQueue publishQueue;
    public SubjectRegistry subjectRegistry;
}
