/*
 * Wraps the fragment_album layout so callers reach its top bar, title, hint bar, grid, empty-state
 * views and action buttons through typed public fields. inflate builds the view tree from that
 * layout and passes its root to bind. bind looks up each required child by id and hands all nine
 * to the private constructor. The fields are set once and never reassigned, so they stay tied to
 * the tree that was bound. A layout missing any of the nine ids fails inside bind, so no field is
 * ever left null.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class FragmentAlbumBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the passed view to FrameLayout, so a layout whose top element
   * is another class fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionButtons;

  @NonNull
  public final LinearLayout btnDeleteSelected;

  @NonNull
  public final LinearLayout btnUploadSelected;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final TextView localHintBar;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout topBar;

  private FragmentAlbumBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout actionButtons, @NonNull LinearLayout btnDeleteSelected,
      @NonNull LinearLayout btnUploadSelected, @NonNull TextView emptyHint,
      @NonNull LinearLayout emptyState, @NonNull RecyclerView grid,
      @NonNull TextView localHintBar, @NonNull TextView titleText, @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.actionButtons = actionButtons;
    this.btnDeleteSelected = btnDeleteSelected;
    this.btnUploadSelected = btnUploadSelected;
    this.emptyHint = emptyHint;
    this.emptyState = emptyState;
    this.grid = grid;
    this.localHintBar = localHintBar;
    this.titleText = titleText;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root gets no layout parameters from a container
    // and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the parent supply only layout params. Attaching
    // happens separately below, so bind always receives the layout root rather than the parent
    // that an attaching inflate would return.
    View root = inflater.inflate(R.layout.fragment_album, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlbumBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource id for the error message.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the first view not found.
    // The checks run in the written order, so when several ids are absent only the first is
    // reported.
    missingId: {
      id = R.id.action_buttons;
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }

      id = R.id.btn_delete_selected;
      LinearLayout btnDeleteSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteSelected == null) {
        break missingId;
      }

      id = R.id.btn_upload_selected;
      LinearLayout btnUploadSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadSelected == null) {
        break missingId;
      }

      id = R.id.empty_hint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      // Example: if action_buttons through empty_state are found but grid is absent, id is still
      // R.id.grid at the break, and the thrown message ends in "id/grid".
      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.local_hint_bar;
      TextView localHintBar = ViewBindings.findChildViewById(rootView, id);
      if (localHintBar == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      return new FragmentAlbumBinding((FrameLayout) rootView, actionButtons, btnDeleteSelected,
          btnUploadSelected, emptyHint, emptyState, grid, localHintBar, titleText, topBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
