package pl.bralelix.perfectacontrol.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * When characters are deleted anywhere but at the end, the rest of the text after them goes too,
 * so a masked value is never shifted across its separators.
 */
public class RemovingToEndWatcher implements TextWatcher {

    private int removeFrom = -1;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        removeFrom = count > after && start + count < s.length() ? start + after : -1;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (removeFrom >= 0 && removeFrom < s.length()) {
            int from = removeFrom;
            removeFrom = -1;
            s.delete(from, s.length());
        }
    }
}
