/*
 * Carries the expander names; the list is stored as passed and returned without copying or
 * checking its size.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.name;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Name;

/**
 * The 32 expander names.
 */
public class ExpanderNamesMessage {

    private final List<Name> expanderComponents;

    public ExpanderNamesMessage(List<Name> expanderComponents) {
        this.expanderComponents = expanderComponents;
    }

    public List<Name> getExpanderComponents() {
        return expanderComponents;
    }
}
