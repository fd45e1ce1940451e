/*
 * Models a client access event as one class that implements every access-listener event interface,
 * with the type field telling which kind it is. Values are collected in the nested Builder, and
 * build copies them into a new event stamped with the current time. Client address, client type
 * and the credentials token are read from the ClientSession when asked for. BuilderNoOp overrides
 * every setter except token to return itself without storing anything.
 */
package com.sylador.extensions.audit.impl.events;

import com.sylador.extensions.audit.SylaDorAccessListener;
import com.sylador.server.ClientSession;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventImpl implements SylaDorAccessListener.ConnectEvent, SylaDorAccessListener.DisconnectEvent,
        SylaDorAccessListener.SubscribeEvent, SylaDorAccessListener.SubscribeWithHistoryEvent,
        SylaDorAccessListener.SubscribeWithRecoveryEvent, SylaDorAccessListener.UnsubscribeEvent,
        AccessEvent {

    /**
     * Shared by every event. SimpleDateFormat is not thread-safe, so the formatting in the
     * constructor is synchronized on it.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    static {
        sdf.setTimeZone(Calendar.getInstance().getTimeZone());
    }

    /**
     * Shared instance. Because its setters store nothing, events built from it keep the Builder
     * defaults: type CONNECT, no session and an empty subject list.
     */
    public static final Builder BUILDER_NO_OP = new BuilderNoOp();

    private AccessEvent.Type type = AccessEvent.Type.CONNECT;

    private ClientSession session;

    private List<String> subjects = Collections.emptyList();

    private String userAgent;

    private String disconnectStatus;

    private String token;

    private String time;

    public EventImpl(Builder builder) {
        this.type = builder.type;
        this.session = builder.session;
        // The builder's list is shared, not copied. Subjects added to the same builder after build
        // also appear in this event.
        this.subjects = builder.subjects;
        this.userAgent = builder.userAgent;
        this.disconnectStatus = builder.disconnectStatus;
        this.token = builder.token;
        synchronized (sdf) {
            this.time = sdf.format(new Date());
        }
    }


    @Override
    public String getTime() {
        return time;
    }

    @Override
    public String getClientAddress() {
        // Read from the session on each call, with no null check on session or address.
        return session.getRemoteAddress().toString();
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public Map<String, Object> getAdditionalInfo() {
        return Collections.emptyMap();
    }

    @Override
    public String getToken() {
        // A token from the session's credentials takes priority, and the builder's token is used
        // only when the session has no credentials. Example: a credentials token "x" and a builder
        // token "y" give "x".
        if (session.getCredentials() == null) {
            return token;
        }
        return session.getCredentials().getToken();
    }

    @Override
    public List<String> getSubjects() {
        return subjects;
    }

    @Override
    public String getDisconnectReason() {
        return disconnectStatus;
    }

    @Override
    public String toString() {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("[" + time + "] ");
        messageBuilder.append(String.format("[type=%1$s] ", type.toString()));
        messageBuilder.append(String.format("[client_address=%1$s] ", getClientAddress()));

        // Only CONNECT events carry user agent, client type and token. The user_agent tag is
        // skipped when null, but the token tag is written even if it is null.
        if (type == Type.CONNECT) {
            if (userAgent != null) {
                messageBuilder.append(String.format("[user_agent=%1$s] ", getUserAgent()));
            }
            messageBuilder.append(String.format("[client_type=%1$s] ", session.getSessionType().toString()));
            messageBuilder.append(String.format("[token=%1$s] ", getToken()));
        }

        // Arrays.toString renders subjects such as "[subjects=[a, b]] ". The disconnect reason
        // below is written whenever it is set, whatever the type.
        if (subjects != null && subjects.size() > 0) {
            messageBuilder.append(String.format("[subjects=%1$s] ", Arrays.toString(subjects.toArray())));
        }

        if (disconnectStatus != null) {
            messageBuilder.append(String.format("[disconnect_reason=%1$s] ", getDisconnectReason()));
        }

        return messageBuilder.toString();
    }

    @Override
    public Type getType() {
        return type;
    }

    /**
     * Builder of access events
     */
    public static class Builder {
        AccessEvent.Type type = AccessEvent.Type.CONNECT;

        ClientSession session;

        List<String> subjects = Collections.emptyList();

        String userAgent;

        String disconnectStatus;

        String token;

        public Builder() {
        }

        public Builder type(AccessEvent.Type type) {
            this.type = type;
            return this;
        }

        public Builder session(ClientSession session) {
            this.session = session;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder disconnectStatus(String disconnectStatus) {
            this.disconnectStatus = disconnectStatus;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder addSubject(String subject) {
            // The default is the immutable Collections.emptyList, whose add throws, so the first
            // call swaps in a LinkedList. Later calls append to that list, which any already built
            // event shares.
            if (subjects.size() == 0) {
                subjects = new LinkedList<String>();
            }
            subjects.add(subject);

            return this;
        }

        /**
         * Each call makes a new event with its own timestamp, but it shares this builder's session
         * and subject list.
         */
        public AccessEvent build() {
            return new EventImpl(this);
        }

        public Type getType() {
            return type;
        }

        public List<String> getSubjects() {
            return subjects;
        }
    }

    /**
     * Builder with no operations.
     */
    public static class BuilderNoOp extends Builder {
        public BuilderNoOp() {
        }

        /**
         * Discards the argument. The same holds for every override below, while the inherited
         * token setter still stores its value.
         */
        @Override
        public Builder type(AccessEvent.Type type) {
            return this;
        }

        @Override
        public Builder session(ClientSession session) {
            return this;
        }

        @Override
        public Builder userAgent(String userAgent) {
            return this;
        }

        @Override
        public Builder disconnectStatus(String disconnectStatus) {
            return this;
        }

        @Override
        public Builder addSubject(String subject) {
            return this;
        }
    }
}
