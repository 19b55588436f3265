/*
 * Wraps the fragment_profile layout, a ScrollView holding login-state panels, account buttons,
 * save-location, update, legal-link and version views. bind resolves all twenty-one ids in a fixed
 * order, each into a typed local. Only when every one exists does it construct the binding with
 * all references; the first absent id aborts with a NullPointerException naming it. The loggedIn
 * and notLoggedIn panels are both required, so the layout must contain both at once. The
 * constructor is private, so instances come only from the inflate and bind factories.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnDeleteAccount;

  /**
   * Typed as Button, unlike btnLogout and btnDeleteAccount, which are TextView. bind assigns each
   * lookup to a local of the declared class, so changing the view class in the layout means
   * changing it here and in bind too.
   */
  @NonNull
  public final Button btnLogin;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final TextView btnMiniprogram;

  @NonNull
  public final Button btnReconnect;

  @NonNull
  public final LinearLayout checkUpdateSection;

  @NonNull
  public final LinearLayout clearAllSection;

  @NonNull
  public final TextView linkPrivacySetting;

  @NonNull
  public final TextView linkTermsSetting;

  @NonNull
  public final LinearLayout loggedIn;

  @NonNull
  public final LinearLayout notLoggedIn;

  @NonNull
  public final TextView saveLocationDesc;

  @NonNull
  public final LinearLayout saveLocationSection;

  @NonNull
  public final TextView saveLocationText;

  @NonNull
  public final TextView updateHint;

  @NonNull
  public final TextView userCreated;

  @NonNull
  public final TextView userNickname;

  @NonNull
  public final TextView userPhone;

  @NonNull
  public final LinearLayout userSection;

  @NonNull
  public final TextView userWechatStatus;

  @NonNull
  public final TextView versionText;

  private FragmentProfileBinding(@NonNull ScrollView rootView,
      @NonNull TextView btnDeleteAccount, @NonNull Button btnLogin, @NonNull TextView btnLogout,
      @NonNull TextView btnMiniprogram, @NonNull Button btnReconnect,
      @NonNull LinearLayout checkUpdateSection, @NonNull LinearLayout clearAllSection,
      @NonNull TextView linkPrivacySetting, @NonNull TextView linkTermsSetting,
      @NonNull LinearLayout loggedIn, @NonNull LinearLayout notLoggedIn,
      @NonNull TextView saveLocationDesc, @NonNull LinearLayout saveLocationSection,
      @NonNull TextView saveLocationText, @NonNull TextView updateHint, @NonNull TextView userCreated,
      @NonNull TextView userNickname, @NonNull TextView userPhone,
      @NonNull LinearLayout userSection, @NonNull TextView userWechatStatus,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnMiniprogram = btnMiniprogram;
    this.btnReconnect = btnReconnect;
    this.checkUpdateSection = checkUpdateSection;
    this.clearAllSection = clearAllSection;
    this.linkPrivacySetting = linkPrivacySetting;
    this.linkTermsSetting = linkTermsSetting;
    this.loggedIn = loggedIn;
    this.notLoggedIn = notLoggedIn;
    this.saveLocationDesc = saveLocationDesc;
    this.saveLocationSection = saveLocationSection;
    this.saveLocationText = saveLocationText;
    this.updateHint = updateHint;
    this.userCreated = userCreated;
    this.userNickname = userNickname;
    this.userPhone = userPhone;
    this.userSection = userSection;
    this.userWechatStatus = userWechatStatus;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false gives the root correct layout params. The
    // explicit addView below then attaches it only on request, and bind still receives the
    // ScrollView root.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource id for the error message.
    int id;
    // Before each lookup the next resource id is stored in id, so breaking out of this block
    // leaves id pointing at the view that was not found. The code after the block turns that id
    // into the error message.
    missingId: {
      id = R.id.btn_delete_account;
      TextView btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btn_login;
      // Example: if the view with id btn_login were a TextView, findChildViewById would still find
      // it. Assigning it to this Button local would then throw ClassCastException, not the
      // missing-view NullPointerException below.
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_miniprogram;
      TextView btnMiniprogram = ViewBindings.findChildViewById(rootView, id);
      if (btnMiniprogram == null) {
        break missingId;
      }

      id = R.id.btn_reconnect;
      Button btnReconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnReconnect == null) {
        break missingId;
      }

      id = R.id.check_update_section;
      LinearLayout checkUpdateSection = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateSection == null) {
        break missingId;
      }

      id = R.id.clear_all_section;
      LinearLayout clearAllSection = ViewBindings.findChildViewById(rootView, id);
      if (clearAllSection == null) {
        break missingId;
      }

      id = R.id.link_privacy_setting;
      TextView linkPrivacySetting = ViewBindings.findChildViewById(rootView, id);
      if (linkPrivacySetting == null) {
        break missingId;
      }

      id = R.id.link_terms_setting;
      TextView linkTermsSetting = ViewBindings.findChildViewById(rootView, id);
      if (linkTermsSetting == null) {
        break missingId;
      }

      // loggedIn and notLoggedIn are looked up one after the other. A layout carrying only one of
      // them stops at this check or the next.
      id = R.id.logged_in;
      LinearLayout loggedIn = ViewBindings.findChildViewById(rootView, id);
      if (loggedIn == null) {
        break missingId;
      }

      id = R.id.not_logged_in;
      LinearLayout notLoggedIn = ViewBindings.findChildViewById(rootView, id);
      if (notLoggedIn == null) {
        break missingId;
      }

      id = R.id.save_location_desc;
      TextView saveLocationDesc = ViewBindings.findChildViewById(rootView, id);
      if (saveLocationDesc == null) {
        break missingId;
      }

      id = R.id.save_location_section;
      LinearLayout saveLocationSection = ViewBindings.findChildViewById(rootView, id);
      if (saveLocationSection == null) {
        break missingId;
      }

      id = R.id.save_location_text;
      TextView saveLocationText = ViewBindings.findChildViewById(rootView, id);
      if (saveLocationText == null) {
        break missingId;
      }

      id = R.id.update_hint;
      TextView updateHint = ViewBindings.findChildViewById(rootView, id);
      if (updateHint == null) {
        break missingId;
      }

      id = R.id.user_created;
      TextView userCreated = ViewBindings.findChildViewById(rootView, id);
      if (userCreated == null) {
        break missingId;
      }

      id = R.id.user_nickname;
      TextView userNickname = ViewBindings.findChildViewById(rootView, id);
      if (userNickname == null) {
        break missingId;
      }

      id = R.id.user_phone;
      TextView userPhone = ViewBindings.findChildViewById(rootView, id);
      if (userPhone == null) {
        break missingId;
      }

      id = R.id.user_section;
      LinearLayout userSection = ViewBindings.findChildViewById(rootView, id);
      if (userSection == null) {
        break missingId;
      }

      id = R.id.user_wechat_status;
      TextView userWechatStatus = ViewBindings.findChildViewById(rootView, id);
      if (userWechatStatus == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Reached only after all twenty-one lookups succeed. The cast requires the layout root to be
      // a ScrollView and throws ClassCastException otherwise.
      return new FragmentProfileBinding((ScrollView) rootView, btnDeleteAccount, btnLogin,
          btnLogout, btnMiniprogram, btnReconnect, checkUpdateSection, clearAllSection,
          linkPrivacySetting, linkTermsSetting, loggedIn, notLoggedIn, saveLocationDesc,
          saveLocationSection, saveLocationText, updateHint, userCreated, userNickname, userPhone,
          userSection, userWechatStatus, versionText);
    }
    // Converts the id captured at the break back into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name in package:type/entry form, e.g.
    // "cn.norbevia.mxjcamera:id/user_phone".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
