package pl.bralelix.perfectacontrol.features.central.service.message;

/**
 * A failure of the session that the central screen shows.
 */
public class ErrorMessage {

    public enum ErrorType {LOST_CONNECTION, INCORRECT_PASSWORD, NO_ACCESS}

    private final ErrorType type;

    public ErrorMessage(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }
}
