/*
 * Carries the count of unseen events as an unchecked int, so any value passes.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

/**
 * Events not yet seen.
 */
public class NewEventCountMessage {

    private final int count;

    public NewEventCountMessage(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
