/*
 * Wraps the main screen layout in fourteen typed, final view fields. inflate creates the tree from
 * R.layout.activity_main and passes it to bind, which resolves every required view in the same
 * order as the fields. It returns a binding only when all fourteen are found and otherwise throws
 * with the first missing id. The fields cover a bottom bar of four nav entries, each made of a
 * LinearLayout holding an ImageView icon and a TextView label, plus a FrameLayout container.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Outermost view; bind casts the root it receives to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  /**
   * Typed as FrameLayout, so the view with id fragment_container has to be a FrameLayout or
   * subclass.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  /**
   * Each nav entry is held three times over: as its LinearLayout, as the ImageView icon and as the
   * TextView label, so a caller can change any of them directly.
   */
  @NonNull
  public final LinearLayout navAlbum;

  @NonNull
  public final ImageView navAlbumIcon;

  @NonNull
  public final TextView navAlbumText;

  @NonNull
  public final LinearLayout navCapture;

  @NonNull
  public final ImageView navCaptureIcon;

  @NonNull
  public final TextView navCaptureText;

  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final ImageView navHomeIcon;

  @NonNull
  public final TextView navHomeText;

  @NonNull
  public final LinearLayout navSettings;

  @NonNull
  public final ImageView navSettingsIcon;

  @NonNull
  public final TextView navSettingsText;

  /**
   * Private; bind calls it only after all fourteen views are resolved.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomNav,
      @NonNull FrameLayout fragmentContainer, @NonNull LinearLayout navAlbum,
      @NonNull ImageView navAlbumIcon, @NonNull TextView navAlbumText,
      @NonNull LinearLayout navCapture, @NonNull ImageView navCaptureIcon,
      @NonNull TextView navCaptureText, @NonNull LinearLayout navHome,
      @NonNull ImageView navHomeIcon, @NonNull TextView navHomeText,
      @NonNull LinearLayout navSettings, @NonNull ImageView navSettingsIcon,
      @NonNull TextView navSettingsText) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.fragmentContainer = fragmentContainer;
    this.navAlbum = navAlbum;
    this.navAlbumIcon = navAlbumIcon;
    this.navAlbumText = navAlbumText;
    this.navCapture = navCapture;
    this.navCaptureIcon = navCaptureIcon;
    this.navCaptureText = navCaptureText;
    this.navHome = navHome;
    this.navHomeIcon = navHomeIcon;
    this.navHomeText = navHomeText;
    this.navSettings = navSettings;
    this.navSettingsIcon = navSettingsIcon;
    this.navSettingsText = navSettingsText;
  }

  /**
   * Same LinearLayout that bind cast, returned with its concrete type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root starts detached and without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent to the inflater lets it build the root's layout params, while attaching stays
    // here; parent must not be null when attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The block exits early on the first null lookup, with id still set to it: if bottom_nav and
    // fragment_container are found but nav_album is not, the message names nav_album and the last
    // eleven ids are never looked up.
    missingId: {
      id = R.id.bottom_nav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.nav_album;
      LinearLayout navAlbum = ViewBindings.findChildViewById(rootView, id);
      if (navAlbum == null) {
        break missingId;
      }

      id = R.id.nav_album_icon;
      ImageView navAlbumIcon = ViewBindings.findChildViewById(rootView, id);
      if (navAlbumIcon == null) {
        break missingId;
      }

      id = R.id.nav_album_text;
      TextView navAlbumText = ViewBindings.findChildViewById(rootView, id);
      if (navAlbumText == null) {
        break missingId;
      }

      id = R.id.nav_capture;
      LinearLayout navCapture = ViewBindings.findChildViewById(rootView, id);
      if (navCapture == null) {
        break missingId;
      }

      id = R.id.nav_capture_icon;
      ImageView navCaptureIcon = ViewBindings.findChildViewById(rootView, id);
      if (navCaptureIcon == null) {
        break missingId;
      }

      id = R.id.nav_capture_text;
      TextView navCaptureText = ViewBindings.findChildViewById(rootView, id);
      if (navCaptureText == null) {
        break missingId;
      }

      id = R.id.nav_home;
      LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.nav_home_icon;
      ImageView navHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (navHomeIcon == null) {
        break missingId;
      }

      id = R.id.nav_home_text;
      TextView navHomeText = ViewBindings.findChildViewById(rootView, id);
      if (navHomeText == null) {
        break missingId;
      }

      id = R.id.nav_settings;
      LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.nav_settings_icon;
      ImageView navSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (navSettingsIcon == null) {
        break missingId;
      }

      id = R.id.nav_settings_text;
      TextView navSettingsText = ViewBindings.findChildViewById(rootView, id);
      if (navSettingsText == null) {
        break missingId;
      }

      // The root cast can still fail with ClassCastException when the given view is not a
      // LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, fragmentContainer,
          navAlbum, navAlbumIcon, navAlbumText, navCapture, navCaptureIcon, navCaptureText, navHome,
          navHomeIcon, navHomeText, navSettings, navSettingsIcon, navSettingsText);
    }
    // getResourceName maps id to its package:type/entry name; only the first missing view is
    // reported even if several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
