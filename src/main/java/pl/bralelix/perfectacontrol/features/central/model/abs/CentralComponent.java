package pl.bralelix.perfectacontrol.features.central.model.abs;

/**
 * A part of the central shown in a list (zone, input, output, event), updated from states of
 * type T.
 */
public abstract class CentralComponent<T> {

    /** Position of the component in the central, from 0. */
    public final int number;
    public String name;
    public boolean exists;
    public boolean selected;

    public CentralComponent(int index) {
        this.number = index;
    }

    public String getName() {
        return name;
    }

    public abstract void updateFromState(T state);
}
