/*
 * Turns raw log buffers into LogRecord objects and renders them as text, using a JSON description
 * file passed to the constructor. The JSON supplies a ModuleNames array matched by ModuleNo and a
 * MessageDescriptions array matched by LogNum, and both are searched linearly on every lookup.
 * parse fills the shared records list in 18-byte steps, while formatRecord and the getters resolve
 * module and message numbers against the JSON. Missing entries produce "unknown" text rather than
 * errors; malformed JSON rethrows JSONException unchecked.
 */
package app.log.parse;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LogDecoder implements Serializable {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(LogDecoder.class);
    /**
     * Read once when the class loads and used to shift record timestamps in formatRecord.
     */
    private static TimeZone timeZone = TimeZone.getDefault();

    private JSONObject descriptions;
    /**
     * Created by the constructor and reused; parse clears it or appends to it, and getRecords
     * hands out this same list.
     */
    private List<LogRecord> records = null;

    public LogDecoder(String message) {
        try {
            // Null or empty input is rejected before parsing; this IllegalArgumentException passes
            // through, because only JSONException is caught.
            if (message == null || message.isEmpty()) {
                throw new IllegalArgumentException("descriptions file cannot be null");
            }

            records = new ArrayList<>();
            JSONTokener parser = new JSONTokener(message);
            descriptions = new JSONObject(parser);
        } catch (JSONException e) {
            // JSONException is rethrown as is but unchecked, so the constructor declares no
            // checked exception.
            throw sneakyThrow(e);
        }
    }

    private List<String> formatRecords() {
        List<String> messages = new ArrayList<>();
        for (LogRecord record : records) {
            messages.add(formatRecord(record));
        }
        return messages;
    }

    private String formatMessage(String pattern, int value) {
        if (pattern.contains("%")) {
            // Float patterns such as %f, %5f or %.2f reinterpret the int's bits as a float; for
            // example, 0x3F800000 prints as 1.000000 with %f.
            if (pattern.matches("(.*)\\%[0-9]?\\.?[0-9]?[f](.*)")) {
                pattern = String.format(pattern, Float.intBitsToFloat(value));
            } else if (pattern.matches("(.*)\\%s(.*)")) {
                String text = null;
                try {
                    // Unused slots at the end of the array stay zero and decode as NUL characters
                    // at the end of the text.
                    text = new String(toBytes(value), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If decoding fails, text stays null and String.format prints it as "null".
                    logger.error(e.getMessage());
                }
                pattern = String.format(pattern, text);
            } else {
                // Any other pattern, such as %d or %x, receives the int unchanged.
                pattern = String.format(pattern, value);
            }
        }
        return pattern;
    }

    private JSONObject findModule(int number) {
        try {
            JSONArray modules = descriptions.getJSONArray("ModuleNames");
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);
                // optInt yields -1 for entries without ModuleNo, so such entries match only a
                // request for -1.
                if (number == module.optInt("ModuleNo", -1)) {
                   return module;
                }
            }
            // Callers turn a null result into "unknown module" text.
            return null;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    private JSONObject findMessage(int number) {
        try {
            JSONArray descriptions = this.descriptions.getJSONArray("MessageDescriptions");
            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject description = descriptions.getJSONObject(i);
                if (description.optInt("LogNum", -1) == number) {
                    return description;
                }
            }
            return null;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    private String levelName(LogLevel level) {
        return level.toString();
    }

    private byte[] toBytes (int x) {
        byte[] bytes = new byte[4];
        // Packs the nonzero bytes, low first, at the front; 0x00410042 becomes {0x42, 0x41, 0, 0}.
        for (int i = 0, j = 0; i < 4; i++) {
            bytes[j] = (byte) x;
            // j advances only past a nonzero byte, so a zero byte is overwritten by the next one.
            if (bytes[j] != 0) j++;
            x = x >> 8;
        }
        return bytes;
    }

    public String formatRecord(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        // timestamp
        Date date = new Date(record.timestamp * 1000 + (record.fraction*1000/0x8000) - timeZone.getOffset(record.timestamp*1000));
        // The Date above adds the fraction as 1/32768 s (0x4000 adds 500 ms) and subtracts the
        // zone offset; a new formatter is built on each call.
        sb.append(new SimpleDateFormat("dd.MM.yyyy HH.mm.ss.SSS", Locale.getDefault()).format(date));
        sb.append(" ");
        // level
        sb.append(levelName(record.level)).append(" ");
        // module
        JSONObject module = findModule(record.moduleNumber);
        if (module == null) {
            sb.append(" unknown module number: ").append(record.moduleNumber);
        } else {
            sb.append(" module: ").append(module.optString("Name", "-"));
        }
        // message
        JSONObject description = findMessage(record.messageNumber);
        if (description == null) {
            sb.append(" unknown message number: ").append(record.messageNumber);
        } else {
            sb.append(" -> ").append(description.optString("MsgTxt", "-"));
            // Parameters are widened to long before hex printing, so a negative int shows sign
            // extension; -1 prints as ffffffffffffffff.
            sb.append(" -> ").append(description.optString("Msg0", "-")).append(": ").append(Long.toHexString(record.param0));
            sb.append(" -> ").append(description.optString("Msg1", "-")).append(": ").append(Long.toHexString(record.param1));
        }
        return sb.toString();
    }

    /**
     * Returns the live list, so later calls to parse change what the caller sees.
     */
    public List<LogRecord> getRecords() {
        return records;
    }

    public String getMessageText(int number) {
        JSONObject description = findMessage(number);
        if (description == null) {
            return "unknown message number: " + number;
        } else {
            return description.optString("MsgTxt", "Log message has no text");
        }
    }

    /**
     * Decodes consecutive 18-byte records from data between from (inclusive) and to (exclusive).
     * With listening false the list is cleared first; otherwise records are appended. A trailing
     * partial record is ignored, and records failing isValid are skipped.
     */
    public void parse(byte[] data, int from, int to, boolean listening) {
        if (!listening) {
            records.clear();
        }
        while (from+18 <= to) {
            LogRecord record = new LogRecord(data, from);
            if (record.isValid()) {
                records.add(record);
            }
            from += 18;
        }
    }

    public String getMsg0Text(int number, int parameter) {
        JSONObject description = findMessage(number);
        if (description == null) {
            return "unknown message number: " + number;
        } else {
            // A missing Msg0 gives an empty pattern, which formatMessage returns unchanged because
            // it holds no %.
            String pattern = description.optString("Msg0");
            return formatMessage(pattern, parameter);
        }
    }

    public String getMsg1Text(int number, int parameter) {
        JSONObject description = findMessage(number);
        if (description == null) {
            return "unknown message number: " + number;
        } else {
            String pattern = description.optString("Msg1");
            return formatMessage(pattern, parameter);
        }
    }

    public String getModuleName(int moduleNumber) {
        JSONObject module = findModule(moduleNumber);
        if (module == null) {
            return "unknown module ("+moduleNumber+")";
        } else {
            return module.optString("Name", "Module has no name");
        }
    }

    /**
     * Only the low byte of l is used, so 0x103 gives LOG_ERROR; codes outside 0..7 give null.
     */
    public LogLevel toLevel(int l) {
        return LogLevel.fromCode((byte) l);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Formatted records are joined with no separator between them.
        for (String record : formatRecords()) {
            stringBuilder.append(record);
        }
        return stringBuilder.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates; the return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
