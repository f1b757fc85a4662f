/*
 * Decodes and encodes a chunk with a 64-byte fixed header, followed by as many preparation entries
 * as the chunk length allows. The header holds three packed dates, counters and four slot records.
 * Each packed date is turned into the caller's type DT by the supplied calendar adapter on read
 * and packed back by it on write, so both methods need the same adapter. writeTo emits the fields
 * in the order readFrom consumed them.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@ChunkId("D1")
public class SoundPreparation<DT, TI> extends Chunk<DT, TI> {

  /**
   * One preparation row; a null date prints as a dashed placeholder in toString.
   */
  public static class PreparationEntry<DT> {
    public int index;
    public DT  prep;
    public DT  sound;
    public DT  read;

    protected PreparationEntry () {
    }

    @Override public String toString () {
      StringBuilder str = new StringBuilder();
      str.append("\r\n" + index + "  Prep: ");
      if (prep == null) {
        str.append("-------------------");
      }
      else {
        str.append(prep);
      }
      str.append(" Sound: ");
      if (sound == null) {
        str.append("-------------------");
      }
      else {
        str.append(sound);
      }
      str.append(" Read: ");
      if (read == null) {
        str.append("-------------------");
      }
      else {
        str.append(read);
      }
      return str.toString();

    }
  }

  /**
   * Settings for one of the four slots read from the header.
   */
  public static class SlotConfig {
    public int slotA;
    public int slotB;
    public int slotC;
    public int slotD;
    public int slotE;
    public int slotF;

    protected SlotConfig () {
    }
  }

  public DT                  preparedValue;
  public int                 soundValue;
  public int                 readValue;
  public int                 countH;
  public int                 countI;
  public int                 countJ;
  public int                 countK;
  public int                 countL;
  public int[]               counters;
  public DT                  prepValue;
  public DT                  soundLevel;
  public SlotConfig[]        slots;
  public List<PreparationEntry<DT>> preparations;
  /**
   * Set by readFrom from the chunk length and used there as both the list's initial capacity and
   * the loop bound.
   */
  private int                entryCount =  0;

  @Override public void readFrom (ChunkDataInput data, PackedDateTimeAdapter<?,DT,TI> TheCalendar) throws IOException {
    // The header dates are unpacked without a guard, so a runtime failure in the adapter here
    // propagates out of readFrom.
    this.preparedValue = TheCalendar.unpack(data.readIntField());
    this.soundValue = data.readInt();
    this.readValue = data.readInt();
    this.countH = data.readInt();
    this.countI = data.readInt();
    this.countJ = data.readUnsignedByte();
    this.countK = data.readUnsignedByte();
    this.countL = data.readInt();
    this.counters = new int[4];
    for (int i = 0;i < 4;i++) {
      this.counters[i] = data.readInt();
    }
    this.prepValue = TheCalendar.unpack(data.readIntField());
    this.soundLevel = TheCalendar.unpack(data.readIntField());
    this.slots = new SlotConfig[4];
    for (int i = 0;i < 4;i++) {
      slots[i] = new SlotConfig();
      slots[i].slotA = data.readInt();
      slots[i].slotB = data.readInt();
      slots[i].slotC = data.readUnsignedByte();
      slots[i].slotD = data.readUnsignedByte();
      slots[i].slotE = data.readUnsignedByte();
      slots[i].slotF = data.readUnsignedByte();
    }
    // Assumes 64 header bytes and 15 bytes per entry: a 3-byte index plus three packed dates. For
    // example, a length of 94 gives (94 - 64) / 15 = 2 entries.
    this.entryCount = (data.getLength() - 64) / 15;
    this.preparations = new ArrayList<PreparationEntry<DT>>(entryCount);
    for (int i = 0;i < entryCount;i++) {
      PreparationEntry<DT> prepEntry = new PreparationEntry<DT>();
      prepEntry.index = data.readInt24();
      // The packed value is read before unpack runs. So when unpack throws a RuntimeException the
      // bytes are still consumed, the field stays null, and later entries stay aligned.
      try {
        prepEntry.prep = TheCalendar.unpack(data.readIntField());
      }
      catch (RuntimeException e) {
      }
      try {
        prepEntry.sound = TheCalendar.unpack(data.readIntField());
      }
      catch (RuntimeException e) {
      }
      try {
        prepEntry.read = TheCalendar.unpack(data.readIntField());
      }
      catch (RuntimeException e) {
      }
      preparations.add(prepEntry);
    }
  }

  @Override public void writeTo (ChunkDataOutput data, PackedDateTimeAdapter<?,DT,TI> TheCalendar) throws IOException {
    data.writeIntField(TheCalendar.pack(this.preparedValue));
    data.writeInt16(this.soundValue);
    data.writeInt16(this.readValue);
    data.writeInt16(this.countH);
    data.writeInt16(this.countI);
    data.writeSignedByte(this.countJ);
    data.writeSignedByte(this.countK);
    data.writeInt16(this.countL);
    // Requires counters and slots to hold at least four elements, as readFrom leaves them.
    for (int i = 0;i < 4;i++) {
      data.writeInt16(this.counters[i]);
    }
    data.writeIntField(TheCalendar.pack(this.prepValue));
    data.writeIntField(TheCalendar.pack(this.soundLevel));
    for (int i = 0;i < 4;i++) {
      data.writeInt16(this.slots[i].slotA);
      data.writeInt16(this.slots[i].slotB);
      data.writeSignedByte(this.slots[i].slotC);
      data.writeSignedByte(this.slots[i].slotD);
      data.writeSignedByte(this.slots[i].slotE);
      data.writeSignedByte(this.slots[i].slotF);
    }
    if (this.preparations != null) {
      for (int i = 0;i < this.preparations.size();i++) {
        PreparationEntry<DT> prepEntry = preparations.get(i);
        data.writeInt24(prepEntry.index);
        // Null dates left by a failed unpack are passed to pack as they are.
        data.writeIntField(TheCalendar.pack(prepEntry.prep));
        data.writeIntField(TheCalendar.pack(prepEntry.sound));
        data.writeIntField(TheCalendar.pack(prepEntry.read));
      }
    }
  }
}
