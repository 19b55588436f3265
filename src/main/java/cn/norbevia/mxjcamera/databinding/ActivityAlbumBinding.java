/*
 * Wraps the album screen layout in typed, final view fields. Either inflate method builds the tree
 * from R.layout.activity_album and hands it to bind, which can also be called directly on a tree
 * inflated elsewhere. bind looks up all eight required child views by id and returns a binding
 * only if every lookup succeeds; otherwise it throws and names the first missing id. As a result,
 * a binding instance never holds a partial set of views.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class ActivityAlbumBinding implements ViewBinding {
  /**
   * Layout's outermost view; bind casts it to FrameLayout, so the layout's root element has to be
   * one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnCancelSelect;

  @NonNull
  public final Button btnClearAll;

  @NonNull
  public final Button btnDeleteSelected;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final LinearLayout selectBar;

  @NonNull
  public final TextView selectCount;

  /**
   * Private so that only bind can build an instance, and only after every lookup has returned a
   * view.
   */
  private ActivityAlbumBinding(@NonNull FrameLayout rootView, @NonNull Button btnBack,
      @NonNull Button btnCancelSelect, @NonNull Button btnClearAll,
      @NonNull Button btnDeleteSelected, @NonNull TextView emptyHint, @NonNull RecyclerView grid,
      @NonNull LinearLayout selectBar, @NonNull TextView selectCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCancelSelect = btnCancelSelect;
    this.btnClearAll = btnClearAll;
    this.btnDeleteSelected = btnDeleteSelected;
    this.emptyHint = emptyHint;
    this.grid = grid;
    this.selectBar = selectBar;
    this.selectCount = selectCount;
  }

  /**
   * Narrows the View return type of ViewBinding to FrameLayout, so callers get the concrete root
   * without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no container layout params and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root's layout params from
    // parent while the adding happens below; parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlbumBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id always holds the lookup in progress, so after a break it names the null view: if btn_back
    // is found but btn_cancel_select is not, the error names btn_cancel_select and the later six
    // ids are never checked.
    missingId: {
      id = R.id.btn_back;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_cancel_select;
      Button btnCancelSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelect == null) {
        break missingId;
      }

      id = R.id.btn_clear_all;
      Button btnClearAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAll == null) {
        break missingId;
      }

      id = R.id.btn_delete_selected;
      Button btnDeleteSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteSelected == null) {
        break missingId;
      }

      id = R.id.empty_hint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.select_bar;
      LinearLayout selectBar = ViewBindings.findChildViewById(rootView, id);
      if (selectBar == null) {
        break missingId;
      }

      id = R.id.select_count;
      TextView selectCount = ViewBindings.findChildViewById(rootView, id);
      if (selectCount == null) {
        break missingId;
      }

      // Throws ClassCastException instead if the root passed to bind is not a FrameLayout.
      return new ActivityAlbumBinding((FrameLayout) rootView, btnBack, btnCancelSelect,
          btnClearAll, btnDeleteSelected, emptyHint, grid, selectBar, selectCount);
    }
    // Converts the numeric id into its package:type/entry resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
