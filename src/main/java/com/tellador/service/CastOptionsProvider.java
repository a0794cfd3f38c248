/*
 * Gives the Cast framework a fixed receiver application ID and offers no additional session
 * providers.
 */
package com.tellador.service;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * Creates the {@link CastOptions} required by the Cast SDK.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context appContext) {
        // Built fresh on each call; the ID names the receiver app that sessions started through
        // the framework use.
        return new CastOptions.Builder()
                .setReceiverApplicationId("CC1AD845")
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
