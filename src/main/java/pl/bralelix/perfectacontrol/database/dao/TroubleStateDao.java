/*
 * Reads the trouble states stored for a central.
 */
package pl.bralelix.perfectacontrol.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;

public class TroubleStateDao extends BaseDaoImpl<TroubleState, Long> {

    public TroubleStateDao(ConnectionSource connectionSource, Class<TroubleState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Rows come back in ascending trouble index, so a position in the list follows index order
     * rather than insertion order.
     */
    public List<TroubleState> getTroubleStatesAllForCentral(Central central) throws SQLException {
        return queryBuilder().orderBy(TroubleState.INDEX, true).where()
                .eq(TroubleState.CENTRAL, central.getId())
                .query();
    }
}
