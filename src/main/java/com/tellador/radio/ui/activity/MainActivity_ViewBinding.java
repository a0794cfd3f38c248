/*
 * Connects MainActivity's annotated fields and click methods to the views in its layout, and
 * undoes that on unbind. The constructor looks up each view by id, casts it to the field's type
 * and stores it in the target. For clickable views it installs a DebouncingOnClickListener that
 * calls the matching MainActivity method. Views with a click handler are also kept in private
 * fields, so unbind can detach their listeners. unbind works once; a second call throws
 * IllegalStateException because target is already null.
 */
package com.tellador.radio.ui.activity;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellador.radio.R;
import com.tellador.radio.ui.view.SeekBar;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the bindings are cleared.
   */
  private MainActivity target;

  /**
   * One field per view with a click listener, kept even when the activity holds the same view, so
   * unbind can remove that listener.
   */
  private View viewCover;

  private View viewCoverFlip;

  private View viewPlay;

  private View viewNext;

  private View viewFavorites;

  private View viewRegister;

  private View viewPlaylists;

  private View viewPrevious;

  private View viewLogout;

  private View viewBack;

  /**
   * Every lookup is required: a missing id or wrong view type fails with the quoted description
   * naming the field or method. All fields are set here, so MainActivity can use them right after
   * binding in onCreate.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    // findRequiredView then castView lets one lookup serve both the field and the click listener.
    view = Utils.findRequiredView(source, R.id.cover_image, "field 'cover' and method 'clickCover'");
    target.cover = Utils.castView(view, R.id.cover_image, "field 'cover'", ImageView.class);
    viewCover = view;
    // Each click is forwarded to the activity method. ButterKnife's listener class applies its
    // debouncing before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickCover();
      }
    });
    // Both cover views call clickCover, which does the double-tap timing.
    view = Utils.findRequiredView(source, R.id.cover_image_flip, "field 'coverFlip' and method 'clickCover'");
    target.coverFlip = Utils.castView(view, R.id.cover_image_flip, "field 'coverFlip'", ImageView.class);
    viewCoverFlip = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickCover();
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.cover_text, "field 'title'", TextView.class);
    target.loading = Utils.findRequiredViewAsType(source, R.id.loading_image, "field 'loading'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.button_play, "field 'play' and method 'clickPlay'");
    target.play = Utils.castView(view, R.id.button_play, "field 'play'", ImageView.class);
    viewPlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickPlay();
      }
    });
    target.position = Utils.findRequiredViewAsType(source, R.id.track_position, "field 'position'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.track_duration, "field 'duration'", TextView.class);
    // messageBox and menuFavoritesCheck are declared as plain View, so no cast is needed.
    target.messageBox = Utils.findRequiredView(source, R.id.message_box, "field 'messageBox'");
    target.messageText = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'messageText'", TextView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'seekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.menu_favorites, "field 'menuFavorites' and method 'clickFavorites'");
    // menuFavorites is also a plain View, so the found view is assigned directly.
    target.menuFavorites = view;
    viewFavorites = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickFavorites();
      }
    });
    target.menuFavoritesText = Utils.findRequiredViewAsType(source, R.id.menu_favorites_text, "field 'menuFavoritesText'", TextView.class);
    target.menuFavoritesCheck = Utils.findRequiredView(source, R.id.menu_favorites_check, "field 'menuFavoritesCheck'");
    view = Utils.findRequiredView(source, R.id.menu_playlists, "field 'menuPlaylists' and method 'clickPlaylists'");
    target.menuPlaylists = Utils.castView(view, R.id.menu_playlists, "field 'menuPlaylists'", TextView.class);
    viewPlaylists = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickPlaylists();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_register, "field 'menuRegister' and method 'register'");
    target.menuRegister = Utils.castView(view, R.id.menu_register, "field 'menuRegister'", TextView.class);
    viewRegister = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.register();
      }
    });
    target.menuRecyclerRadio = Utils.findRequiredViewAsType(source, R.id.menu_recycler_radio, "field 'menuRecyclerRadio'", RecyclerView.class);
    target.menuRecyclerUser = Utils.findRequiredViewAsType(source, R.id.menu_recycler_user, "field 'menuRecyclerUser'", RecyclerView.class);
    target.menuRootMain = Utils.findRequiredView(source, R.id.menu_root_main, "field 'menuRootMain'");
    target.menuRootPlaylists = Utils.findRequiredView(source, R.id.menu_root_playlists, "field 'menuRootPlaylists'");
    // Previous, next, logout and back have click methods but no activity field, so only the
    // listener is bound.
    view = Utils.findRequiredView(source, R.id.button_previous, "method 'clickPrevious'");
    viewPrevious = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickPrevious();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_next, "method 'clickNext'");
    viewNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickNext();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_logout, "method 'logout'");
    viewLogout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.logout();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_back, "method 'clickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack();
      }
    });
  }

  /**
   * Clears the activity's view fields first, then detaches every listener. After this,
   * MainActivity code that reads those fields gets null.
   */
  @Override
  public void unbind() {
    MainActivity target = this.target;
    // target also serves as the bound flag, so a repeated unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.navigationView = null;
    target.drawer = null;
    target.cover = null;
    target.coverFlip = null;
    target.title = null;
    target.loading = null;
    target.play = null;
    target.position = null;
    target.duration = null;
    target.messageBox = null;
    target.messageText = null;
    target.seekBar = null;
    target.menuFavorites = null;
    target.menuFavoritesText = null;
    target.menuFavoritesCheck = null;
    target.menuPlaylists = null;
    target.menuRegister = null;
    target.menuRecyclerRadio = null;
    target.menuRecyclerUser = null;
    target.menuRootMain = null;
    target.menuRootPlaylists = null;

    // Each anonymous listener holds the target, so removing the listeners drops the links from the
    // views back to the activity.
    viewCover.setOnClickListener(null);
    viewCover = null;
    viewCoverFlip.setOnClickListener(null);
    viewCoverFlip = null;
    viewPlay.setOnClickListener(null);
    viewPlay = null;
    viewFavorites.setOnClickListener(null);
    viewFavorites = null;
    viewPlaylists.setOnClickListener(null);
    viewPlaylists = null;
    viewRegister.setOnClickListener(null);
    viewRegister = null;
    viewPrevious.setOnClickListener(null);
    viewPrevious = null;
    viewNext.setOnClickListener(null);
    viewNext = null;
    viewLogout.setOnClickListener(null);
    viewLogout = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
