/*
 * Gives typed access to the views of the activity_viewer layout: the back, delete and share
 * buttons, two date-time labels, the page indicator, the ViewPager2 pager, the top bar and its
 * spacer. Both inflate overloads build the tree from the layout resource and pass its root to
 * bind. bind looks up each required child by id and either builds the holder or throws naming the
 * first id it could not find. Every field is set once in the constructor, so an instance stays
 * tied to the one tree it was bound to.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import cn.norbevia.mxjcamera.R;

public final class ActivityViewerBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it already typed as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnShare;

  @NonNull
  public final TextView infoDateTimeBar;

  @NonNull
  public final TextView infoDateTimeCenter;

  @NonNull
  public final TextView pageIndicator;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final View topSpacer;

  /**
   * Private, so instances come only from bind, after each argument has been checked for null.
   */
  private ActivityViewerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnDelete, @NonNull ImageButton btnShare,
      @NonNull TextView infoDateTimeBar, @NonNull TextView infoDateTimeCenter,
      @NonNull TextView pageIndicator, @NonNull ViewPager2 pager, @NonNull LinearLayout topBar,
      @NonNull View topSpacer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.btnShare = btnShare;
    this.infoDateTimeBar = infoDateTimeBar;
    this.infoDateTimeCenter = infoDateTimeCenter;
    this.pageIndicator = pageIndicator;
    this.pager = pager;
    this.topBar = topBar;
    this.topSpacer = topSpacer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the layout's own root rather than the
    // parent; the parent is still passed so the root's layout params fit that container.
    View root = inflater.inflate(R.layout.activity_viewer, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so a null result that breaks out leaves id naming that view;
    // lookups run in this fixed order and stop at the first miss.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_share;
      ImageButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.info_date_time_bar;
      TextView infoDateTimeBar = ViewBindings.findChildViewById(rootView, id);
      if (infoDateTimeBar == null) {
        break missingId;
      }

      id = R.id.info_date_time_center;
      TextView infoDateTimeCenter = ViewBindings.findChildViewById(rootView, id);
      if (infoDateTimeCenter == null) {
        break missingId;
      }

      id = R.id.page_indicator;
      TextView pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.top_spacer;
      View topSpacer = ViewBindings.findChildViewById(rootView, id);
      if (topSpacer == null) {
        break missingId;
      }

      // The bound root must be a FrameLayout; any other root type throws ClassCastException on
      // this cast.
      return new ActivityViewerBinding((FrameLayout) rootView, btnBack, btnDelete, btnShare,
          infoDateTimeBar, infoDateTimeCenter, pageIndicator, pager, topBar, topSpacer);
    }
    // Reached only by a break; getResourceName turns the numeric id into its resource name, so a
    // layout lacking page_indicator reports that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
