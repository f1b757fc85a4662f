/*
 * Decodes and encodes a fixed-layout status chunk. It holds a version, a long run of numeric
 * fields, three type bytes and a state byte, then a counted list of entries. readFrom also derives
 * two display strings from the type and state bytes. writeTo writes the fields back in exactly the
 * order readFrom consumed them, emitting zeros where readFrom discarded a value. Both methods must
 * be changed together whenever a field is added or moved.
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

@ChunkId("CC")
public class ResolutionInfo<DT, TI> extends Chunk<DT, TI> {

  private static Logger logger = LoggerFactory.getLogger(ResolutionInfo.class);
  public int version;
  public int flagE;
  public int flagF;
  public int flagG;
  public int flagH;
  public int flagI;
  public int flagJ;
  public int flagK;
  public int flagL;
  public int flagM;
  public int flagN;
  public int flagO;
  public int flagP;
  public int flagQ;
  public int countA;
  public int countB;
  public int flagR;
  public int flagS;
  public int flagT;
  public int flagU;
  public int countC;
  public int countD;
  public int flagV;
  public int flagW;
  public int flagX;
  public int flagY;
  public int flagZ;
  public int typeG;
  public int typeH;
  public int typeI;

  /**
   * Together with typeG, typeH and typeI, this decides resolvedText and resolvedDetail in
   * readFrom.
   */
  public int resolvedState;
  public ResolutionEntry[] entries;

  public static class ResolutionEntry {
    public int offset;
    public int value;
    public int logType;
    public int antenna;

    @Override
    public String toString() {
      return "\r\n" + offset + " - " + value + " LT:" + logType + " Ant:" + antenna;
    }
  }

  /**
   * Both strings start as "-" and are replaced by readFrom only when one of the type or state
   * bytes is nonzero.
   */
  public String resolvedText;
  public String resolvedDetail;

  /**
   * Constructor.
   */
  public ResolutionInfo() {
    // entries stays null when readFrom finds no entries, and writeTo then writes a zero count.
    entries = null;
    resolvedText = "-";
    resolvedDetail = "-";
  }

  @Override
  public void readFrom(ChunkDataInput data, @SuppressWarnings("unused") PackedDateTimeAdapter<?, DT, TI> calendar)
      throws IOException {
    // Assumes a 58-byte fixed part, including the count byte, and 12 bytes per entry. For example,
    // a length of 82 gives (82 - 58) / 12 = 2 entries, while a chunk shorter than 70 bytes yields
    // zero or a negative count.
    int entryCount = (data.getLength() - 58) / 12;
    version = data.readShort();
    flagE = data.readInt();
    flagF = data.readInt();
    flagG = data.readUnsignedByte();
    flagH = data.readInt();
    flagI = data.readInt();
    flagJ = data.readInt();
    flagK = data.readInt();
    flagL = data.readUnsignedByte();
    flagM = data.readUnsignedByte();
    flagN = data.readInt();
    flagO = data.readUnsignedByte();
    flagP = data.readUnsignedByte();
    flagQ = data.readUnsignedByte();
    data.readIntField(); // unused
    flagR = data.readUnsignedByte();
    flagS = data.readUnsignedByte();
    flagT = data.readUnsignedByte();
    flagU = data.readInt();
    flagV = data.readUnsignedByte();
    flagW = data.readUnsignedByte();
    flagX = data.readUnsignedByte();
    flagY = data.readUnsignedByte();
    flagZ = data.readIntField();
    countA = data.readInt();
    countB = data.readInt();
    countC = data.readUnsignedByte();
    countD = data.readUnsignedByte();
    data.readIntField(); // unused
    data.readIntField(); // unused
    typeG = data.readUnsignedByte();
    typeH = data.readUnsignedByte();
    typeI = data.readUnsignedByte();
    resolvedState = data.readUnsignedByte();
    // All four values come from unsigned byte reads, so the sum is zero only when each one is
    // zero, and then the "-" defaults remain.
    if (typeG + typeH + typeI + resolvedState != 0) {
      // A typeG of 129 takes its interface name from typeH and leaves resolvedDetail at "-". Any
      // other value reports automatic resolution with the name from typeI; for example, typeI 1
      // with resolvedState 2 gives "WiFI (verified)".
      if (129 == typeG) {
        resolvedText = describeInterface(typeH);
      } else {
        resolvedText = "Auto resolve";
        resolvedDetail = describeInterface(typeI);
        if (1 == resolvedState) {
          resolvedDetail += " (just resolved)";
        }
        if (2 == resolvedState) {
          resolvedDetail += " (verified)";
        }
      }
    }
    // The stored count byte is only compared with the length-derived count. A mismatch is logged,
    // and the derived count is still used.
    if (data.readUnsignedByte() != entryCount) {
      logger.error("invalid logger count");
    }
    // Returns after the count byte has been consumed, leaving entries as they were.
    if (entryCount <= 0) {
      return;
    }
    this.entries = new ResolutionEntry[entryCount];
    for (int i = 0; i < entryCount; i++) {
      this.entries[i] = new ResolutionEntry();
      int serialLower = data.readInt24();
      int serialHigher = data.readInt24();
      int logType = data.readUnsignedByte();
      int antenna = data.readUnsignedByte();
      // offset holds the lower serial passed through Chunk.encodeSerial with the entry's log type,
      // while value keeps the higher serial as read.
      this.entries[i].offset = Chunk.encodeSerial(logType, serialLower);
      this.entries[i].value = serialHigher;
      this.entries[i].logType = logType;
      this.entries[i].antenna = antenna;
      data.readIntField(); // unused
    }
  }

  @Override
  public void writeTo(ChunkDataOutput data, @SuppressWarnings("unused") PackedDateTimeAdapter<?, DT, TI> calendar)
      throws IOException {
    data.writeShort((short) this.version);
    data.writeInt16(flagE);
    data.writeInt16(flagF);
    data.writeSignedByte(flagG);
    data.writeInt16(flagH);
    data.writeInt16(flagI);
    data.writeInt16(flagJ);
    data.writeInt16(flagK);
    data.writeSignedByte(flagL);
    data.writeSignedByte(flagM);
    data.writeInt16(flagN);
    data.writeSignedByte(flagO);
    data.writeSignedByte(flagP);
    data.writeSignedByte(flagQ);
    data.writeIntField(0);
    data.writeSignedByte(flagR);
    data.writeSignedByte(flagS);
    data.writeSignedByte(flagT);
    data.writeInt16(flagU);
    data.writeSignedByte(flagV);
    data.writeSignedByte(flagW);
    data.writeSignedByte(flagX);
    data.writeSignedByte(flagY);
    data.writeIntField(flagZ);
    data.writeInt16(countA);
    data.writeInt16(countB);
    data.writeSignedByte(countC);
    data.writeSignedByte(countD);
    data.writeIntField(0);
    data.writeIntField(0);
    data.writeSignedByte(typeG);
    data.writeSignedByte(typeH);
    data.writeSignedByte(typeI);
    data.writeSignedByte(resolvedState);
    // The count byte is entries.length, or 0 when entries is null, so writeTo also works on an
    // instance that was never read.
    if (this.entries != null) {
      data.writeSignedByte(this.entries.length);
      for (ResolutionEntry entry : this.entries) {
        // Passes offset to Chunk.decodeSerial with the same log type that readFrom gave to
        // encodeSerial.
        data.writeInt24(Chunk.decodeSerial(entry.logType, entry.offset));
        data.writeInt24(entry.value);
        data.writeSignedByte(entry.logType);
        data.writeSignedByte(entry.antenna);
        data.writeIntField(0);
      }
    } else {
      data.writeSignedByte(0);
    }
  }

  /**
   * Maps an interface code to its display name; codes outside 0 to 2 give "unknown".
   */
  private String describeInterface(int interfaceKind) {
    switch (interfaceKind) {
      case 0:
        return "PH8";
      case 1:
        return "WiFI";
      case 2:
        return "PLS62";
      default:
        return "unknown";
    }
  }

  /**
   * True only when both flagF and flagG are nonzero.
   */
  public boolean isResolved() {
    return (flagF != 0) && (flagG != 0);
  }
}
