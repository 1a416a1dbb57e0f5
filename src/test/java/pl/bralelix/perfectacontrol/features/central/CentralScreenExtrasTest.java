package pl.bralelix.perfectacontrol.features.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.perfectacontrol.R;

/**
 * Troubles, events, badges, drawer, help, intro and inactivity of the central screen, against the stand-in central.
 */
public class CentralScreenExtrasTest extends CentralScreenTestBase {

    private static List<String> texts(RecyclerView list, int view) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(view)).getText().toString());
        }
        return texts;
    }

    private static Menu toolbarMenu(CentralActivity screen) {
        ShadowLooper.idleMainLooper();
        return screen.toolbar.getMenu();
    }

    @Test
    public void troublesShowTheirTextsAndClearingTheMemoryRemovesTheOnesThatAreOver() throws Exception {
        CentralActivity_ screen = connect();
        RecyclerView troubles = list(screen, 3);
        await(() -> texts(troubles, android.R.id.text1).equals(List.of("AC power loss", "Battery low")));
        assertEquals(R.drawable.trouble_high_yellow_36dp, icon(troubles, 0, android.R.id.icon1));
        assertEquals(R.drawable.trouble_low_yellow_36dp, icon(troubles, 1, android.R.id.icon1));

        await(() -> toolbarMenu(screen).findItem(R.id.action_clear_troubles).isVisible());
        assertTrue(toolbarMenu(screen).performIdentifierAction(R.id.action_clear_troubles, 0));
        await(() -> texts(troubles, android.R.id.text1).equals(List.of("AC power loss")));
        assertFalse(toolbarMenu(screen).findItem(R.id.action_clear_troubles).isVisible());

        TextView empty = ((View) troubles.getParent().getParent()).findViewById(R.id.tv_empty_list);
        assertEquals(View.GONE, empty.getVisibility());
        central.change(state -> state.troubles.clear());
        await(() -> troubles.getChildCount() == 0 && empty.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.empty_troubles), empty.getText().toString());
    }
}
