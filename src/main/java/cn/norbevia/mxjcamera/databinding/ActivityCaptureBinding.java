/*
 * Wraps the capture screen layout in eleven typed, final view fields. The inflate methods build
 * the tree from R.layout.activity_capture and pass its root to bind. bind looks up each required
 * view in a fixed order and returns a filled binding. If any lookup comes back null, it stops
 * there and throws a NullPointerException naming that view's resource id. Either every field is
 * set or no binding exists, so callers can use the fields without null checks.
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

import cn.norbevia.mxjcamera.AspectTextureView;
import cn.norbevia.mxjcamera.R;

public final class ActivityCaptureBinding implements ViewBinding {
  /**
   * Layout root, typed as FrameLayout because bind casts the view it is given to that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnCapture;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final LinearLayout colorBtnGroup;

  @NonNull
  public final ImageButton colorBtnIcon;

  @NonNull
  public final TextView colorBtnLabel;

  @NonNull
  public final TextView featureHints;

  /**
   * Held as the project's AspectTextureView type, so the view with id preview must be an instance
   * of it.
   */
  @NonNull
  public final AspectTextureView preview;

  /**
   * Kept as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View shutterFlash;

  @NonNull
  public final TextView status;

  /**
   * Reached only from bind, after all eleven lookups have succeeded.
   */
  private ActivityCaptureBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnCapture, @NonNull ImageButton btnFullscreen,
      @NonNull ImageButton btnSettings, @NonNull LinearLayout colorBtnGroup,
      @NonNull ImageButton colorBtnIcon, @NonNull TextView colorBtnLabel,
      @NonNull TextView featureHints, @NonNull AspectTextureView preview, @NonNull View shutterFlash,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCapture = btnCapture;
    this.btnFullscreen = btnFullscreen;
    this.btnSettings = btnSettings;
    this.colorBtnGroup = colorBtnGroup;
    this.colorBtnIcon = colorBtnIcon;
    this.colorBtnLabel = colorBtnLabel;
    this.featureHints = featureHints;
    this.preview = preview;
    this.shutterFlash = shutterFlash;
    this.status = status;
  }

  /**
   * Returns the same FrameLayout that was cast in bind, typed concretely for callers.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and takes no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but with attach false keeps control of attaching here;
    // attachToParent set to true with a null parent would fail at addView.
    View root = inflater.inflate(R.layout.activity_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCaptureBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step stores the id before the lookup, so a break leaves id on the first missing view:
    // with btn_back through feature_hints present but preview absent, the message names preview
    // and the two later ids go unchecked.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_capture;
      ImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.color_btn_group;
      LinearLayout colorBtnGroup = ViewBindings.findChildViewById(rootView, id);
      if (colorBtnGroup == null) {
        break missingId;
      }

      id = R.id.color_btn_icon;
      ImageButton colorBtnIcon = ViewBindings.findChildViewById(rootView, id);
      if (colorBtnIcon == null) {
        break missingId;
      }

      id = R.id.color_btn_label;
      TextView colorBtnLabel = ViewBindings.findChildViewById(rootView, id);
      if (colorBtnLabel == null) {
        break missingId;
      }

      id = R.id.feature_hints;
      TextView featureHints = ViewBindings.findChildViewById(rootView, id);
      if (featureHints == null) {
        break missingId;
      }

      id = R.id.preview;
      AspectTextureView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.shutter_flash;
      View shutterFlash = ViewBindings.findChildViewById(rootView, id);
      if (shutterFlash == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout, even when every child
      // was found.
      return new ActivityCaptureBinding((FrameLayout) rootView, btnBack, btnCapture, btnFullscreen,
          btnSettings, colorBtnGroup, colorBtnIcon, colorBtnLabel, featureHints, preview,
          shutterFlash, status);
    }
    // getResourceName gives the package:type/entry form of id, so the message names the view
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
