/*
 * Keeps whether a keypad exists as a Boolean object, so a null can be passed in and is returned
 * unchanged.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * Whether the central has a keypad.
 */
public class ManipulatorExistMessage {

    private final Boolean manipulatorExists;

    public ManipulatorExistMessage(Boolean manipulatorExists) {
        this.manipulatorExists = manipulatorExists;
    }

    public Boolean manipulatorExists() {
        return manipulatorExists;
    }
}
