/*
 * Carries the output names and settings; the list is stored as passed, and it is neither copied
 * nor checked for length.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.name;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.OutputName;

/**
 * The 16 outputs with names and settings.
 */
public class OutputNamesMessage {

    private final List<OutputName> outputComponents;

    public OutputNamesMessage(List<OutputName> outputComponents) {
        this.outputComponents = outputComponents;
    }

    public List<OutputName> getOutputComponents() {
        return outputComponents;
    }
}
