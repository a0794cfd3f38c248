// Stand-in for the Google Cast SDK (a device): a session with one receiver, made by the start or
// the tests (new CastSession()) and handed to SessionManager.startSession.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.UUID;

/** A connection to a receiver; SessionManager moves it from connecting to connected to ended. */
public class CastSession {
    final String sessionId = UUID.randomUUID().toString();
    boolean connecting;
    boolean connected;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient(this);

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
