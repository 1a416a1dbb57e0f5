/*
 * Binding type for layout f_video_stream, which declares no variables and exposes only its root
 * ConstraintLayout. The static inflate and bind methods go through DataBindingUtil, which reaches
 * the module mapper and gets back an FVideoStreamBindingImpl.
 */
package pl.bralelix.onvifcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import pl.bralelix.onvifcamera.R;

/**
 * Binding of layout f_video_stream (no variables), in the shape the data-binding compiler gives.
 */
public abstract class FVideoStreamBinding extends ViewDataBinding {

    @NonNull
    public final ConstraintLayout constraintLayout;

    protected FVideoStreamBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                  ConstraintLayout constraintLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.constraintLayout = constraintLayout;
    }

    @NonNull
    public static FVideoStreamBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                              boolean attachToRoot) {
        // Inflates the layout and binds it in one step; attachToRoot works as it does for
        // LayoutInflater.
        return DataBindingUtil.inflate(inflater, R.layout.f_video_stream, root, attachToRoot);
    }

    @NonNull
    public static FVideoStreamBinding bind(@NonNull View view) {
        // For a view already inflated from f_video_stream; its root must still carry the layout
        // tag, or the mapper throws.
        return DataBindingUtil.bind(view);
    }
}
