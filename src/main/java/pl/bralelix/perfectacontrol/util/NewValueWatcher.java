package pl.bralelix.perfectacontrol.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reports the field's text each time it ends up different from the last reported value.
 */
public abstract class NewValueWatcher implements TextWatcher {

    private String lastValue;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = s.toString();
        if (!value.equals(lastValue)) {
            lastValue = value;
            onNewValue(value);
        }
    }

    public abstract void onNewValue(String value);
}
