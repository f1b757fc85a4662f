/*
 * Decodes one 18-byte little-endian log entry: a 4-byte seconds timestamp, a 2-byte fraction at 4,
 * a level byte at 6, a module byte at 7, a 2-byte message number at 8, and two 4-byte parameters
 * at 10 and 14. isValid decides whether LogDecoder keeps the entry.
 */
package app.log.parse;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LogRecord implements Serializable {
    private static TimeZone timeZone = TimeZone.getDefault();
    public long timestamp;
    public int fraction;
    public LogLevel level;
    public int moduleNumber;
    public int messageNumber;
    public int param0;
    public int param1;

    public LogRecord(byte[] data, int index) {
        timestamp = ByteCodec.readInt32(data, index);
        fraction = ByteCodec.readInt16(data, index+4);
        messageNumber = ByteCodec.readInt16(data, index+8);
        // The module byte is read signed, so 0x80..0xFF become negative values that pass the upper
        // bound in isValid.
        moduleNumber = data[index+7];
        level = LogLevel.fromCode(data[index+6]);
        param0 = ByteCodec.readInt32(data, index+10);
        param1 = ByteCodec.readInt32(data, index+14);
    }

    public Date toDate () {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);
        // The offset is taken for the current time rather than for the timestamp's own instant.
        int offset = timeZone.getOffset(calendar.getTimeInMillis());
        calendar.setTimeInMillis(timestamp * 1000 - offset);
        return calendar.getTime();
    }

    public boolean isValid () {
        if (level == null) return false;
        // A record is kept only with a known level, a module number of at most 100 and a message
        // number of at most 10000.
        if (100 < moduleNumber) return false;
        if (10000 < messageNumber) return false;
        return true;
    }
}
