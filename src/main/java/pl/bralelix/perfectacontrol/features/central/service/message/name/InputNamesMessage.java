/*
 * Carries the input names and settings; the list is stored as passed, and it is neither copied nor
 * checked for length.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.name;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.InputName;

/**
 * The 32 inputs with names and settings.
 */
public class InputNamesMessage {

    private final List<InputName> inputComponents;

    public InputNamesMessage(List<InputName> inputComponents) {
        this.inputComponents = inputComponents;
    }

    public List<InputName> getInputComponents() {
        return inputComponents;
    }
}
