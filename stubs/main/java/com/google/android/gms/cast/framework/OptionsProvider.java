// Stand-in for the Google Cast SDK (a device): the options provider the manifest names.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/** Named by the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data; CastContext asks it for options. */
public interface OptionsProvider {
    CastOptions getCastOptions(Context appContext);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
