/*
 * Holds typed references to the login screen's views, so callers look each one up only once.
 * inflate builds the view tree from the login layout, attaches it to a parent if asked, and passes
 * it to bind. bind looks up six required child views by id in a fixed order and fails at once,
 * naming the first one that is absent. The layout's root must be a ScrollView, because bind casts
 * it to one.
 */
package ru.cyrefen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ru.cyrefen.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  private final ScrollView rootView;

  public final MaterialButton cabinetCode;

  public final TextInputEditText code;

  public final TextView error;

  public final MaterialButton login;

  public final ProgressBar progress;

  public final MaterialButton trial;

  private ActivityLoginBinding(ScrollView rootView, MaterialButton cabinetCode,
      TextInputEditText code, TextView error, MaterialButton login, ProgressBar progress,
      MaterialButton trial) {
    this.rootView = rootView;
    this.cabinetCode = cabinetCode;
    this.code = code;
    this.error = error;
    this.login = login;
    this.progress = progress;
    this.trial = trial;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach, so the root gets no container layout params and
   * putting getRoot() on screen is up to the caller.
   */
  public static ActivityLoginBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attach set to false and adds the view itself afterwards, so root is always the
    // inflated view and never the parent; when attachToParent is true, parent must not be null or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityLoginBinding bind(View rootView) {
    // On the first missing view, id holds its resource id for the error message.
    int id;
    // Each missing view breaks out of this block, skipping the return and reaching the throw
    // below; the return runs only if all six lookups succeeded.
    missingId: {
      id = R.id.cabinetCode;
      MaterialButton cabinetCode = ViewBindings.findChildViewById(rootView, id);
      if (cabinetCode == null) {
        break missingId;
      }

      id = R.id.code;
      TextInputEditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.login;
      MaterialButton login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.trial;
      MaterialButton trial = ViewBindings.findChildViewById(rootView, id);
      if (trial == null) {
        break missingId;
      }

      // A ClassCastException is thrown here if the layout's root is not a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, cabinetCode, code, error, login,
          progress, trial);
    }
    // getResourceName turns the numeric id into its readable resource name; for example, if only
    // the code field is missing, id still holds R.id.code and the message names that field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
