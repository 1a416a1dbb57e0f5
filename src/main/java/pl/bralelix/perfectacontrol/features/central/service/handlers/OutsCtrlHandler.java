package pl.bralelix.perfectacontrol.features.central.service.handlers;

import io.noties.debug.Debug;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.features.central.service.message.action.UpdatePrivilegesMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

/**
 * Decodes the OUTS_CTRL reply: byte 0 is the status, 0 done, 1 wrong password, 2 no rights. The
 * new states come with the next system state; the user's rights are read again, as after arming.
 */
public class OutsCtrlHandler implements CentralCommandHandler {

    private static final int STATUS_OK = 0;

    private final EventBus bus;

    public OutsCtrlHandler(EventBus bus) {
        this.bus = bus;
    }

    @Override
    public void handle(byte[] data) {
        if (ByteUtils.getInt(data[0]) != STATUS_OK) {
            Debug.w("Central refused to switch outputs, status %d", ByteUtils.getInt(data[0]));
        }
        bus.post(new UpdatePrivilegesMessage());
    }
}
