/*
 * Concrete binding for the music player layout. A static table gives each id-bearing view a slot,
 * mapBindings fills an array from the view tree, and the private constructor hands those slots to
 * the base class. The layout has no variables or observed fields, so the rebind cycle only sets,
 * tests and clears the dirty flags.
 */
package com.example.androidapp_slr.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.androidapp_slr.R;

public class FragmentBasicMusicPlayerBindingImpl extends FragmentBasicMusicPlayerBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Slots 1 to 17 name views by resource id; slot 0 is the root and is not listed here.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.includeSongList, 1);
    sViewsWithIds.put(R.id.disconnectButton, 2);
    sViewsWithIds.put(R.id.radioModeTitle, 3);
    sViewsWithIds.put(R.id.radioModeRatingBar, 4);
    sViewsWithIds.put(R.id.guideline3, 5);
    sViewsWithIds.put(R.id.guideline1, 6);
    sViewsWithIds.put(R.id.guideline4, 7);
    sViewsWithIds.put(R.id.users_skip_button, 8);
    sViewsWithIds.put(R.id.users_play_pause_button, 9);
    sViewsWithIds.put(R.id.radio_mode, 10);
    sViewsWithIds.put(R.id.button_get_recommendation, 11);
    sViewsWithIds.put(R.id.artist, 12);
    sViewsWithIds.put(R.id.title, 13);
    sViewsWithIds.put(R.id.groupLocal, 14);
    sViewsWithIds.put(R.id.groupRadio, 15);
    sViewsWithIds.put(R.id.radioModeImageView, 16);
    sViewsWithIds.put(R.id.textViewDisconnected, 17);
  }

  public FragmentBasicMusicPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // Array length 18 covers slot 0 plus the 17 table entries.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
  }
  private FragmentBasicMusicPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Argument order must match the base constructor: for example artist comes from bindings[12]
    // because R.id.artist maps to 12, and the 0 says no observable fields are tracked.
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[12]
        , (android.widget.ImageButton) bindings[11]
        , (android.widget.ImageButton) bindings[2]
        , (androidx.constraintlayout.widget.Group) bindings[14]
        , (androidx.constraintlayout.widget.Group) bindings[15]
        , (androidx.constraintlayout.widget.Guideline) bindings[6]
        , (androidx.constraintlayout.widget.Guideline) bindings[5]
        , (androidx.constraintlayout.widget.Guideline) bindings[7]
        , (android.view.View) bindings[1]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (androidx.appcompat.widget.SwitchCompat) bindings[10]
        , (android.widget.ImageView) bindings[16]
        , (android.widget.RatingBar) bindings[4]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[17]
        , (android.widget.TextView) bindings[13]
        , (android.widget.ImageButton) bindings[9]
        , (android.widget.ImageButton) bindings[8]
        );
    // The root, localplayerView in slot 0, has its tag cleared after mapping, and setRootTag then
    // attaches this binding to the root view.
    this.localplayerView.setTag(null);
    setRootTag(root);
    // Marks everything dirty and schedules the first binding pass.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Replaces the all-ones initial value with a single bit, still non-zero, so
        // hasPendingBindings reports true until executeBindings runs.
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
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Swaps the flags to zero under the lock; no views are updated from them.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
