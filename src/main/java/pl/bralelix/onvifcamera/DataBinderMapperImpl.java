/*
 * Maps the camera module's one binding layout to its binding class. getDataBinder turns a layout
 * resource id into the internal constant, checks the root view's tag and builds
 * FVideoStreamBindingImpl. getLayoutId and convertBrIdToString answer the reverse lookups from two
 * static tables.
 */
package pl.bralelix.onvifcamera;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.bralelix.onvifcamera.databinding.FVideoStreamBindingImpl;

/**
 * Data-binding mapper of the camera module: its one binding layout, f_video_stream.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * The internal constant must stay above zero, because a miss in the lookup table reads as 0.
     */
    private static final int LAYOUT_FVIDEOSTREAM = 1;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.f_video_stream, LAYOUT_FVIDEOSTREAM);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for an id not in the table, so any other layout skips
        // straight to null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // The data-binding compiler writes this tag into the layout root; a view inflated
            // without data binding has none.
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (localizedLayoutId == LAYOUT_FVIDEOSTREAM) {
                // Only the tag for variant 0 of the layout is accepted; any other tag on this
                // layout throws.
                if ("layout/f_video_stream_0".equals(tag)) {
                    return new FVideoStreamBindingImpl(component, view);
                }
                throw new IllegalArgumentException("The tag for f_video_stream is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout here is built from several root views, so both branches give null.
        if (views == null || views.length == 0) {
            return null;
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // Maps a layout tag back to the layout resource id; an unknown tag gives 0.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 ("_all") is known; any other id gives null.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // No other module's mapper is chained behind this one.
        return new ArrayList<>(0);
    }

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<>(1);

        static {
            sKeys.put(0, "_all");
        }
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<>(1);

        static {
            sKeys.put("layout/f_video_stream_0", R.layout.f_video_stream);
        }
    }
}
