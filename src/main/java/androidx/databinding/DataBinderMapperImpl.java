/*
 * Builds the binding object for a root view and maps a root's tag back to its layout id. Each
 * getDataBinder branch needs both the layout id and the tag to agree, so a view from one layout is
 * never bound with another layout's class. getLayoutId is the reverse of that table, and
 * convertBrIdToString names the one known BR id.
 */
package androidx.databinding;

import android.view.View;

import com.example.androidapp_slr.R;
import com.example.androidapp_slr.databinding.ActivityMainBindingImpl;
import com.example.androidapp_slr.databinding.FragmentBasicMusicPlayerBindingImpl;
import com.example.androidapp_slr.databinding.FragmentNotOrDisconnectedBindingImpl;

/**
 * Maps each bound layout, checked by its root's tag "layout/<layout name>_0", to its binding
 * class, as the build tool's generated mapper would.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    // A root without a tag is rejected here, before the id checks, so it gets its own message
    // rather than the invalid-tag one.
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    if (layoutId == R.layout.activity_main && "layout/activity_main_0".equals(tag)) {
      return new ActivityMainBindingImpl(component, view);
    }
    if (layoutId == R.layout.fragment_basic_music_player && "layout/fragment_basic_music_player_0".equals(tag)) {
      return new FragmentBasicMusicPlayerBindingImpl(component, view);
    }
    if (layoutId == R.layout.fragment_not_or_disconnected && "layout/fragment_not_or_disconnected_0".equals(tag)) {
      return new FragmentNotOrDisconnectedBindingImpl(component, view);
    }
    // Reached when the id is none of the three layouts or the tag belongs to another one, e.g.
    // R.layout.activity_main with tag "layout/fragment_not_or_disconnected_0".
    throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Every layout id gives null here, so binding several root views at once builds nothing.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/activity_main_0".equals(tag)) return R.layout.activity_main;
    if ("layout/fragment_basic_music_player_0".equals(tag)) return R.layout.fragment_basic_music_player;
    if ("layout/fragment_not_or_disconnected_0".equals(tag)) return R.layout.fragment_not_or_disconnected;
    // 0 means no match, since Android resource ids are never 0.
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Any id other than BR._all maps to null.
    return localId == com.example.androidapp_slr.BR._all ? "_all" : null;
  }
}
