/*
 * Wraps the fragment_home layout, whose root is a ScrollView, and exposes three cards and the logo
 * as typed fields. inflate creates the tree and passes its root to bind. bind resolves all four
 * ids in order and builds the binding only when every one is present; otherwise it throws, naming
 * the first absent id.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout cardAlbum;

  @NonNull
  public final LinearLayout cardCapture;

  @NonNull
  public final LinearLayout cardSettings;

  @NonNull
  public final ImageView logoImage;

  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull LinearLayout cardAlbum,
      @NonNull LinearLayout cardCapture, @NonNull LinearLayout cardSettings,
      @NonNull ImageView logoImage) {
    this.rootView = rootView;
    this.cardAlbum = cardAlbum;
    this.cardCapture = cardCapture;
    this.cardSettings = cardSettings;
    this.logoImage = logoImage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. The tree is added to it below when asked, so bind
    // gets the ScrollView root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource id for the error message.
    int id;
    // id is overwritten before each lookup, so after a break it holds the id that failed. For
    // example, a layout lacking only logo_image reaches the throw with id equal to
    // R.id.logo_image.
    missingId: {
      id = R.id.card_album;
      LinearLayout cardAlbum = ViewBindings.findChildViewById(rootView, id);
      if (cardAlbum == null) {
        break missingId;
      }

      id = R.id.card_capture;
      LinearLayout cardCapture = ViewBindings.findChildViewById(rootView, id);
      if (cardCapture == null) {
        break missingId;
      }

      id = R.id.card_settings;
      LinearLayout cardSettings = ViewBindings.findChildViewById(rootView, id);
      if (cardSettings == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      // The cast expects the layout root to be a ScrollView. Any other root class throws
      // ClassCastException here, even after all four lookups succeed.
      return new FragmentHomeBinding((ScrollView) rootView, cardAlbum, cardCapture, cardSettings,
          logoImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
