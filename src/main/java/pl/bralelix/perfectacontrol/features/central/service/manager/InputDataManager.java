/*
 * Holds the state of 32 inputs, numbered 0 to 31, and updates it from three EventBus messages
 * carrying names, states and the user's per-input permissions, publishing the list after each. A
 * control message turns the chosen lock or unlock mode into one command written to the central. It
 * then clears the state and user flags, so fresh replies are awaited. The Input objects are
 * created once and then updated in place.
 */
package pl.bralelix.perfectacontrol.features.central.service.manager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.database.domain.InputName;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.builder.InputControlCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.model.Input;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.perfectacontrol.features.central.service.message.InputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.UserMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.InputControlMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.InputNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.InputsStateMessage;

public class InputDataManager extends DataManager {

    private final int NUMBER_OF_INPUTS = 32;
    private final CentralCommunicationService service;
    private List<Input> inputs = new ArrayList<>();

    public InputDataManager(CentralCommunicationService service) {
        this.service = service;
        // One Input per position, so later handlers can index directly by input number.
        for (int i = 0; i < NUMBER_OF_INPUTS; i++) {
            inputs.add(new Input(i));
        }
        registerEventBus();
    }

    @Subscribe
    public void onInputControlMessage(InputControlMessage inputControlMessage) {
        // The builder takes the central's user, not a user from the message.
        InputControlCommandBuilder inputControlCommandBuilder = new InputControlCommandBuilder(service.getCentral().getUser());
        // An input mode outside these cases builds the command without a lock or unlock call.
        switch (inputControlMessage.getInputMode()) {
            case PERMANENTLY:
                inputControlCommandBuilder.lockPermInputs(inputControlMessage.getBitInputList());
                break;
            case TEMPORARY:
                inputControlCommandBuilder.lockTempInputs(inputControlMessage.getBitInputList());
                break;
            case UNLOCK:
                inputControlCommandBuilder.unlockInputs(inputControlMessage.getBitInputList());
                break;
        }
        CentralCommand centralCommand = inputControlCommandBuilder.build();
        service.writeToCentral(centralCommand);
        // Both flags stay false until onUserMessage and onInputsStateMessage set them again.
        userReceived = false;
        statesReceived = false;
    }

    @Subscribe
    public void onInputNamesMessage(InputNamesMessage inputNamesMessage) {
        for (InputName i : inputNamesMessage.getInputComponents()) {
            // Each name's number is used as the list position, so it must be 0 to 31.
            inputs.get(i.getNumber()).updateFromName(i);
        }
        namesReceived = true;
        sendDataToPresenter(new InputsMessage(inputs));
    }

    @Subscribe
    public void onInputsStateMessage(InputsStateMessage inputsStateMessage) {
        for (int i = 0; i < NUMBER_OF_INPUTS; i++) {
            // Expects at least 32 states, matched to inputs by position.
            inputs.get(i).updateFromState(inputsStateMessage.getInputsState().get(i));
        }
        statesReceived = true;
        sendDataToPresenter(new InputsMessage(inputs));
    }

    @Subscribe
    public void onUserMessage(UserMessage userMessage) {
        // inputs the user may not control at all cannot stay selected
        for (int i = 0; i < NUMBER_OF_INPUTS; i++) {
            // Copies the user's three permission lists by input position; each must hold at least
            // 32 entries.
            inputs.get(i).canLockTemporary = userMessage.getUser().getLockInputs().get(i);
            inputs.get(i).canLockPermanently = userMessage.getUser().getLockInputsPermanently().get(i);
            inputs.get(i).canUnlock = userMessage.getUser().getUnlockInputs().get(i);
            if (!inputs.get(i).canLockTemporary && !inputs.get(i).canLockPermanently && !inputs.get(i).canUnlock) {
                inputs.get(i).selected = false;
            }
        }
        userReceived = true;
        sendDataToPresenter(new InputsMessage(inputs));
    }
}
