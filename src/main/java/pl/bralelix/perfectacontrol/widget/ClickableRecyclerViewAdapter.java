/*
 * Adds row clicks to the base adapter: each bind sets a click listener on the row view, and that
 * listener reports the item, the view and the position to the one registered listener.
 */
package pl.bralelix.perfectacontrol.widget;

import android.view.View;

/**
 * A list adapter that reports clicks on its rows.
 */
public abstract class ClickableRecyclerViewAdapter<T, V extends View & Bindable<T>> extends BaseRecyclerViewAdapter<T, V> {

    private OnItemClickListener<T> onItemClickListener;

    @Override
    public void onBindViewHolder(SingleViewHolder<V> holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.getView().setOnClickListener(view -> {
            // The position is read at click time because rows can move after binding; a row with
            // no position reports -1 and is ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (onItemClickListener != null && adapterPosition >= 0) {
                onItemClickListener.onItemClick(getItems().get(adapterPosition), view, adapterPosition);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T data, View view, int position);
    }
}
