/*
 * Carries the input states, one entry per input, as the list passed in; nothing is copied or
 * checked.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

import java.util.List;

import pl.bralelix.perfectacontrol.features.central.fragment.model.InputsState;

/**
 * States of the 32 inputs.
 */
public class InputsStateMessage {

    private final List<InputsState> inputsState;

    public InputsStateMessage(List<InputsState> inputsState) {
        this.inputsState = inputsState;
    }

    public List<InputsState> getInputsState() {
        return inputsState;
    }
}
