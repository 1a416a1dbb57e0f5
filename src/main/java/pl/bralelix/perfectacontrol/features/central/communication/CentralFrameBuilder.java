/*
 * Assembles a central frame as a hex string and converts it to bytes for a CentralFrame. The
 * string holds, in order, the two control bytes, the fixed byte 0x4F, the protocol major and minor
 * numbers, four random bytes, the command type as one byte and the command's own bytes. setData
 * and a command must both be set before build, or it throws IllegalStateException. The string then
 * passes through fillTo16Bytes and is prefixed by the result of calculateBytesLength, both
 * inherited from FrameBuilder.
 */
package pl.bralelix.perfectacontrol.features.central.communication;

import java.security.SecureRandom;

import pl.bralelix.perfectacontrol.communication.Frame;
import pl.bralelix.perfectacontrol.communication.FrameBuilder;
import pl.bralelix.perfectacontrol.features.central.model.Protocol;
import pl.bralelix.perfectacontrol.util.HexUtils;

public class CentralFrameBuilder extends FrameBuilder {

    public static final int LENGTH_BYTES_COUNT = 4;

    /**
     * Boxed so that null marks control bytes not yet set by setData.
     */
    private Byte controlHi;
    private Byte controlLo;
    private Protocol protocol;

    public CentralFrameBuilder setData(byte controlHi, byte controlLo, Protocol protocol) {
        this.controlHi = controlHi;
        this.controlLo = controlLo;
        this.protocol = protocol;
        return this;
    }

    @Override
    public Frame build() {

        if (controlHi == null || controlLo == null) {
            throw new IllegalStateException("Control data is not set.");
        }

        if (protocol == null) {
            throw new IllegalStateException("Protocol data is not set.");
        }

        if (getCommand() == null) {
            throw new IllegalStateException("Command is not set.");
        }

        String packetString = "";

        packetString += HexUtils.fromByte(controlHi);
        packetString += HexUtils.fromByte(controlLo);
        packetString += "4F";

        // PROTOCOL DATA
        packetString = packetString + HexUtils.fromInt(this.protocol.getMajor());
        packetString = packetString + HexUtils.fromInt(this.protocol.getMinor());

        // Fresh random bytes are drawn on each build, so two frames for the same command differ.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[LENGTH_BYTES_COUNT];
        random.nextBytes(bytes);
        packetString += HexUtils.fromByteArray(bytes);

        // The command must be a CentralCommand, or this cast throws ClassCastException.
        packetString += HexUtils.fromInt(((CentralCommand) getCommand()).getCommandType(), 1);
        packetString += HexUtils.fromByteArray(getCommand().getBytes());
        packetString = fillTo16Bytes(packetString);

        packetString = calculateBytesLength(packetString, LENGTH_BYTES_COUNT) + packetString;
        return new CentralFrame(HexUtils.toByteArray(packetString));
    }
}
