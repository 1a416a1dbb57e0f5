/*
 * Keeps the row view with its own type, so adapters can call its methods, such as bind, without a
 * cast.
 */
package pl.bralelix.perfectacontrol.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder of one item view.
 */
public class SingleViewHolder<V extends View> extends RecyclerView.ViewHolder {

    private final V view;

    public SingleViewHolder(V view) {
        super(view);
        this.view = view;
    }

    public V getView() {
        return view;
    }
}
