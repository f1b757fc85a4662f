/*
 * Decodes and encodes a schedule chunk made of an uptime in seconds, an owner id, a byte-counted
 * list of schedule entries and a name. Up to three optional trailing fields follow (a flags byte,
 * an extra string and a channel list), and each is read only while bytes remain. The inner classes
 * each read or write their own slice of the stream, and the outer readFrom and writeTo call them
 * in sequence. writeTo always writes flags, writes extra only when it is set, and writes channels
 * only after extra, so a reader meets them in the same order.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@ChunkId("D2")
public class ScheduleRecords<DT, TI> extends Chunk<DT, TI> {

  /**
   * Wraps a count of seconds and prints it as days, hours and minutes, dropping the leftover
   * seconds. For example, 90061 prints as "1 days, 1 hours, 1 minutes".
   */
  public class Uptime {
    private int seconds;

    public Uptime (int seconds) {
      this.seconds = seconds;
    }

    @Override
    public String toString () {
      int days = seconds / 86400;
      int hours = (seconds % 86400) / 3600;
      int minutes = (seconds % 3600) / 60;
      return String.format("%d days, %d hours, %d minutes\r", days, hours, minutes);
    }
  }

  /**
   * Read failures are logged and thrown. Write failures are logged, not thrown.
   */
  public class ChannelMapping {
    int channel;
    int physicalId;

    public ChannelMapping (ChunkDataInput data) throws IOException {
      try {
        this.channel = data.readInt24();
        this.physicalId = data.readInt();
      }
      catch (IOException e) {
        logger.error(e.getMessage());
        throw e;
      }
    }

    public void write (ChunkDataOutput data) {
      try {
        data.writeInt24(this.channel);
        data.writeInt16(this.physicalId);
      }
      catch (IOException e) {
        logger.error(e.getMessage());
      }
    }

    @Override
    public String toString () {
      return String.format("channel: %d - physical id %d \r", channel, physicalId);
    }
  }

  /**
   * One scheduled action. A repetition of 0 means time is a one-shot timestamp; any other value
   * means time is a repeating time of day.
   */
  public static class ScheduleEntry {
    private static final TimeZone timeZone = TimeZone.getDefault();
    int id;
    int repetition;
    int func;
    int weekdays;
    long time;
    int state;
    int param;

    /**
     * A read failure is logged and not rethrown, so the entry keeps the fields read so far and the
     * rest stay zero.
     */
    public ScheduleEntry (ChunkDataInput data) {
      try {
        this.id = data.readByte();
        this.repetition = data.readByte();
        this.func = data.readByte();
        this.weekdays = data.readByte();
        this.time = data.readIntField();
        data.readIntField(); // skipped
        data.readByte(); // skipped
        this.state = data.readByte();
        this.param = data.readIntField();
        data.readIntField(); // skipped
      }
      catch (IOException e) {
        logger.error(e.getMessage());
      }
    }

    /**
     * Splits time into hours, minutes and seconds without zero padding; for example, 3725 gives
     * "1:2:5".
     */
    private String formatRepetition () {
      int h = (int)(time / 3600);
      int z = (int)((time - (h * 3600)) / 60);
      int s = (int)((time - (h * 3600) - (z * 60)));
      return h + ":" + z + ":" + s;
    }

    String formatOneShot () {
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss", Locale.getDefault());
      // Subtracts the default zone's offset at that instant before formatting in the same zone.
      // The two shifts largely cancel, so the printed fields follow the stored seconds.
      long offset = timeZone.getOffset(time * 1000L);
      Date d = new Date((time * 1000L) - offset);
      return sdf.format(d);
    }

    /**
     * Writes zeros where the constructor skips bytes, keeping each entry the same size as on read.
     */
    public void write (ChunkDataOutput data) {
      try {
        data.writeByte((byte)this.id);
        data.writeByte((byte)this.repetition);
        data.writeByte((byte)this.func);
        data.writeByte((byte)this.weekdays);
        data.writeIntField((int)this.time);
        data.writeIntField(0);
        data.writeByte((byte)0);
        data.writeByte((byte)this.state);
        data.writeIntField(this.param);
        data.writeIntField(0);
      }
      catch (IOException e) {
        logger.error(e.getMessage());
      }
    }

    @Override
    public String toString () {
      String str = repetition == 0 ? "\r\nOne Shot:   " + formatOneShot() : "\r\nRepetitive: "
        + formatRepetition();
      str = str + "\t ID:" + id + "\t func:" + func + "\t weekdays: " + weekdays + "\t param:" + param + "\t state: ";
      // Any nonzero state prints as done.
      if (state == 0) {
        str = str + "scheduled";
      }
      else {
        str = str + "done";
      }
      return str;
    }
  }

  private static Logger               logger        = LoggerFactory.getLogger(ScheduleRecords.class);
  public Uptime                       schedule;
  public int                          ownerId;
  public List<ScheduleEntry>          scheduleEntries;
  public String                       name;
  public short flags = 0x00;
  public String                       extra;
  public List<ChannelMapping>         channels;

  @Override public void readFrom (ChunkDataInput data, PackedDateTimeAdapter<?,DT,TI> TheCalendar) throws IOException {
    this.schedule = new Uptime(data.readIntField());
    this.ownerId = data.readIntField();
    // The count is a signed byte, so a value above 127 reads as negative and no entries are read.
    byte entryCount = data.readByte();
    this.scheduleEntries = new ArrayList<ScheduleEntry>();
    for (int i = 0;i < entryCount;i++) {
      scheduleEntries.add(new ScheduleEntry(data));
    }
    this.name = data.readString();
    // Each optional field is read only if bytes remain, in the fixed order flags, extra, channels.
    // Absent fields keep their current values, which on a fresh instance are flags 0 and null
    // extra and channels.
    if (data.available() > 0) {
      flags = (short) data.readUnsignedByte();
    }
    if (data.available() > 0) {
      this.extra = data.readString();
    }
    if (data.available() > 0) {
      int channelCount = data.readUnsignedByte();
      channels = new ArrayList<ChannelMapping>();

      for (int i = 0;i < channelCount;i++) {
        channels.add(new ChannelMapping(data));
      }
    }
  }

  @Override public void writeTo (ChunkDataOutput data, PackedDateTimeAdapter<?,DT,TI> TheCalendar) throws IOException {
    // Requires schedule and scheduleEntries to be set, as after readFrom. The entry count is cast
    // to a byte.
    data.writeIntField(this.schedule.seconds);
    data.writeIntField(this.ownerId);
    data.writeByte((byte)this.scheduleEntries.size());
    for (ScheduleEntry scentry : scheduleEntries) {
      scentry.write(data);
    }
    data.writeString(this.name);
    // flags is written even when readFrom found no flags byte.
    data.writeByte((byte)flags);
    if (this.extra != null) {
      data.writeString(this.extra);
      // Channels are written only after extra, so a channel list without extra is not written.
      if (this.channels != null) {
        data.writeByte((byte)this.channels.size());
        for (ChannelMapping ce : this.channels) {
          ce.write(data);
        }
      }
    }
  }
}
