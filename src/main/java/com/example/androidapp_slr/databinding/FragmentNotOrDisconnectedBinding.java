/*
 * Declares final handles to the views of the fragment_not_or_disconnected layout, each set once by
 * a subclass constructor, plus static factories that either inflate that layout or bind an already
 * inflated view. The shorter inflate and bind overloads supply DataBindingUtil's default component
 * and forward to the component-taking overloads, which call ViewDataBinding with the layout id.
 */
package com.example.androidapp_slr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.example.androidapp_slr.R;

public abstract class FragmentNotOrDisconnectedBinding extends ViewDataBinding {
  @NonNull
  public final EditText EditTextServerIP;

  @NonNull
  public final Button buttonConnect;

  @NonNull
  public final Button connectToLocalServer;

  @NonNull
  public final ConstraintLayout connectToLocalServerView;

  @NonNull
  public final View divider;

  @NonNull
  public final EditText editTextPWD;

  @NonNull
  public final EditText editTextSSID;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline1;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline5;

  @NonNull
  public final Button onlineDemoBtn;

  @NonNull
  public final ConstraintLayout startScreen;

  @NonNull
  public final Switch switchAutomatedWifiScanConnection;

  @NonNull
  public final TextView textViewPasswordText;

  @NonNull
  public final TextView textViewStatus;

  /**
   * Subclasses pass the views already located in the inflated tree in this parameter order;
   * _localFieldCount is forwarded to ViewDataBinding as the count of observable fields it tracks.
   */
  protected FragmentNotOrDisconnectedBinding(Object _bindingComponent, View _root,
      int _localFieldCount, EditText EditTextServerIP, Button buttonConnect, Button connectToLocalServer,
      ConstraintLayout connectToLocalServerView, View divider, EditText editTextPWD,
      EditText editTextSSID, Guideline guideline, Guideline guideline1, Guideline guideline2,
      Guideline guideline5, Button onlineDemoBtn, ConstraintLayout startScreen,
      Switch switchAutomatedWifiScanConnection, TextView textViewPasswordText,
      TextView textViewStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.EditTextServerIP = EditTextServerIP;
    this.buttonConnect = buttonConnect;
    this.connectToLocalServer = connectToLocalServer;
    this.connectToLocalServerView = connectToLocalServerView;
    this.divider = divider;
    this.editTextPWD = editTextPWD;
    this.editTextSSID = editTextSSID;
    this.guideline = guideline;
    this.guideline1 = guideline1;
    this.guideline2 = guideline2;
    this.guideline5 = guideline5;
    this.onlineDemoBtn = onlineDemoBtn;
    this.startScreen = startScreen;
    this.switchAutomatedWifiScanConnection = switchAutomatedWifiScanConnection;
    this.textViewPasswordText = textViewPasswordText;
    this.textViewStatus = textViewStatus;
  }

  /**
   * Inflates with no parent and no attachment: this forwards to the two-argument deprecated
   * overload, which calls inflateInternal with root null and attachToRoot false.
   */
  @NonNull
  public static FragmentNotOrDisconnectedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * With attachToRoot false the caller adds the returned root itself and root supplies only layout
   * parameters; with true the view is added to root during inflation.
   */
  @NonNull
  public static FragmentNotOrDisconnectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Every inflate path ends here or in the overload below, both passing
   * R.layout.fragment_not_or_disconnected to inflateInternal.
   */
  @Deprecated
  @NonNull
  public static FragmentNotOrDisconnectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_not_or_disconnected, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentNotOrDisconnectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_not_or_disconnected, null, false, component);
  }

  /**
   * Binds a view tree inflated earlier from this layout instead of creating a new one.
   */
  public static FragmentNotOrDisconnectedBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentNotOrDisconnectedBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id lets ViewDataBinding choose the binding class; the result is cast to this
    // abstract type.
    return (FragmentNotOrDisconnectedBinding)bind(component, view, R.layout.fragment_not_or_disconnected);
  }
}
