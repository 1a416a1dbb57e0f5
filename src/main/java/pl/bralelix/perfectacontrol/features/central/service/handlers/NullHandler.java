package pl.bralelix.perfectacontrol.features.central.service.handlers;

/**
 * Drops replies that arrive before their handler can work.
 */
public class NullHandler implements CentralCommandHandler {

    @Override
    public void handle(byte[] data) {
    }
}
