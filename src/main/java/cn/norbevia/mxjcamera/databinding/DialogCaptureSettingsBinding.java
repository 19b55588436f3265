/*
 * Gives typed access to the three Switch views of the dialog_capture_settings layout, for auto
 * capture, high resolution and capture sound. inflate builds the tree and calls bind, which
 * resolves each switch by id and builds the holder, or throws naming the first id it cannot find.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class DialogCaptureSettingsBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch switchAutoCapture;

  @NonNull
  public final Switch switchHighRes;

  @NonNull
  public final Switch switchSoundCapture;

  /**
   * Only bind calls this, after confirming each switch is non-null.
   */
  private DialogCaptureSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Switch switchAutoCapture, @NonNull Switch switchHighRes,
      @NonNull Switch switchSoundCapture) {
    this.rootView = rootView;
    this.switchAutoCapture = switchAutoCapture;
    this.switchHighRes = switchHighRes;
    this.switchSoundCapture = switchSoundCapture;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCaptureSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCaptureSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the dialog root, not the parent; the parent still
    // shapes its layout params.
    View root = inflater.inflate(R.layout.dialog_capture_settings, parent, false);
    // When true, parent must not be null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCaptureSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it names the switch that was missing; the
    // first absent switch ends the search.
    missingId: {
      id = R.id.switch_auto_capture;
      Switch switchAutoCapture = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoCapture == null) {
        break missingId;
      }

      id = R.id.switch_high_res;
      Switch switchHighRes = ViewBindings.findChildViewById(rootView, id);
      if (switchHighRes == null) {
        break missingId;
      }

      id = R.id.switch_sound_capture;
      Switch switchSoundCapture = ViewBindings.findChildViewById(rootView, id);
      if (switchSoundCapture == null) {
        break missingId;
      }

      // The bound root has to be a LinearLayout, or this cast throws ClassCastException.
      return new DialogCaptureSettingsBinding((LinearLayout) rootView, switchAutoCapture,
          switchHighRes, switchSoundCapture);
    }
    // getResourceName turns the failing id into its readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
