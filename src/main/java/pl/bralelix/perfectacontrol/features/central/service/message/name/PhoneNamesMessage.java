/*
 * Carries the phone names; the list is stored as passed and returned without copying or checking
 * its size.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.name;

import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Name;

/**
 * The 8 phone names.
 */
public class PhoneNamesMessage {

    private final List<Name> phoneComponents;

    public PhoneNamesMessage(List<Name> phoneComponents) {
        this.phoneComponents = phoneComponents;
    }

    public List<Name> getPhoneComponents() {
        return phoneComponents;
    }
}
