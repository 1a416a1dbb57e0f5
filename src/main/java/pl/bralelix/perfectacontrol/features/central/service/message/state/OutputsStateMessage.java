/*
 * Wraps a list of output states in a message; the list reference is kept as given, not copied, so
 * the getter returns that same list.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

import java.util.List;

import pl.bralelix.perfectacontrol.features.central.fragment.model.OutputsState;

/**
 * States of the 16 outputs.
 */
public class OutputsStateMessage {

    private final List<OutputsState> outputsState;

    public OutputsStateMessage(List<OutputsState> outputsState) {
        this.outputsState = outputsState;
    }

    public List<OutputsState> getOutputsState() {
        return outputsState;
    }
}
