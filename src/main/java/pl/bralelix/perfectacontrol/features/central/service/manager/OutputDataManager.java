/*
 * Keeps a fixed list of 16 Output objects, indexed by output number, and updates them from name,
 * state and user messages. Each handler sets its received flag in DataManager and sends the whole
 * list to the presenter. An OutputControlMessage becomes an on or off command built for the
 * central's user and written to the central. After the write, the user and state flags are cleared
 * so that both must arrive again.
 */
package pl.bralelix.perfectacontrol.features.central.service.manager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.database.domain.OutputName;
import pl.bralelix.perfectacontrol.features.central.communication.builder.OutputControlCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.model.Output;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.perfectacontrol.features.central.service.message.OutputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.UserMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.OutputControlMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.OutputNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.OutputsStateMessage;

/**
 * Keeps the 16 outputs, merges names, states and which outputs the user may switch, and sends
 * the user's switching (OUTS_CTRL). Like inputs, the list is sent again only after the central's
 * new states and the user's rights have both come back.
 */
public class OutputDataManager extends DataManager {

    /**
     * Output numbers and list indexes run from 0 to 15; a name number outside that range throws
     * from the list lookup.
     */
    private static final int NUMBER_OF_OUTPUTS = 16;

    private final CentralCommunicationService service;
    private final List<Output> outputs = new ArrayList<>();

    public OutputDataManager(CentralCommunicationService service) {
        this.service = service;
        for (int i = 0; i < NUMBER_OF_OUTPUTS; i++) {
            outputs.add(new Output(i));
        }
        registerEventBus();
    }

    @Subscribe
    public void onOutputNamesMessage(OutputNamesMessage outputNamesMessage) {
        for (OutputName outputName : outputNamesMessage.getOutputComponents()) {
            // The name's number is used directly as the list index.
            outputs.get(outputName.getNumber()).updateFromName(outputName);
        }
        namesReceived = true;
        sendDataToPresenter(new OutputsMessage(outputs));
    }

    @Subscribe
    public void onOutputsStateMessage(OutputsStateMessage outputsStateMessage) {
        for (int i = 0; i < NUMBER_OF_OUTPUTS; i++) {
            // The state list must hold at least 16 entries, matched to outputs by position.
            outputs.get(i).updateFromState(outputsStateMessage.getOutputsState().get(i));
        }
        statesReceived = true;
        sendDataToPresenter(new OutputsMessage(outputs));
    }

    @Subscribe
    public void onUserMessage(UserMessage userMessage) {
        for (int i = 0; i < NUMBER_OF_OUTPUTS; i++) {
            // The user's controllable outputs list is read by position and must also hold at least
            // 16 entries.
            outputs.get(i).controllable = userMessage.getUser().getControllableOutputs().get(i);
            // An output the user may no longer switch is unselected, so a selection never carries
            // it into a control command.
            if (!outputs.get(i).controllable) {
                outputs.get(i).selected = false;
            }
        }
        userReceived = true;
        sendDataToPresenter(new OutputsMessage(outputs));
    }

    @Subscribe
    public void onOutputControlMessage(OutputControlMessage outputControlMessage) {
        OutputControlCommandBuilder builder = new OutputControlCommandBuilder(service.getCentral().getUser());
        // ARM switches the selected outputs on and DISARM switches them off; both take the same
        // bit list of outputs.
        switch (outputControlMessage.getOutputMode()) {
            case ARM:
                builder.armOutputs(outputControlMessage.getBitOutputList());
                break;
            case DISARM:
                builder.disarmOutputs(outputControlMessage.getBitOutputList());
                break;
        }
        service.writeToCentral(builder.build());
        // Cleared after the write, so the new states and the user's rights must both come back
        // before the data counts as complete again.
        userReceived = false;
        statesReceived = false;
    }
}
