/*
 * Carries the central's language number as a plain int; no range is checked here.
 */
package pl.bralelix.perfectacontrol.features.central.service.message.state;

/**
 * The central's language (country) number.
 */
public class LanguageStateMessage {

    private final int language;

    public LanguageStateMessage(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
    }
}
