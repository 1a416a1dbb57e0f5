/*
 * Carries the user names; the list is stored as passed and returned without copying or checking
 * its size.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.name;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Name;

/**
 * The 16 user names.
 */
public class UserNamesMessage {

    private final List<Name> userComponents;

    public UserNamesMessage(List<Name> userComponents) {
        this.userComponents = userComponents;
    }

    public List<Name> getUserComponents() {
        return userComponents;
    }
}
