/*
 * Keeps a list of items and binds item i to row i: RecyclerView asks for a row view through
 * onCreateItemView, gets it wrapped in a SingleViewHolder, and then bind is called with the item
 * at the row's position.
 */
package pl.bralelix.perfectacontrol.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter whose rows are {@link Bindable} views made by {@link #onCreateItemView}.
 */
public abstract class BaseRecyclerViewAdapter<T, V extends View & Bindable<T>> extends RecyclerView.Adapter<SingleViewHolder<V>> {

    /**
     * The adapter reads this list directly, and getItems hands out the same list, so a change made
     * through it needs a notify call from the caller.
     */
    private List<T> items = new ArrayList<>();

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    @Override
    public SingleViewHolder<V> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SingleViewHolder<>(onCreateItemView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(SingleViewHolder<V> holder, int position) {
        holder.getView().bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    public void setList(List<T> items) {
        this.items = items;
    }

    public void add(T item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void addAll(Collection<? extends T> newItems) {
        items.addAll(newItems);
        // The range starts at the old size: 3 items plus 2 new ones give start 3 and count 2.
        notifyItemRangeInserted(items.size() - newItems.size(), newItems.size());
    }

    public void clear() {
        items.clear();
    }
}
