/*
 * Declares final handles to every id-bearing view of the basic music player layout, plus static
 * factories that either inflate that layout or bind a view already inflated from it. Each field is
 * assigned once in the constructor from views a concrete subclass has already located in the tree.
 * The short inflate and bind overloads fill in DataBindingUtil's default component and forward to
 * the overloads taking a component, which call into ViewDataBinding with
 * R.layout.fragment_basic_music_player.
 */
package com.example.androidapp_slr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.example.androidapp_slr.R;

public abstract class FragmentBasicMusicPlayerBinding extends ViewDataBinding {
  @NonNull
  public final TextView artist;

  @NonNull
  public final ImageButton buttonGetRecommendation;

  @NonNull
  public final ImageButton disconnectButton;

  @NonNull
  public final Group groupLocal;

  @NonNull
  public final Group groupRadio;

  @NonNull
  public final Guideline guideline1;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final Guideline guideline4;

  @NonNull
  public final View includeSongList;

  @NonNull
  public final ConstraintLayout localplayerView;

  @NonNull
  public final SwitchCompat radioMode;

  @NonNull
  public final ImageView radioModeImageView;

  @NonNull
  public final RatingBar radioModeRatingBar;

  @NonNull
  public final TextView radioModeTitle;

  @NonNull
  public final TextView textViewDisconnected;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageButton usersPlayPauseButton;

  @NonNull
  public final ImageButton usersSkipButton;

  /**
   * Only subclasses can build this; the views arrive already resolved from the inflated tree, and
   * _localFieldCount tells ViewDataBinding how many observable fields to track.
   */
  protected FragmentBasicMusicPlayerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView artist, ImageButton buttonGetRecommendation,
      ImageButton disconnectButton, Group groupLocal, Group groupRadio, Guideline guideline1,
      Guideline guideline3, Guideline guideline4, View includeSongList,
      ConstraintLayout localplayerView, SwitchCompat radioMode, ImageView radioModeImageView,
      RatingBar radioModeRatingBar, TextView radioModeTitle, TextView textViewDisconnected,
      TextView title, ImageButton usersPlayPauseButton, ImageButton usersSkipButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.artist = artist;
    this.buttonGetRecommendation = buttonGetRecommendation;
    this.disconnectButton = disconnectButton;
    this.groupLocal = groupLocal;
    this.groupRadio = groupRadio;
    this.guideline1 = guideline1;
    this.guideline3 = guideline3;
    this.guideline4 = guideline4;
    this.includeSongList = includeSongList;
    this.localplayerView = localplayerView;
    this.radioMode = radioMode;
    this.radioModeImageView = radioModeImageView;
    this.radioModeRatingBar = radioModeRatingBar;
    this.radioModeTitle = radioModeTitle;
    this.textViewDisconnected = textViewDisconnected;
    this.title = title;
    this.usersPlayPauseButton = usersPlayPauseButton;
    this.usersSkipButton = usersSkipButton;
  }

  /**
   * Inflates with no parent and no attachment: this forwards to the two-argument overload, which
   * calls inflateInternal with root null and attachToRoot false.
   */
  @NonNull
  public static FragmentBasicMusicPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * With attachToRoot false the caller adds the returned root itself and root supplies only layout
   * parameters; with true the view is added to root during inflation.
   */
  @NonNull
  public static FragmentBasicMusicPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Does the actual inflation; ViewDataBinding.inflateInternal inflates the layout and returns its
   * generated binding, typed as this class through the generic return.
   */
  @Deprecated
  @NonNull
  public static FragmentBasicMusicPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_basic_music_player, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentBasicMusicPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_basic_music_player, null, false, component);
  }

  /**
   * Wraps a view already inflated from fragment_basic_music_player rather than inflating a new
   * one.
   */
  public static FragmentBasicMusicPlayerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentBasicMusicPlayerBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Passing the layout id lets the library pick the binding class for that layout; the result is
    // cast to this abstract type.
    return (FragmentBasicMusicPlayerBinding)bind(component, view, R.layout.fragment_basic_music_player);
  }
}
