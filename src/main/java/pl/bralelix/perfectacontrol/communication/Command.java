package pl.bralelix.perfectacontrol.communication;

/**
 * Something that can be sent in a frame: its bytes form the frame's payload.
 */
public abstract class Command {

    public abstract byte[] getBytes();
}
