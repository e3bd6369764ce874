package de.beltatix.phonerset.Platform;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LcidCountryMapper {

    /**
     * Values are upper-case two-letter country codes; lookups upper-case their input to match.
     */
    private static final Map<Integer, List<String>> LCID_TO_COUNTRY = new HashMap<>();

    static {
        // Beispiel-Mapping (LCID → Länder-ISO-Codes)
        LCID_TO_COUNTRY.put(1033, List.of("US"));    // en-US
        LCID_TO_COUNTRY.put(2057, List.of("GB"));    // en-GB
        LCID_TO_COUNTRY.put(3081, List.of("AU"));    // en-AU
        LCID_TO_COUNTRY.put(4105, List.of("CA"));    // en-CA
        LCID_TO_COUNTRY.put(5129, List.of("NZ"));    // en-NZ (Neuseeland)
        LCID_TO_COUNTRY.put(6153, List.of("IE"));    // en-IE (Irland)
        LCID_TO_COUNTRY.put(7177, List.of("ZA"));    // en-ZA (Südafrika)

        LCID_TO_COUNTRY.put(10249, List.of("BZ")); //BZ Belize
        // One LCID may cover several countries; a country is matched if it appears in any list.
        LCID_TO_COUNTRY.put(9225, List.of("AG", "BS", "BB", "DM", "GD", "JM", "KN", "LC", "VC", "TT")); // (Karibik: en-AG, en-BS, en-BB, en-DM, en-GD, en-JM, en-KN, en-LC, en-VC, en-TT)
    }

    /**
     * Gibt die Länder für eine LCID zurück.
     */
    public static List<String> getCountriesForLcid(int lcid) {
        // An unknown LCID yields an empty list, so membership checks on it are false rather than
        // throwing.
        return LCID_TO_COUNTRY.getOrDefault(lcid, Collections.emptyList());
    }

    /**
     * Prüft, ob ein Land mit einer LCID assoziiert ist.
     */
    public static boolean isCountrySupported(int lcid, String countryIso) {
        // countryIso must not be null. Locale.ROOT keeps upper-casing independent of the device
        // locale, so "us" becomes "US" everywhere.
        return getCountriesForLcid(lcid).contains(countryIso.toUpperCase(Locale.ROOT));
    }

    /**
     * Linear scan over every LCID list; null or empty input returns false without scanning.
     */
    public static boolean isCountryInAnyLcid(String countryIso) {
        // Prüfe auf null oder leeren String
        if (countryIso == null || countryIso.isEmpty()) {
            return false;
        }

        // Normalisiere Eingabe zu Großbuchstaben
        String normalizedIso = countryIso.toUpperCase(Locale.ROOT);

        // Suche in allen LCID-Ländern
        for (List<String> countries : LCID_TO_COUNTRY.values()) {
            if (countries.contains(normalizedIso)) {
                return true;
            }
        }
        return false;
    }
}
