/*
 * Hands key/value pairs from a placemark's HTML description to a PairMatcher until it accepts one.
 * Table rows are tried first, with line-separated "key: value" text as the fallback. Parsed Jsoup
 * documents are cached per description string in a WeakHashMap, so several extractors on one
 * placemark share a parse, and an entry can vanish once its key string is no longer referenced.
 */
package app.kml.importer;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlTableParser {
    private static final Pattern lineBreakPattern = Pattern.compile("(?si)<br/?>");
    private static final Map<String, Document> documentCache = new WeakHashMap<>();
    public interface PairMatcher {
        public boolean accept(String key, String value);
    }

    public static void scanDescription(PlacemarkContext context, PairMatcher matcher) {
        String description = context.getDescription();
        if (description == null) return;
        Document dd = documentCache.get(description);
        if (dd == null) {
            dd = Jsoup.parse(description);
            documentCache.put(description, dd);
        }
        Elements rows = dd.select("tr");
        boolean hasData = false;
        for (Element row : rows) {
            Elements headers = row.select("th");
            Elements cells = row.select("td");
            int hs = headers.size();
            int cs = cells.size();
            // A row with both th and td pairs its first header with its first cell, and a row with
            // two or more cells pairs its first and second cells. Both can be offered for the same
            // row.
            if (hs > 0 && cs > 0) {
                if (matcher.accept(headers.get(0).text(), cells.get(0).text())) return;
            }
            if (cs > 1) {
                if (matcher.accept(cells.get(0).text(), cells.get(1).text())) return;
            }
            // Any tr element, even one yielding no pair, marks the description as a table and
            // disables the fallback.
            hasData = true;
        }
        if (hasData) return;

        // Splits on <br> or <br/> in any case. A part must split into exactly two pieces on ':',
        // so "Diameter: 150" gives a pair while "Time: 10:30" is skipped.
        String parts[] = lineBreakPattern.split(description);
        for (String part : parts) {
            String pair[] = part.split(":");
            if (pair.length != 2) continue;
            if (matcher.accept(pair[0].trim(), pair[1].trim())) return;
        }
    }
}
