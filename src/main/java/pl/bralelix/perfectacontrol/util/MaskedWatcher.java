package pl.bralelix.perfectacontrol.util;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

/**
 * Formats a field by a mask: 'H' takes a hex digit (shown upper-case), '#' a decimal digit, and
 * any other mask character is a separator put in by the watcher. Characters that fit no place
 * are dropped, and so is text beyond the mask.
 * For example the mask "HH:HH" turns "a1b" into "A1:B".
 */
public class MaskedWatcher implements TextWatcher {

    private final String mask;
    private boolean formatting;

    public MaskedWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting)
            return;
        String formatted = format(s.toString());
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }

    String format(String text) {
        String input = text.toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (int m = 0; m < mask.length(); m++) {
            char place = mask.charAt(m);
            if (place == 'H' || place == '#') {
                while (i < input.length() && !fits(input.charAt(i), place))
                    i++;
                if (i == input.length())
                    break;
                out.append(input.charAt(i++));
            } else {
                // A separator is written only when more input follows it.
                if (!hasMoreInput(input, i))
                    break;
                out.append(place);
                if (i < input.length() && input.charAt(i) == place)
                    i++;
            }
        }
        return out.toString();
    }

    private boolean hasMoreInput(String input, int from) {
        for (int i = from; i < input.length(); i++) {
            if (fits(input.charAt(i), 'H') || fits(input.charAt(i), '#'))
                return true;
        }
        return false;
    }

    private static boolean fits(char c, char place) {
        return place == '#' ? c >= '0' && c <= '9'
                : (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }
}
