package pl.bralelix.perfectacontrol.features.central.service.handlers;

import io.noties.debug.Debug;

import pl.bralelix.perfectacontrol.util.ByteUtils;

/**
 * Decodes the CLR_TROUBLE_MEM reply: byte 0 is the status, 0 done, 1 wrong password, 2 no
 * rights. A cleared memory changes the trouble checksum of the next system state, which reads
 * the trouble list again.
 */
public class TroubleClearHandler implements CentralCommandHandler {

    @Override
    public void handle(byte[] data) {
        Debug.d("Trouble memory clearing status %d", ByteUtils.getInt(data[0]));
    }
}
