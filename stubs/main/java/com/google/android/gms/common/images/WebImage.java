// Stand-in for the Google Cast SDK (a device): a plain WebImage that lets the app's code run.
package com.google.android.gms.common.images;

import android.net.Uri;

/** An image the receiver fetches by URL. */
public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
