/*
 * Gives typed access to the views of the dialog_save_location layout: cancel and confirm
 * TextViews, and album and private cards, each with a description label and a RadioButton. The
 * inflate overloads build the tree and hand its root to bind. bind resolves the eight ids in order
 * and either builds the holder or throws naming the first id not found. This class only holds
 * references; any link between the cards and their radio buttons is set up elsewhere.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class DialogSaveLocationBinding implements ViewBinding {
  /**
   * Private, returned from getRoot typed as the root LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  /**
   * The cards are LinearLayouts, so a click on a whole card is handled on this view, apart from
   * its RadioButton.
   */
  @NonNull
  public final LinearLayout cardAlbum;

  @NonNull
  public final LinearLayout cardPrivate;

  @NonNull
  public final TextView descAlbum;

  @NonNull
  public final TextView descPrivate;

  /**
   * radioAlbum and radioPrivate are held as separate fields; this class keeps no checked state
   * between them.
   */
  @NonNull
  public final RadioButton radioAlbum;

  @NonNull
  public final RadioButton radioPrivate;

  /**
   * Private, so only bind creates instances, once every view has been checked for null.
   */
  private DialogSaveLocationBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnConfirm, @NonNull LinearLayout cardAlbum,
      @NonNull LinearLayout cardPrivate, @NonNull TextView descAlbum,
      @NonNull TextView descPrivate, @NonNull RadioButton radioAlbum,
      @NonNull RadioButton radioPrivate) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.cardAlbum = cardAlbum;
    this.cardPrivate = cardPrivate;
    this.descAlbum = descAlbum;
    this.descPrivate = descPrivate;
    this.radioAlbum = radioAlbum;
    this.radioPrivate = radioPrivate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSaveLocationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated detached and takes no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSaveLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the dialog root itself; the parent is passed only
    // so the root's layout params fit it.
    View root = inflater.inflate(R.layout.dialog_save_location, parent, false);
    // Needs a non-null parent when true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSaveLocationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is set before its search, so a null result that breaks out leaves id naming that
    // view, and the remaining lookups are skipped.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.card_album;
      LinearLayout cardAlbum = ViewBindings.findChildViewById(rootView, id);
      if (cardAlbum == null) {
        break missingId;
      }

      id = R.id.card_private;
      LinearLayout cardPrivate = ViewBindings.findChildViewById(rootView, id);
      if (cardPrivate == null) {
        break missingId;
      }

      id = R.id.desc_album;
      TextView descAlbum = ViewBindings.findChildViewById(rootView, id);
      if (descAlbum == null) {
        break missingId;
      }

      id = R.id.desc_private;
      TextView descPrivate = ViewBindings.findChildViewById(rootView, id);
      if (descPrivate == null) {
        break missingId;
      }

      id = R.id.radio_album;
      RadioButton radioAlbum = ViewBindings.findChildViewById(rootView, id);
      if (radioAlbum == null) {
        break missingId;
      }

      id = R.id.radio_private;
      RadioButton radioPrivate = ViewBindings.findChildViewById(rootView, id);
      if (radioPrivate == null) {
        break missingId;
      }

      // The bound root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogSaveLocationBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          cardAlbum, cardPrivate, descAlbum, descPrivate, radioAlbum, radioPrivate);
    }
    // Reached only by a break; getResourceName gives the readable id name, so a layout without
    // radio_private reports that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
