package pl.bralelix.perfectacontrol.features.central.service.message;

import java.util.List;

import pl.bralelix.perfectacontrol.features.central.model.Output;

/**
 * The outputs with their names, states and whether the user may switch them.
 */
public class OutputsMessage {

    private final List<Output> outputs;

    public OutputsMessage(List<Output> outputs) {
        this.outputs = outputs;
    }

    public List<Output> getOutputs() {
        return outputs;
    }
}
