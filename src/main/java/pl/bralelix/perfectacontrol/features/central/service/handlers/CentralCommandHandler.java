package pl.bralelix.perfectacontrol.features.central.service.handlers;

/**
 * Decodes the payload of one kind of central reply.
 */
public interface CentralCommandHandler {

    void handle(byte[] data);
}
