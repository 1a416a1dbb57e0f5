/*
 * Declares the single method through which an implementer exposes its current Central.
 */
package pl.bralelix.perfectacontrol.features.management;

import pl.bralelix.perfectacontrol.database.domain.Central;

public interface CentralDataProvider {
    Central getCentral();
}
