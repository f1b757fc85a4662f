/*
 * Replaces each {} in the pattern, left to right, with the string form of the next argument; a
 * null argument gives "null".
 */
package util.codec;

import androidx.annotation.NonNull;

import java.util.Objects;

public class PlaceholderFormatter {
    public PlaceholderFormatter() {
    }

    @NonNull
    public static String format(String pattern, Object... args) {
        StringBuilder buf = new StringBuilder(pattern);
        int pos = 0;

        // Stops when either placeholders or arguments run out: format("a{}b{}", 1) gives "a1b{}",
        // and extra arguments are ignored.
        for(int idx = 0; idx < args.length && (pos = buf.indexOf("{}", pos)) != -1; ++idx) {
            buf.delete(pos, pos + "{}".length());
            String arg = Objects.toString(args[idx]);
            buf.insert(pos, arg);
            // continue searching after the inserted argument
            pos += arg.length();
        }

        return buf.toString();
    }
}
