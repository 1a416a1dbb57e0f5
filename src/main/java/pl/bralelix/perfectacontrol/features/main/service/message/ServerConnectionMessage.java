package pl.bralelix.perfectacontrol.features.main.service.message;

/**
 * Posted (sticky) when the main screen has bound {@code ServerCommunicationService}.
 */
public class ServerConnectionMessage {
}
