/*
 * Wraps the item_album layout, a FrameLayout holding a thumbnail, a selection overlay with a check
 * mark, and a status container with two icons. inflate feeds the freshly inflated root to bind.
 * bind resolves six ids in order and builds the binding once all are found, throwing on the first
 * absent one.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class ItemAlbumBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView checkMark;

  /**
   * Declared as plain View, so bind accepts any view class at selected_overlay without a cast
   * failure.
   */
  @NonNull
  public final View selectedOverlay;

  @NonNull
  public final ImageView statusCheck;

  /**
   * statusContainer, statusIcon and statusCheck are each required separately. bind only checks
   * that each id appears somewhere in rootView's tree, not that the icons sit inside the
   * container.
   */
  @NonNull
  public final FrameLayout statusContainer;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final ImageView thumb;

  private ItemAlbumBinding(@NonNull FrameLayout rootView, @NonNull ImageView checkMark,
      @NonNull View selectedOverlay, @NonNull ImageView statusCheck,
      @NonNull FrameLayout statusContainer, @NonNull ImageView statusIcon,
      @NonNull ImageView thumb) {
    this.rootView = rootView;
    this.checkMark = checkMark;
    this.selectedOverlay = selectedOverlay;
    this.statusCheck = statusCheck;
    this.statusContainer = statusContainer;
    this.statusIcon = statusIcon;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the row is never added twice. When requested, it is added to the
    // parent just below, and bind still gets the FrameLayout root.
    View root = inflater.inflate(R.layout.item_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource id for the error message.
    int id;
    // id tracks the lookup in progress, so after a break it names the missing view. Example: a row
    // missing only thumb passes five lookups, breaks with id equal to R.id.thumb, and the message
    // ends in "id/thumb".
    missingId: {
      id = R.id.check_mark;
      ImageView checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = R.id.selected_overlay;
      View selectedOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectedOverlay == null) {
        break missingId;
      }

      id = R.id.status_check;
      ImageView statusCheck = ViewBindings.findChildViewById(rootView, id);
      if (statusCheck == null) {
        break missingId;
      }

      id = R.id.status_container;
      FrameLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; any other root class throws ClassCastException after
      // the six lookups.
      return new ItemAlbumBinding((FrameLayout) rootView, checkMark, selectedOverlay, statusCheck,
          statusContainer, statusIcon, thumb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
