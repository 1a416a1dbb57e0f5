/*
 * Shared by the central command builders: build() returns the finished CentralCommand.
 */
package pl.bralelix.perfectacontrol.features.central.communication.builder;

import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;

public interface CentralCommandBuilder {

    CentralCommand build();
}
