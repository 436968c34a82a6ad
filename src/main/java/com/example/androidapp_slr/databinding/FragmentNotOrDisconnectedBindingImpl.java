/*
 * Concrete binding for the not-connected layout. mapBindings walks the view tree using a static
 * id-to-slot table, and the private constructor passes the resulting slots to the base class in
 * parameter order. The root view is kept in a private field rather than a public one. With no
 * variables or observed fields, invalidateAll, hasPendingBindings and executeBindings only set,
 * test and clear the dirty flags.
 */
package com.example.androidapp_slr.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.androidapp_slr.R;

public class FragmentNotOrDisconnectedBindingImpl extends FragmentNotOrDisconnectedBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Ids take slots 1 to 16; slot 0 is reserved for the root.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.startScreen, 1);
    sViewsWithIds.put(R.id.guideline1, 2);
    sViewsWithIds.put(R.id.onlineDemoBtn, 3);
    sViewsWithIds.put(R.id.guideline2, 4);
    sViewsWithIds.put(R.id.connectToLocalServer, 5);
    sViewsWithIds.put(R.id.divider, 6);
    sViewsWithIds.put(R.id.EditTextServerIP, 7);
    sViewsWithIds.put(R.id.connectToLocalServerView, 8);
    sViewsWithIds.put(R.id.textViewStatus, 9);
    sViewsWithIds.put(R.id.button_connect, 10);
    sViewsWithIds.put(R.id.editTextSSID, 11);
    sViewsWithIds.put(R.id.editTextPWD, 12);
    sViewsWithIds.put(R.id.textViewPasswordText, 13);
    sViewsWithIds.put(R.id.switchAutomatedWifiScanConnection, 14);
    sViewsWithIds.put(R.id.guideline5, 15);
    sViewsWithIds.put(R.id.guideline, 16);
  }
  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  public FragmentNotOrDisconnectedBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // 17 slots: the root plus the 16 table entries.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
  }
  private FragmentNotOrDisconnectedBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Example of the slot mapping: EditTextServerIP comes from bindings[7] since
    // R.id.EditTextServerIP maps to 7, and buttonConnect comes from bindings[10] via
    // R.id.button_connect.
    super(bindingComponent, root, 0
        , (android.widget.EditText) bindings[7]
        , (android.widget.Button) bindings[10]
        , (android.widget.Button) bindings[5]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
        , (android.view.View) bindings[6]
        , (android.widget.EditText) bindings[12]
        , (android.widget.EditText) bindings[11]
        , (androidx.constraintlayout.widget.Guideline) bindings[16]
        , (androidx.constraintlayout.widget.Guideline) bindings[2]
        , (androidx.constraintlayout.widget.Guideline) bindings[4]
        , (androidx.constraintlayout.widget.Guideline) bindings[15]
        , (android.widget.Button) bindings[3]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
        , (android.widget.Switch) bindings[14]
        , (android.widget.TextView) bindings[13]
        , (android.widget.TextView) bindings[9]
        );
    // Slot 0 is the root ConstraintLayout; its tag is cleared after mapping, then setRootTag
    // attaches this binding to the root view.
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // One set bit is enough to make hasPendingBindings true; requestRebind then schedules
        // executeBindings.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Accepts any id without storing anything and returns true.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Reads and zeroes the flags under the same lock used by invalidateAll and hasPendingBindings;
    // no views change here.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
