package app.units2;

/**
 * Selects the formatter locale: IMPERIAL uses English, METRIC uses German.
 */
@Deprecated
public enum UnitSystem {

    /**
     * Use the International Standard Units.
     */
    METRIC,

    /**
     * Use the imperial units.
     */
    IMPERIAL,

}
