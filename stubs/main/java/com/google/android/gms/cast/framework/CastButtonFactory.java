// Stand-in for the Google Cast SDK (a device): a plain button factory that lets the app's code run.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/** Sets up the menu's route button; with no route picker here the item is left as inflated. */
public class CastButtonFactory {

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu item not found: " + menuResourceId);
        }
        return item;
    }
}
