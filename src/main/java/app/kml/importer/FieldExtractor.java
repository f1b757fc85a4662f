/*
 * Base for extractors that read one text value from a placemark and test it against a pattern.
 * Subclasses supply the raw text, and extract trims it, matches it and keeps the parsed groups
 * that the getters read. matchedGroups is reset by every extract call, so the getters reflect only
 * the latest call, while matchCount keeps counting matches. The transient fields are left out of
 * serialization.
 */
package app.kml.importer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.pipe.PipeDiameter;
import app.pipe.PipeMaterial;
import app.units2.FractionParser;

import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;

/**
 * Extracts field values from XML text
 */
public abstract class FieldExtractor implements Serializable {
    /**
     * Placeholders: {mm} becomes group 0, {in} group 1 and {*} group 2.
     */
    private String pattern = "{mm}";
    @Nullable
    private PipeMaterial material;
    @Nullable
    private PipeDiameter diameter;

    private boolean strict;

    private transient Object[] matchedGroups;
    private transient int matchCount = 0;

    @Nullable
    protected abstract String extractValue(@NonNull PlacemarkContext context);

    public String extract(PlacemarkContext context) {
        matchedGroups = null;
        String text = extractValue(context);
        if (text == null) return null;
        text = text.trim();
        // Empty text against an empty pattern counts as a match with zero groups.
        if (text.isEmpty() && pattern.isEmpty()) {
            matchCount++;
            matchedGroups = new Object[0];
            return text;
        }
        try {
            // Single quotes are doubled so MessageFormat reads them as literal text rather than
            // quoting. For example "{mm} mm" against "150 mm" parses to {"150"}.
            MessageFormat format = new MessageFormat(pattern.replace("{mm}", "{0}").replace("{in}", "{1}").replace("{*}", "{2}").replace("'", "''"));
            Object[] parsed = format.parse(text);
            // Parsing can ignore trailing text, so the values are formatted back and must equal
            // the input. "150 mm extra" parses but fails this check and stays unmatched, with text
            // still returned.
            if (text.equals(format.format(parsed))) {
                matchCount++;
                matchedGroups = parsed;
            }
        } catch (ParseException e) {}
        return text;
    }

    public PipeDiameter getDiameter() {
        if (matchedGroups == null) return null;
        return diameter;
    }

    /**
     * Group 1 is converted by FractionParser, the string "-1" gives 0, and a NumberFormatException
     * gives null.
     */
    public Double getSecondDouble() {
        if (matchedGroups == null || matchedGroups.length <= 1) return null;
        Object obj = matchedGroups[1];
        if (obj == null) return null;
        if ("-1".equals(obj)) return 0d;
        try {
            return FractionParser.parse(obj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Group 0 is parsed as a decimal number, with "-1" mapped to 0 and unparseable text to null.
     */
    public Double getFirstDouble() {
        if (matchedGroups == null || matchedGroups.length <= 0) return null;
        Object obj = matchedGroups[0];
        if (obj == null) return null;
        if ("-1".equals(obj)) return 0d;
        try {
            return Double.parseDouble(obj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public PipeMaterial getMaterial() { return matchedGroups == null ? null : material; }

    /**
     * True only when the latest extract matched and strict is set.
     */
    public boolean isMatched() {
        return matchedGroups != null && strict;
    }

    public FieldExtractor setMaterial(@Nullable PipeMaterial material) {
        this.material = material;
        return this;
    }

    public FieldExtractor setStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public FieldExtractor setPattern(@NonNull String pattern) {
        this.pattern = pattern.trim();
        return this;
    }

    @Override
    public String toString() {
        return "Scanner [patternStr=" + pattern + ", " + (material != null ? "material=" + material + ", " : "")
                + (diameter != null ? "diameter=" + diameter + ", " : "") + "getClass()=" + getClass() + "]";
    }
}
