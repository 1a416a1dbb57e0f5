/*
 * Routes each response frame from the alarm central to a per-command handler, and enables those
 * handlers in two stages. At construction only the system-state handler is real, and this object
 * is registered as its charset callback; every other slot holds a NullHandler. onCharsetObtained
 * stores the charset and creates the user-check and name-read handlers. The user-check handler
 * gets this object as its user callback, and onUserObtained then creates the remaining handlers
 * with the stored charset and the default EventBus. handleCentralResponse reads the slot again on
 * each call, so a slot replaced between calls applies from the next response.
 */
package pl.bralelix.perfectacontrol.features.central.service;

import android.util.Log;

import io.noties.debug.Debug;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.perfectacontrol.features.central.service.handlers.ArmHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.BypassHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.CentralCommandHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.EventReadHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.EventTextHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.NameReadHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.NullHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.OutsCtrlHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.SystemStateHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.TroubleClearHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.TroubleListHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.TroubleTextHandler;
import pl.bralelix.perfectacontrol.features.central.service.handlers.UserCheckHandler;
import pl.bralelix.perfectacontrol.util.HexUtils;

/**
 * Dispatches responses received from the central to the matching command handlers.
 */
public class CentralCommunicationHandler {

    private static final String TAG = "CentralCommunicationHandler";

    /**
     * Responses for this slot and the slots below go to a NullHandler until onUserObtained runs;
     * the user-check and name-read slots are replaced earlier, in onCharsetObtained.
     */
    private CentralCommandHandler armHandler = new NullHandler();
    private CentralCommandHandler bypassHandler = new NullHandler();
    private CentralCommandHandler eventTextHandler = new NullHandler();
    private CentralCommandHandler eventReadHandler = new NullHandler();
    private CentralCommandHandler troubleTextHandler = new NullHandler();
    private CentralCommandHandler troubleClearHandler = new NullHandler();
    private CentralCommandHandler troubleListHandler = new NullHandler();
    private CentralCommandHandler nameReadHandler = new NullHandler();
    private CentralCommandHandler userCheckHandler = new NullHandler();
    private CentralCommandHandler outsCtrlHandler = new NullHandler();

    /**
     * Created eagerly, unlike the other slots, so SYSTEM_STATE responses reach a real handler from
     * the first frame; this is where the charset and user chain begins.
     */
    private SystemStateHandler systemStateHandler = new SystemStateHandler();

    /**
     * Null until onCharsetObtained runs. The UserCheckHandler that gets this object as its user
     * callback is created only after this field is assigned, so the charset-based handlers built
     * in onUserObtained receive a set value.
     */
    private Charset charset;

    public CentralCommunicationHandler() {
        // Gives the system-state handler a way to hand over the charset, which starts the enabling
        // chain.
        systemStateHandler.setOnCharsetObtainedCallback(this);
    }

    /**
     * Each call replaces the user-check handler with a fresh instance, so a second charset report
     * restarts the user stage with the new charset.
     */
    public void onCharsetObtained(Charset charset) {
        this.charset = charset;
        Log.d(TAG, "onCharsetObtained() -> " + charset.displayName());
        userCheckHandler = new UserCheckHandler();
        ((UserCheckHandler) userCheckHandler).setOnUserObtainedCallback(this);
        // Name reads are enabled before the user is known; onUserObtained builds this handler
        // again with the same charset.
        nameReadHandler = new NameReadHandler(this.charset, EventBus.getDefault());
    }

    /**
     * Builds the handlers that need an identified user. Each call replaces all of them, and the
     * name-read handler, with fresh instances. Each one takes the default EventBus, the stored
     * charset, both, or neither.
     */
    public void onUserObtained() {
        Log.d(TAG, "onUserObtained()");

        armHandler = new ArmHandler(EventBus.getDefault());
        bypassHandler = new BypassHandler(EventBus.getDefault());
        outsCtrlHandler = new OutsCtrlHandler(EventBus.getDefault());
        eventTextHandler = new EventTextHandler(charset, EventBus.getDefault());
        eventReadHandler = new EventReadHandler();
        troubleTextHandler = new TroubleTextHandler(charset, EventBus.getDefault());
        troubleClearHandler = new TroubleClearHandler();
        troubleListHandler = new TroubleListHandler();

        nameReadHandler = new NameReadHandler(charset, EventBus.getDefault());
    }

    public void handleCentralResponse(int commandType, byte[] data)
            throws GeneralSecurityException, IOException {
        // The int code from the frame is mapped to the enum. Enum values without a case below
        // reach the default branch, and their data is dropped without any handler seeing it.
        final CentralCommandEnum command = CentralCommandEnum.fromInt(commandType);
        // Logs the raw response bytes in hex before dispatch, so every incoming frame is traced
        // even when no handler acts on it.
        Debug.d("Obtaining command from central: " + command.name() +
                ", Data: " + HexUtils.fromByteArray(data));
        switch (command) {
            case SYSTEM_STATE:
                systemStateHandler.handle(data);
                break;
            case NAME_READ:
                nameReadHandler.handle(data);
                break;
            case USER_CHECK:
                userCheckHandler.handle(data);
                break;
            case ARM:
                armHandler.handle(data);
                break;
            case BYPASS:
                bypassHandler.handle(data);
                break;
            case OUTS_CTRL:
                outsCtrlHandler.handle(data);
                break;
            case CLR_TROUBLE_MEM:
                troubleClearHandler.handle(data);
                break;
            case TROUBLE_LIST:
                troubleListHandler.handle(data);
                break;
            case TROUBLE_TEXT_READ:
                troubleTextHandler.handle(data);
                break;
            case EVENT_READ:
                eventReadHandler.handle(data);
                break;
            case EVENT_TEXT_READ:
                eventTextHandler.handle(data);
                break;
            default:
                break;
        }
    }


}
