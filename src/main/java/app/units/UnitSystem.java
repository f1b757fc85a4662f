/*
 * Pairs the metric and imperial systems with a length abbreviation, mm or in.
 */
package app.units;

public enum UnitSystem {
    METRIC("metricSystem", "mm") {
    },
    IMPERIAL("imperialSystem", "in") {
    };

    private String abbreviation;

    public String getAbbreviation() {
        return abbreviation;
    }

    UnitSystem(String key, String abbreviation) {
        this.abbreviation = abbreviation;
    }
}
