package pl.bralelix.perfectacontrol.widget;

/**
 * A view that shows one item of a list.
 */
public interface Bindable<T> {
    void bind(T data);
}
