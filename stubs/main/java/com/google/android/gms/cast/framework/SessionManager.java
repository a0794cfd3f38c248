// Stand-in for the Google Cast SDK (a device): keeps the listeners and the current session. What the
// receiver does by itself (a session starting, failing or ending) is a public method here
// that the start and the tests call.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/** Sessions and their listeners. Listeners are called on the caller's thread. */
public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (!listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Ends the current session (if any): onSessionEnding, then onSessionEnded. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        currentSession = null;
        session.connecting = false;
        session.connected = false;
        for (SessionManagerListener<CastSession> l : copy()) l.onSessionEnding(session);
        for (SessionManagerListener<CastSession> l : copy()) l.onSessionEnded(session, 0);
    }

    /** Device side: the receiver accepts a session (onSessionStarting, then onSessionStarted). */
    public void startSession(CastSession session) {
        session.connecting = true;
        for (SessionManagerListener<CastSession> l : copy()) l.onSessionStarting(session);
        session.connecting = false;
        session.connected = true;
        currentSession = session;
        for (SessionManagerListener<CastSession> l : copy()) l.onSessionStarted(session, session.sessionId);
    }

    /** Device side: a session fails to start (onSessionStarting, then onSessionStartFailed). */
    public void failSessionStart(CastSession session, int error) {
        session.connecting = true;
        for (SessionManagerListener<CastSession> l : copy()) l.onSessionStarting(session);
        session.connecting = false;
        for (SessionManagerListener<CastSession> l : copy()) l.onSessionStartFailed(session, error);
    }

    /** The listeners may add or remove themselves while being called. */
    private List<SessionManagerListener<CastSession>> copy() {
        return new ArrayList<>(listeners);
    }
}
