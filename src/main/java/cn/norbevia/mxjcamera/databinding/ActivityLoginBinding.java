/*
 * Wraps the login screen layout in sixteen typed, final view fields. The inflate methods create
 * the tree from R.layout.activity_login and delegate to bind. bind resolves every required child
 * by id in the same order as the fields and builds the binding only when all are present. A
 * missing view stops the sequence and raises a NullPointerException carrying that view's resource
 * name. Action controls are held as TextView rather than Button, so callers reach them through
 * TextView methods.
 */
package cn.norbevia.mxjcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.norbevia.mxjcamera.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root of the layout; bind casts the view it is given to ScrollView, so the layout has to start
   * with one.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as TextView, so the view with id btn_get_sms only needs to be a TextView or a subclass
   * of it.
   */
  @NonNull
  public final TextView btnGetSms;

  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final TextView btnRegister;

  /**
   * Held as CheckBox, so checked state can be read through the CheckBox API without a cast.
   */
  @NonNull
  public final CheckBox cbAgreeTerms;

  /**
   * Every text-entry field below is an EditText; bind requires each of them, and a layout lacking
   * any one fails to bind.
   */
  @NonNull
  public final EditText confirmPasswordInput;

  @NonNull
  public final TextView linkPrivacy;

  @NonNull
  public final TextView linkTerms;

  @NonNull
  public final TextView modePassword;

  @NonNull
  public final TextView modeSms;

  /**
   * Row containers are kept as LinearLayout alongside the views they hold, so a whole row can be
   * addressed as one view.
   */
  @NonNull
  public final LinearLayout modeToggleRow;

  @NonNull
  public final EditText nicknameInput;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final EditText smsCodeInput;

  @NonNull
  public final LinearLayout smsRow;

  @NonNull
  public final LinearLayout termsRow;

  /**
   * Only bind calls this, once all sixteen lookups have returned views.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView btnGetSms,
      @NonNull TextView btnLogin, @NonNull TextView btnRegister, @NonNull CheckBox cbAgreeTerms,
      @NonNull EditText confirmPasswordInput, @NonNull TextView linkPrivacy,
      @NonNull TextView linkTerms, @NonNull TextView modePassword, @NonNull TextView modeSms,
      @NonNull LinearLayout modeToggleRow, @NonNull EditText nicknameInput,
      @NonNull EditText passwordInput, @NonNull EditText phoneInput,
      @NonNull EditText smsCodeInput, @NonNull LinearLayout smsRow,
      @NonNull LinearLayout termsRow) {
    this.rootView = rootView;
    this.btnGetSms = btnGetSms;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.cbAgreeTerms = cbAgreeTerms;
    this.confirmPasswordInput = confirmPasswordInput;
    this.linkPrivacy = linkPrivacy;
    this.linkTerms = linkTerms;
    this.modePassword = modePassword;
    this.modeSms = modeSms;
    this.modeToggleRow = modeToggleRow;
    this.nicknameInput = nicknameInput;
    this.passwordInput = passwordInput;
    this.phoneInput = phoneInput;
    this.smsCodeInput = smsCodeInput;
    this.smsRow = smsRow;
    this.termsRow = termsRow;
  }

  /**
   * Gives the root as ScrollView, the same object bind cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is created detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can derive layout params; attaching is done below and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is updated before each lookup, so it still holds the failing id after a break: if
    // btn_get_sms, btn_login and btn_register are found but cb_agree_terms is not, the error names
    // cb_agree_terms and the remaining twelve ids are skipped.
    missingId: {
      id = R.id.btn_get_sms;
      TextView btnGetSms = ViewBindings.findChildViewById(rootView, id);
      if (btnGetSms == null) {
        break missingId;
      }

      id = R.id.btn_login;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_register;
      TextView btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.cb_agree_terms;
      CheckBox cbAgreeTerms = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreeTerms == null) {
        break missingId;
      }

      id = R.id.confirm_password_input;
      EditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.link_privacy;
      TextView linkPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (linkPrivacy == null) {
        break missingId;
      }

      id = R.id.link_terms;
      TextView linkTerms = ViewBindings.findChildViewById(rootView, id);
      if (linkTerms == null) {
        break missingId;
      }

      id = R.id.mode_password;
      TextView modePassword = ViewBindings.findChildViewById(rootView, id);
      if (modePassword == null) {
        break missingId;
      }

      id = R.id.mode_sms;
      TextView modeSms = ViewBindings.findChildViewById(rootView, id);
      if (modeSms == null) {
        break missingId;
      }

      id = R.id.mode_toggle_row;
      LinearLayout modeToggleRow = ViewBindings.findChildViewById(rootView, id);
      if (modeToggleRow == null) {
        break missingId;
      }

      id = R.id.nickname_input;
      EditText nicknameInput = ViewBindings.findChildViewById(rootView, id);
      if (nicknameInput == null) {
        break missingId;
      }

      id = R.id.password_input;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.phone_input;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.sms_code_input;
      EditText smsCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (smsCodeInput == null) {
        break missingId;
      }

      id = R.id.sms_row;
      LinearLayout smsRow = ViewBindings.findChildViewById(rootView, id);
      if (smsRow == null) {
        break missingId;
      }

      id = R.id.terms_row;
      LinearLayout termsRow = ViewBindings.findChildViewById(rootView, id);
      if (termsRow == null) {
        break missingId;
      }

      // The cast raises ClassCastException if the given root is not a ScrollView, even with all
      // children found.
      return new ActivityLoginBinding((ScrollView) rootView, btnGetSms, btnLogin, btnRegister,
          cbAgreeTerms, confirmPasswordInput, linkPrivacy, linkTerms, modePassword, modeSms,
          modeToggleRow, nicknameInput, passwordInput, phoneInput, smsCodeInput, smsRow, termsRow);
    }
    // Resolves id to its package:type/entry name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
