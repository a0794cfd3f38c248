// Stand-in for the Google Cast SDK (a device): only named by the app, never made.
package com.google.android.gms.cast.framework;

/** A provider of sessions other than the Cast session. */
public abstract class SessionProvider {
}
