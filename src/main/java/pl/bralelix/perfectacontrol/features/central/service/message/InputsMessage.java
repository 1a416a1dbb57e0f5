package pl.bralelix.perfectacontrol.features.central.service.message;

import java.util.List;

import pl.bralelix.perfectacontrol.features.central.model.Input;

/**
 * The inputs with their names, states and the user's rights merged.
 */
public class InputsMessage {

    private final List<Input> inputs;

    public InputsMessage(List<Input> inputs) {
        this.inputs = inputs;
    }

    public List<Input> getInputs() {
        return inputs;
    }
}
