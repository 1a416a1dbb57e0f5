/*
 * Holds the two Zone objects, updates them from zone name and zone state messages, and posts a
 * sticky ZonesMessage through sendDataToPresenter. Because the constructor marks the user as
 * received, the list is first posted once both names and states have arrived. Zone actions from
 * the screen become control commands written to the central, and the last one is remembered so
 * that ArmResend can send it again with the force flag.
 */
package pl.bralelix.perfectacontrol.features.central.service.manager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.builder.ZoneControlCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.model.Zone;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.perfectacontrol.features.central.service.message.ZonesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ArmResend;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ArmResponseObtained;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ZoneControlMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.ZoneNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.ZonesStateMessage;

/**
 * Keeps the 2 zones, merges their names and states, and sends the user's zone actions (ARM).
 * Which zones the user may see is applied by the screen, so no user rights are awaited here.
 */
public class ZoneDataManager extends DataManager {

    /**
     * Both update loops read entries 0 and 1, so each incoming list must hold at least two
     * entries.
     */
    private static final int NUMBER_OF_ZONES = 2;

    private final CentralCommunicationService service;
    /**
     * The same Zone objects are updated in place, and every ZonesMessage wraps this very list.
     */
    private final List<Zone> zones = new ArrayList<>();
    /** The last zone action, sent again with the force flag when the user forces arming. */
    private ZoneControlMessage lastZoneControlMessage;

    public ZoneDataManager(CentralCommunicationService service) {
        this.service = service;
        // Set here so sendDataToPresenter waits only for states and names.
        userReceived = true;
        for (int i = 0; i < NUMBER_OF_ZONES; i++) {
            zones.add(new Zone(i));
        }
        registerEventBus();
    }

    @Subscribe
    public void onZoneNamesMessage(ZoneNamesMessage zoneNamesMessage) {
        for (int i = 0; i < NUMBER_OF_ZONES; i++) {
            // Zone i takes entry i of the names list; any further entries are ignored.
            zones.get(i).updateFromName(zoneNamesMessage.getZoneComponents().get(i));
        }
        namesReceived = true;
        // Posts nothing until a state message has also arrived.
        sendDataToPresenter(new ZonesMessage(zones));
    }

    @Subscribe
    public void onZonesStateMessage(ZonesStateMessage zonesStateMessage) {
        for (int i = 0; i < NUMBER_OF_ZONES; i++) {
            zones.get(i).updateFromState(zonesStateMessage.getZonesState().get(i));
        }
        statesReceived = true;
        sendDataToPresenter(new ZonesMessage(zones));
    }

    @Subscribe
    public void onZoneControlMessage(ZoneControlMessage zoneControlMessage) {
        // Remembered so that onArmResend can repeat this action with force.
        lastZoneControlMessage = zoneControlMessage;
        service.writeToCentral(buildCommand(zoneControlMessage, false));
    }

    @Subscribe
    public void onArmResend(ArmResend armResend) {
        // A resend before any zone action does nothing.
        if (lastZoneControlMessage != null) {
            service.writeToCentral(buildCommand(lastZoneControlMessage, true));
        }
    }

    /**
     * A refused or needless action changes no state, so the zones are sent again to end the
     * screen's wait.
     */
    @Subscribe
    public void onArmResponseObtained(ArmResponseObtained armResponseObtained) {
        // Posts the unchanged list, with the same wait for names and states as the other posts.
        sendDataToPresenter(new ZonesMessage(zones));
    }

    private CentralCommand buildCommand(ZoneControlMessage message, boolean force) {
        int action;
        // DISABLE maps to clearing the alarm, and any mode other than DAY, NIGHT, FULL or DISABLE
        // falls to DISARM.
        switch (message.getZoneMode()) {
            case DAY:
                action = ZoneControlCommandBuilder.ARM_DAY;
                break;
            case NIGHT:
                action = ZoneControlCommandBuilder.ARM_NIGHT;
                break;
            case FULL:
                action = ZoneControlCommandBuilder.ARM_FULL;
                break;
            case DISABLE:
                action = ZoneControlCommandBuilder.CLEAR_ALARM;
                break;
            default:
                action = ZoneControlCommandBuilder.DISARM;
                break;
        }
        int delay;
        // BOTH gives both delays, IN gives only the entry delay, and any other mode gives no
        // delay.
        switch (message.getDelayMode()) {
            case BOTH:
                delay = ZoneControlCommandBuilder.BOTH_DELAYS;
                break;
            case IN:
                delay = ZoneControlCommandBuilder.ENTRY_DELAY_ONLY;
                break;
            default:
                delay = ZoneControlCommandBuilder.NO_DELAY;
                break;
        }
        // The builder takes the central's current user and the zone bit mask as given; e.g. 3
        // selects both zones.
        ZoneControlCommandBuilder builder = new ZoneControlCommandBuilder(service.getCentral().getUser())
                .controlZones(message.getZones(), action, delay);
        // Only the resend path sets the force flag.
        if (force) {
            builder.force();
        }
        return builder.build();
    }
}
