/*
 * Gives typed access to the views of the dialog_app_update layout: the later and now actions as
 * TextViews, the title, version, log and percent labels, and a ProgressBar. The inflate overloads
 * build the tree and hand its root to bind. bind resolves each of the seven child ids in turn and
 * either builds the holder or throws for the first one it cannot find. Fields are fixed at
 * construction and bound to a single inflated tree.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class DialogAppUpdateBinding implements ViewBinding {
  /**
   * Held privately and returned from getRoot typed as the layout's LinearLayout root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnUpdateLater;

  @NonNull
  public final TextView btnUpdateNow;

  @NonNull
  public final TextView tvUpdateLog;

  @NonNull
  public final TextView tvUpdatePercent;

  @NonNull
  public final TextView tvUpdateTitle;

  @NonNull
  public final TextView tvUpdateVersion;

  @NonNull
  public final ProgressBar updateProgress;

  /**
   * Private, so the only way in is bind, which has already null-checked every view passed here.
   */
  private DialogAppUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnUpdateLater, @NonNull TextView btnUpdateNow,
      @NonNull TextView tvUpdateLog, @NonNull TextView tvUpdatePercent,
      @NonNull TextView tvUpdateTitle, @NonNull TextView tvUpdateVersion,
      @NonNull ProgressBar updateProgress) {
    this.rootView = rootView;
    this.btnUpdateLater = btnUpdateLater;
    this.btnUpdateNow = btnUpdateNow;
    this.tvUpdateLog = tvUpdateLog;
    this.tvUpdatePercent = tvUpdatePercent;
    this.tvUpdateTitle = tvUpdateTitle;
    this.tvUpdateVersion = tvUpdateVersion;
    this.updateProgress = updateProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent, so the root is not attached and takes no layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but attachToRoot false makes inflate return the dialog root itself, sized for
    // that parent, rather than the parent.
    View root = inflater.inflate(R.layout.dialog_app_update, parent, false);
    // Requires a non-null parent when true, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is stored before its search, so on a break id still holds the view that was not
    // found; the first missing view stops the rest.
    missingId: {
      id = R.id.btn_update_later;
      TextView btnUpdateLater = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateLater == null) {
        break missingId;
      }

      id = R.id.btn_update_now;
      TextView btnUpdateNow = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateNow == null) {
        break missingId;
      }

      id = R.id.tv_update_log;
      TextView tvUpdateLog = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateLog == null) {
        break missingId;
      }

      id = R.id.tv_update_percent;
      TextView tvUpdatePercent = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdatePercent == null) {
        break missingId;
      }

      id = R.id.tv_update_title;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      id = R.id.tv_update_version;
      TextView tvUpdateVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateVersion == null) {
        break missingId;
      }

      id = R.id.update_progress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout.
      return new DialogAppUpdateBinding((LinearLayout) rootView, btnUpdateLater, btnUpdateNow,
          tvUpdateLog, tvUpdatePercent, tvUpdateTitle, tvUpdateVersion, updateProgress);
    }
    // Only reached through a break; the id is turned into its resource name for the message, for
    // example a layout without update_progress reports that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
