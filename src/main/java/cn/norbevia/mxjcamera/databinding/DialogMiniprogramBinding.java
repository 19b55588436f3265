/*
 * Gives typed access to the views of the dialog_miniprogram layout: a save action as a TextView, a
 * phone hint label and an ImageView for a QR code. inflate builds the tree and calls bind, which
 * finds each of the three ids and builds the holder, or throws naming the first one absent.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class DialogMiniprogramBinding implements ViewBinding {
  /**
   * Private; getRoot hands it back typed as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSaveQrcode;

  @NonNull
  public final TextView phoneHint;

  @NonNull
  public final ImageView qrcodeImage;

  /**
   * Private, so only bind, after checking each view for null, can create an instance.
   */
  private DialogMiniprogramBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnSaveQrcode, @NonNull TextView phoneHint,
      @NonNull ImageView qrcodeImage) {
    this.rootView = rootView;
    this.btnSaveQrcode = btnSaveQrcode;
    this.phoneHint = phoneHint;
    this.qrcodeImage = qrcodeImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMiniprogramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMiniprogramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the dialog root rather than the parent, with layout
    // params suited to that parent.
    View root = inflater.inflate(R.layout.dialog_miniprogram, parent, false);
    // parent must be non-null when this is true, because addView is called on it with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMiniprogramBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each search, so a break leaves it naming the missing view, and the
    // first miss ends the lookups.
    missingId: {
      id = R.id.btn_save_qrcode;
      TextView btnSaveQrcode = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveQrcode == null) {
        break missingId;
      }

      id = R.id.phone_hint;
      TextView phoneHint = ViewBindings.findChildViewById(rootView, id);
      if (phoneHint == null) {
        break missingId;
      }

      id = R.id.qrcode_image;
      ImageView qrcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeImage == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout.
      return new DialogMiniprogramBinding((LinearLayout) rootView, btnSaveQrcode, phoneHint,
          qrcodeImage);
    }
    // The failing id is turned into its resource name for the message, e.g. qrcode_image when that
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
