/*
 * Gives the main screen typed access to its eleven views: text fields for the access code, its
 * hint, note, notice, state and subscription, plus buttons for logout, renew, support, toggle and
 * update. inflate builds the view tree from the main layout and can add it to a parent. bind then
 * resolves each child by id, in declaration order, and throws as soon as one is absent, so a
 * binding object only exists if every view was found. Because of a cast in bind, the layout's root
 * has to be a ScrollView.
 */
package ru.cyrefen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.cyrefen.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root that getRoot returns; activities normally pass it to setContentView.
   */
  private final ScrollView rootView;

  public final TextView accessCode;

  public final TextView accessCodeHint;

  public final MaterialButton logout;

  public final TextView note;

  public final TextView notice;

  public final MaterialButton renew;

  public final TextView state;

  public final TextView subscription;

  public final MaterialButton support;

  public final MaterialButton toggle;

  public final MaterialButton update;

  private ActivityMainBinding(ScrollView rootView, TextView accessCode, TextView accessCodeHint,
      MaterialButton logout, TextView note, TextView notice, MaterialButton renew, TextView state,
      TextView subscription, MaterialButton support, MaterialButton toggle, MaterialButton update) {
    this.rootView = rootView;
    this.accessCode = accessCode;
    this.accessCodeHint = accessCodeHint;
    this.logout = logout;
    this.note = note;
    this.notice = notice;
    this.renew = renew;
    this.state = state;
    this.subscription = subscription;
    this.support = support;
    this.toggle = toggle;
    this.update = update;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * The one-argument form passes a null parent and no attachment, so the returned root is detached
   * and has no layout params from a container.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches here; the view is added by hand afterwards so that root stays the
    // inflated view. When attachToParent is false, parent only supplies layout params and may be
    // null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // On the first missing view, id holds its resource id for the error message.
    int id;
    // The labeled block acts as an early exit: any null lookup jumps past the return to the throw,
    // and the order of checks decides which id is reported when several views are missing.
    missingId: {
      id = R.id.accessCode;
      TextView accessCode = ViewBindings.findChildViewById(rootView, id);
      if (accessCode == null) {
        break missingId;
      }

      id = R.id.accessCodeHint;
      TextView accessCodeHint = ViewBindings.findChildViewById(rootView, id);
      if (accessCodeHint == null) {
        break missingId;
      }

      id = R.id.logout;
      MaterialButton logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.renew;
      MaterialButton renew = ViewBindings.findChildViewById(rootView, id);
      if (renew == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.subscription;
      TextView subscription = ViewBindings.findChildViewById(rootView, id);
      if (subscription == null) {
        break missingId;
      }

      id = R.id.support;
      MaterialButton support = ViewBindings.findChildViewById(rootView, id);
      if (support == null) {
        break missingId;
      }

      id = R.id.toggle;
      MaterialButton toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.update;
      MaterialButton update = ViewBindings.findChildViewById(rootView, id);
      if (update == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root view is anything other than a
      // ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, accessCode, accessCodeHint, logout,
          note, notice, renew, state, subscription, support, toggle, update);
    }
    // Builds the message from the resource name of the last id tried; for example, if accessCode
    // and logout are both absent, the loop stops at accessCode and only that id is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
