/*
 * Gives typed access to the views of the dialog_delete_account layout: two step containers,
 * password and confirmation text fields, back, next, close and confirm-delete controls, an error
 * label and a loading ProgressBar. The inflate overloads build the tree and pass its root to bind.
 * bind resolves all ten ids in a fixed order and either builds the holder or throws naming the
 * first id not found. Which container is shown, and when, is left to the caller, since this class
 * only holds the references.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class DialogDeleteAccountBinding implements ViewBinding {
  /**
   * Private and returned by getRoot typed as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a TextView here, unlike the ImageButton back control in other layouts, so only
   * TextView members are available without a cast.
   */
  @NonNull
  public final TextView btnBack;

  /**
   * An ImageView, not a button class; any click handling is set on it as on any View.
   */
  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView btnConfirmDelete;

  @NonNull
  public final TextView btnNext;

  @NonNull
  public final EditText etConfirmation;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final ProgressBar progressLoading;

  /**
   * The two step containers are separate views; nothing here keeps one hidden while the other
   * shows.
   */
  @NonNull
  public final LinearLayout step1Container;

  @NonNull
  public final LinearLayout step2Container;

  @NonNull
  public final TextView tvError;

  /**
   * Private; only bind builds an instance, after each view has passed its null check.
   */
  private DialogDeleteAccountBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull ImageView btnClose, @NonNull TextView btnConfirmDelete, @NonNull TextView btnNext,
      @NonNull EditText etConfirmation, @NonNull EditText etPassword,
      @NonNull ProgressBar progressLoading, @NonNull LinearLayout step1Container,
      @NonNull LinearLayout step2Container, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClose = btnClose;
    this.btnConfirmDelete = btnConfirmDelete;
    this.btnNext = btnNext;
    this.etConfirmation = etConfirmation;
    this.etPassword = etPassword;
    this.progressLoading = progressLoading;
    this.step1Container = step1Container;
    this.step2Container = step2Container;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the dialog root and not the parent, while the
    // parent still supplies fitting layout params.
    View root = inflater.inflate(R.layout.dialog_delete_account, parent, false);
    // A true attachToParent needs a non-null parent, as addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeleteAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is stored before its lookup, so when a null result breaks out, id names the missing
    // view; later lookups are skipped.
    missingId: {
      id = R.id.btn_back;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_confirm_delete;
      TextView btnConfirmDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmDelete == null) {
        break missingId;
      }

      id = R.id.btn_next;
      TextView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.et_confirmation;
      EditText etConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmation == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.step1_container;
      LinearLayout step1Container = ViewBindings.findChildViewById(rootView, id);
      if (step1Container == null) {
        break missingId;
      }

      id = R.id.step2_container;
      LinearLayout step2Container = ViewBindings.findChildViewById(rootView, id);
      if (step2Container == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // The bound root must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new DialogDeleteAccountBinding((LinearLayout) rootView, btnBack, btnClose,
          btnConfirmDelete, btnNext, etConfirmation, etPassword, progressLoading, step1Container,
          step2Container, tvError);
    }
    // Reached only by a break; the id becomes its resource name, so a layout without tv_error
    // reports that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
