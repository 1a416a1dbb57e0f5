package pl.bralelix.perfectacontrol.widget;

import java.util.List;

import pl.bralelix.perfectacontrol.R;

/**
 * Checks a field value against chained rules. The first rule that fails gives the error; later
 * rules are then skipped.
 */
public class Validator {

    private final String value;
    private Integer errorStringId;

    public Validator(String value) {
        this.value = value == null ? "" : value;
    }

    public Validator notEmpty() {
        if (errorStringId == null && value.isEmpty())
            errorStringId = R.string.error_empty;
        return this;
    }

    /**
     * Length from min to max characters, both inclusive; a null bound is not checked.
     */
    public Validator length(Integer min, Integer max) {
        if (errorStringId == null) {
            if (min != null && value.length() < min)
                errorStringId = R.string.error_too_short;
            else if (max != null && value.length() > max)
                errorStringId = R.string.error_too_long;
        }
        return this;
    }

    /**
     * The value must not be one of the taken values; otherwise the error is errorStringId.
     */
    public Validator notIn(List<String> taken, int errorStringId) {
        if (this.errorStringId == null && taken.contains(value))
            this.errorStringId = errorStringId;
        return this;
    }

    /**
     * The string resource of the first failed rule, or null when the value passed them all.
     */
    public Integer getErrorStringId() {
        return errorStringId;
    }
}
