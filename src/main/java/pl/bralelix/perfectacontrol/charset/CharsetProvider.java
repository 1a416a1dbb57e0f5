package pl.bralelix.perfectacontrol.charset;

import java.nio.charset.Charset;

/**
 * The single-byte charset a central writes its names and texts in, chosen by the country
 * (language) number it reports in its system state: 0 Polish, 1 English, 2 German, 3 Czech,
 * 4 Slovak, 5 Hungarian, 6 Romanian, 7 Russian, 8 Ukrainian, 9 Greek, 10 Turkish. Any other
 * number is read as Western European.
 */
public final class CharsetProvider {

    private CharsetProvider() {
    }

    public static Charset forCountryNumber(int countryNumber) {
        switch (countryNumber) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
                return Charset.forName("windows-1250");
            case 7:
            case 8:
                return Charset.forName("windows-1251");
            case 9:
                return Charset.forName("windows-1253");
            case 10:
                return Charset.forName("windows-1254");
            default:
                return Charset.forName("windows-1252");
        }
    }
}
