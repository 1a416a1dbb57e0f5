package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * Whether the trouble list is being read.
 */
public class FetchTroublesMessage {

    private final boolean fetching;

    public FetchTroublesMessage(boolean fetching) {
        this.fetching = fetching;
    }

    public boolean isFetching() {
        return fetching;
    }
}
