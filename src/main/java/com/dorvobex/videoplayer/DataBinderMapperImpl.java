/*
 * Resolves data-binding objects for four layouts of this module. Each layout resource id is first
 * turned into a small internal constant through INTERNAL_LAYOUT_ID_LOOKUP. The root view's tag is
 * then checked against the tag string expected for that layout, and only a match yields that
 * layout's binding class. LayoutIdMap maps a tag back to its resource id, and BrIdMap turns
 * binding ids into names. collectDependencies returns the mappers of other modules, so layouts not
 * listed here can be resolved by them.
 */
package com.dorvobex.videoplayer;

import databinding.ActivitySplashBindingImpl;
import databinding.DialogCommonBindingImpl;
import databinding.RowPopupBindingImpl;
import databinding.RowSettingBindingImpl;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  public static final int LAYOUT_ACTIVITYSPLASH = 1;

  public static final int LAYOUT_DIALOGCOMMON = 2;

  public static final int LAYOUT_ROWPOPUP = 3;

  public static final int LAYOUT_ROWSETTING = 4;

  /**
   * Keyed by resource id. The values 1 to 4 start at one because SparseIntArray.get returns 0 for
   * a missing key, which getDataBinder treats as a layout it does not handle.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.dorvobex.videoplayer.R.layout.activity_splash, LAYOUT_ACTIVITYSPLASH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.dorvobex.videoplayer.R.layout.dialog_common, LAYOUT_DIALOGCOMMON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.dorvobex.videoplayer.R.layout.row_popup, LAYOUT_ROWPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.dorvobex.videoplayer.R.layout.row_setting, LAYOUT_ROWSETTING);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id not registered above comes back as 0, so the method falls through to null and
    // another mapper may handle it. A known layout whose root view has no tag throws instead.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYSPLASH: {
          // The tag must match exactly: for example, a row_popup view tagged with anything other
          // than layout/row_popup_0 throws rather than being bound to the wrong class.
          if ("layout/activity_splash_0".equals(tag)) {
            return new ActivitySplashBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGCOMMON: {
          if ("layout/dialog_common_0".equals(tag)) {
            return new DialogCommonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_common is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWPOPUP: {
          if ("layout/row_popup_0".equals(tag)) {
            return new RowPopupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for row_popup is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWSETTING: {
          if ("layout/row_setting_0".equals(tag)) {
            return new RowSettingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for row_setting is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
    // For every layout listed here, this overload only checks that the first view carries a tag
    // and then returns null. A null or empty array returns null at once.
    if(view == null || view.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags map to 0, the same value returned for a null tag.
    Integer tmpVal = LayoutIdMap.idsByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, so any other id yields null.
    String tmpVal = BrIdMap.namesById.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.fof.android.vlcplayer.DataBinderMapperImpl());
    return result;
  }

  public static class BrIdMap {
    public static final SparseArray<String> namesById = new SparseArray<String>(1);

    static {
      namesById.put(0, "_all");
    }
  }

  public static class LayoutIdMap {
    public static final HashMap<String, Integer> idsByTag = new HashMap<String, Integer>(4);

    static {
      idsByTag.put("layout/activity_splash_0", com.dorvobex.videoplayer.R.layout.activity_splash);
      idsByTag.put("layout/dialog_common_0", com.dorvobex.videoplayer.R.layout.dialog_common);
      idsByTag.put("layout/row_popup_0", com.dorvobex.videoplayer.R.layout.row_popup);
      idsByTag.put("layout/row_setting_0", com.dorvobex.videoplayer.R.layout.row_setting);
    }
  }
}
