/*
 * Decodes and encodes one "IT" cell record between a chunk body and public fields, with an
 * optional nested SyncInfo block for network time and serving-cell data. readFrom walks the body
 * in a fixed order. It chooses between two layouts by the firmware number major*100+minor, and
 * reads each optional tail group only when the total body length reaches the offset where that
 * group ends. writeTo emits the same order but refuses firmware older than 10.4. SyncInfo derives
 * hyperframe, frame, subframe and remainder from one microsecond counter.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import chunk.annotation.FieldFormat;
import chunk.formatter.ObjectStringConverter;
import chunk.formatter.ObjectStringFormatter;
import chunk.formatter.ObjectStringMapper;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;
import java.math.BigDecimal;

@ChunkId("IT")
public class CellInfoChunk<DT, TI> extends Chunk<DT, TI> {
    public int cellType;
    public int headerSize;
    public short firmwareMajor;
    public short firmwareMinor;

    /**
     * Combines the two firmware bytes into one comparable number, e.g. major 13 and minor 1 give
     * 1301, and 10.4 gives 1004; readFrom and writeTo compare it with 1301 to pick the layout of
     * two bytes, and readFrom also compares it with 1004.
     */
    private int firmwareVersion() {
        return firmwareMajor * 100 + firmwareMinor;
    }

    /**
     * Filled only when the body is at least 64 bytes; the network time is kept as a high part and
     * a low 32-bit word, and every derived getter recomputes from getTotalNetworkTime.
     */
    public static class SyncInfo {
        /**
         * 0xFFFF marks an unset cell id, which makes isTimeAvailable false.
         */
        public int cellId = 0xFFFF;
        /**
         * High part of the network time, in units of 2^32; 0xFF means not available
         */
        private int networkTimeHigh = 0xFF;
        /**
         * Low 32 bits of the network time
         */
        private long networkTimeLow;
        public int earfcn;
        public byte earfcnOffsetCode;
        public short pci;
        /**
         * 0 - by chance
         * 1 - fixed
         * 2 - fix failed
         * 3 - automatic fixed
         * 4 - automatic fix failed
         * 6 - reallocation
         */
        public byte pciState;

        /**
         * Maps the raw offset code to a fractional offset; several codes share a value, and any
         * code not listed yields 0.
         */
        public float getEarfcnOffset() {
            switch (earfcnOffsetCode) {
                case 0x04:
                case 0x28:
                    return 1;
                case 0x02:
                    return -0.5f;
                case 0x14:
                    return -0.5f;
                case 0x00:
                    return -2;
                case 0x01:
                    return -1;
                case 0x0A:
                    return -1;
                default:
                    return 0;
            }
        }

        /**
         * @return true if the cell id is set and the high part of the network time is within 0..2
         */
        public boolean isTimeAvailable() {
            if (0xFFFF == cellId) {
                return false;
            }
            return networkTimeHigh <= 2 && networkTimeHigh >= 0;
        }

        /**
         * Frame number (10 ms each) within the current hyperframe
         */
        public long getFrame() {
            // Works in whole milliseconds, e.g. 10,253,700 us gives 10253 ms and hyperframe 1, so
            // the frame is (10253 - 10240) / 10 = 1.
            long totalMs = getTotalNetworkTime();
            long hf = getHyperFrame();
            return (totalMs / 1000 - hf * 10240) / 10;
        }

        /**
         * Millisecond subframe within the current frame
         */
        public long getSubFrame() {
            // Subtracts the hyperframe and frame starts from the millisecond count; for 10,253,700
            // us that is 10253 - (10240 + 10) = 3.
            long totalMs = getTotalNetworkTime();
            long hf = getHyperFrame();
            long f = getFrame();
            return totalMs / 1000 - (hf * 10240 + f * 10);
        }

        /**
         * Microseconds remaining after the last whole millisecond
         */
        public long getRest() {
            // e.g. 10,253,700 us leaves 700.
            return getTotalNetworkTime() % 1000;
        }

        /**
         * Rebuilds the counter as high * 2^32 + low; the long literal keeps the product from
         * overflowing int, e.g. high 1 and low 5 give 4294967301. It returns 0 while the high part
         * holds the 0xFF marker.
         */
        public long getTotalNetworkTime() {
            if (0xFF == networkTimeHigh) {
                return 0;
            }
            return networkTimeLow + networkTimeHigh * 4294967296L;
        }

        /**
         * Hyperframe number (10240 ms each)
         */
        public long getHyperFrame() {
            // Both divisions floor, so 10,240,000 us gives hyperframe 1 and anything below it
            // gives 0.
            return getTotalNetworkTime() / 1000 / 10240;
        }

        /**
         * Splits a counter into the two stored parts, e.g. 2 * 2^32 + 5 gives high 2 and low 5;
         * this replaces the 0xFF marker, so getTotalNetworkTime stops returning 0.
         */
        public void setNetworkTime(long networkTime) {
            networkTimeLow = networkTime % 4294967296L;
            networkTimeHigh = (int) (networkTime / 4294967296L);
        }


        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The cell id and time breakdown are printed only when isTimeAvailable holds; the
            // EARFCN and pci lines follow in both cases.
            if (isTimeAvailable()) {
                sb.append(" cellID: " + cellId);
                sb.append(" totalNetworkTime: " + getTotalNetworkTime() + "us\r\n\t");
                sb.append("(hyperFrame: " + getHyperFrame());
                sb.append(", frame: " + getFrame());
                sb.append(", subFrame: " + getSubFrame());
                sb.append(", rest: " + getRest() + "us)");
            } else {
                sb.append(" network time not available");
            }
            sb.append("\r\n\tsc_EARFCN: " + earfcn);
            sb.append("\r\n\tsc_EARFCN_offset: " + getEarfcnOffset());
            // State 2 means a requested fixed pci could not be applied, so the value is reported
            // as a failed setting.
            if (2 == pciState) {
                sb.append("\r\n\tsc_pci fixed to '" + pci + "' but failed to set!");
            } else {
                sb.append("\r\n\tsc_pci: " + pci);
            }
            sb.append("\r\n\tsc_pci_state: " + pciState);
            // State 5 and values outside 0..6 get no label.
            switch (pciState){
                case 0:
                    sb.append(" (by chance)");
                    break;
                case 1:
                    sb.append(" (fixed)");
                    break;
                case 2:
                    sb.append(" (fix failed)");
                    break;
                case 3:
                    sb.append(" (auto fixed)");
                    break;
                case 4:
                    sb.append(" (auto fix failed)");
                    break;
                case 6:
                    sb.append(" (reallocation)");
            }
            return sb.toString();
        }
    }

    /**
     * Upper two bits of the firmware major byte
     */
    public int versionBits;

    /**
     * Decoded by readFrom as 2.73 + raw * 1.47 / 255, so the one-byte raw range 0..255 covers 2.73
     * to 4.20.
     */
    public double voltage;
    public double tempCelsius;
    /**
     * Stored as the negation of an unsigned byte, so it runs from 0 down to -255; writeTo negates
     * it back.
     */
    public int negatedLevel;
    public short signalValue;
    public DT cellInfoData;

    public int refIndex;

    public double ratio;

    @FieldFormat(ObjectStringMapper.class)
    public int specificValue;
    /**
     * readFrom multiplies the signed raw byte by 15 and writeTo divides by 15, so a value that is
     * not a multiple of 15 loses its remainder.
     */
    public int prbCount;

    public int cellNumber;
    public DT targetData;

    public short pciCount;
    public int sampleTime;

    public double powerLevel;
    public int dlFrequency;

    /**
     * Used instead of cellIdLow when firmwareVersion() exceeds 1301.
     */
    public int legacyLevel;
    /**
     * Used only when firmwareVersion() is 1301 or less; its two bytes sit apart in the body, as
     * readFrom shows.
     */
    public int cellIdLow;

    /**
     * The two halves of one byte, each 0..15, used only when firmwareVersion() exceeds 1301.
     */
    public short lowNibble;
    public short highNibble;
    public int cellPriority;

    public short qualityLevel;
    public short noiseLevel;

    public short cellFlags;
    public int negatedOffset;
    public int ulFrequency;
    public int extraCount;
    public int offsetValue;
    public int timingAdvance;
    /**
     * Has scale 1, e.g. raw 123 becomes 12.3; it stays null unless the sync block was read.
     */
    public BigDecimal sampleValue;
    /**
     * Null when the body is shorter than 64 bytes; writeTo then stops after encodingChar.
     */
    public SyncInfo syncInfo;
    /**
     * Defaults to a space when the body is shorter than 43 bytes; a zero byte is read as 'x'.
     */
    @FieldFormat(ObjectStringFormatter.class)
    public char encodingChar = 0x20;
    /**
     * Low 29 bits of the sync flags
     */
    public int syncFlagsLow = 0;
    /**
     * Bit 31 of the sync flags
     */
    public boolean syncFlagA = false;
    /**
     * Bit 30 of the sync flags
     */
    public boolean syncFlagB = false;
    public int extraA = 0;
    /**
     * Negative when bit 7 of cellFlags was set
     */
    public int extraB = 0;
    @FieldFormat(ObjectStringConverter.class)
    public int extraC = 0;

    public short flagByte;


    /**
     * Fields are read strictly in body order, so moving one read shifts every later field.
     * Counting four bytes for readIntField and two for readInt, the fixed part ends at 42 bytes,
     * encodingChar at 43 and the sync block at 64. Later groups end at 65, 71, 72, 74, 75 and 79,
     * which are exactly the getLength() thresholds below; getLength() is the whole body size, not
     * what remains.
     */
    @Override
    public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> context) throws IOException {
        // 0
        cellType = in.readUnsignedByte();
        // 1-3
        headerSize = Chunk.encodeSerial(cellType, in.readInt24());
        firmwareMajor = (short) in.readUnsignedByte();
        // Bits 6-7 become versionBits and bits 0-5 the major number, e.g. 0xCD gives versionBits 3
        // and major 13.
        versionBits = (firmwareMajor & 0xC0) >> 6;
        firmwareMajor = (short) (firmwareMajor & 0x3F);
        firmwareMinor = (short) in.readUnsignedByte();

        // e.g. raw 0 gives 2.73 and raw 255 gives 4.20.
        voltage = 2.73 + (in.readUnsignedByte() * 1.47) / 255.0;
        // Signed tenths, e.g. raw -125 gives -12.5.
        tempCelsius = (double)in.readShort() / 10.0;
        negatedLevel = in.readUnsignedByte() * -1;
        signalValue = (short) in.readUnsignedByte();
        cellInfoData = context.unpack(in.readIntField());
        refIndex = in.readUnsignedByte();
        // Unsigned hundredths, e.g. 12345 gives 123.45.
        ratio = in.readInt24() / 100.0;
        specificValue = in.readUnsignedByte();
        prbCount = in.readByte() * 15;
        cellNumber = in.readIntField();
        targetData = context.unpack(in.readIntField());
        pciCount = in.readShort();
        sampleTime = in.readInt();
        // When firmwareVersion() is 1301 (13.1) or less, this byte is the low byte of cellIdLow;
        // later firmware stores a signed level here.
        if (1301 >= firmwareVersion()) {
            cellIdLow = in.readUnsignedByte();
        }
        else {
            legacyLevel = in.readByte();
        }
        cellPriority = in.readUnsignedByte();
        noiseLevel = (short) in.readUnsignedByte();
        powerLevel = (double)in.readShort() / 10.0;
        dlFrequency = in.readInt();
        qualityLevel = (short) in.readUnsignedByte();
        if (1301 >= firmwareVersion()) {
            // Adds the high byte read after qualityLevel, e.g. low 0x34 and high 0x12 give 0x1234;
            // below 1004 (10.4) the result is always forced to 0.
            cellIdLow += ((0xFF & in.readByte()) << 8);
            cellIdLow = cellIdLow & 0x0000FFFF;
            if (firmwareVersion() < 1004) {
                cellIdLow = 0;
            }
        } else {
            // Later firmware packs two 4-bit values here, e.g. 0xA7 gives highNibble 10 and
            // lowNibble 7.
            int nibbles = in.readUnsignedByte();
            highNibble = (short)((nibbles >>> 4) & 0xF);
            lowNibble = (short)(nibbles & 0xF);
        }
        if (in.getLength() >= 43) {
            encodingChar = (char) in.readByte();
            if (0 == encodingChar) {
                encodingChar = 0x78;
            }
        }
        if (in.getLength() >= 64) {
            syncInfo = new SyncInfo();
            syncInfo.cellId = in.readInt();
            syncInfo.networkTimeHigh = in.readUnsignedByte();
            syncInfo.networkTimeLow = in.readInt32();
            syncInfo.earfcn = in.readInt24();
            syncInfo.earfcnOffsetCode = in.readByte();
            syncInfo.pci = (short) in.readInt();
            syncInfo.pciState = (byte) in.readUnsignedByte();
            // readInt is unsigned 0..65535, so sampleValue spans 0.0 to 6553.5.
            sampleValue = BigDecimal.valueOf(in.readInt(), 1);
            flagByte = (short) in.readUnsignedByte();
            timingAdvance = in.readInt24();
            // When the firmware major is below 13, the three bytes are still consumed but the
            // timing advance is forced to 0.
            if (firmwareMajor < 13) {
                timingAdvance = 0;
            }
            cellFlags = (short) in.readUnsignedByte();
            if (in.getLength() >= 65) {
                negatedOffset = in.readUnsignedByte() * -1;
            }
            if (in.getLength() >= 71) {
                ulFrequency = in.readInt24();
                extraCount = (short) in.readInt();
                offsetValue = in.readUnsignedByte()*-1;
            }
            if (in.getLength() >= 72) {
                // The byte at offset 71 is read and discarded so the later offsets line up;
                // writeTo writes 0 there.
                in.readUnsignedByte();
            }
            if (in.getLength() >= 74) {
                extraA = in.readUnsignedByte();
                extraB = in.readUnsignedByte();
                // bit 7 of cellFlags carries the sign of extraB
                if (0x80 == (cellFlags & 0x80)) {
                    extraB = -extraB;
                    // When the sign bit is set, cellFlags also keeps only its low 4 bits, so bits
                    // 4-6 are dropped as well.
                    cellFlags = (short) (cellFlags & 0x0F);
                }
            }
            if (in.getLength() >= 75) {
                extraC = in.readUnsignedByte();
            }
            if (in.getLength() >= 79) {
                // e.g. 0xC0000001 gives syncFlagsLow 1 with both flags set; bit 29 is kept in no
                // field.
                long l = in.readInt32();
                syncFlagsLow = (int) (l & 0x1FFFFFFF);
                syncFlagA = (l & 0x80000000L) == 0x80000000L;
                syncFlagB = (l & 0x40000000) == 0x40000000;
            }
        }
    }

    /**
     * Writes the fields in readFrom's order and undoes each scaling with rounding. The sync block
     * and its tail follow only when syncInfo is non-null.
     */
    @Override
    public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> context) throws IOException {
        if (!isSupported()) {
            throw new IllegalStateException("Writing this chunk is not supported. firmwareMajor="
                    + firmwareMajor + " firmwareMinor=" + firmwareMinor);
        }
        out.writeSignedByte(cellType);
        out.writeInt24(Chunk.decodeSerial(cellType, headerSize));
        // Puts versionBits back into bits 6-7 above the 6-bit major.
        out.writeSignedByte(firmwareMajor | (versionBits << 6));
        out.writeSignedByte(firmwareMinor);

        // Inverts the voltage formula, e.g. 4.20 gives round(1.47 * 255 / 1.47) = 255.
        out.writeSignedByte((int) Math.round((voltage - 2.73) * 255.0 / 1.47));
        out.writeShort((short) ((Number) Math.round(tempCelsius * 10.0)).intValue());
        out.writeSignedByte(negatedLevel*-1);
        out.writeSignedByte(signalValue);
        out.writeIntField(context.pack(cellInfoData));
        out.writeSignedByte(refIndex);
        out.writeInt24(((Number) Math.round(ratio * 100.0)).intValue());
        out.writeSignedByte(specificValue);
        out.writeSignedByte(prbCount / 15);
        out.writeIntField(cellNumber);
        out.writeIntField(context.pack(targetData));

        out.writeShort(pciCount);
        out.writeInt16(sampleTime);
        // Uses the same 1301 split as readFrom: 1302 and above write legacyLevel here and the
        // nibble byte later, otherwise the two bytes of cellIdLow.
        if (1301 < firmwareVersion()) {
            out.writeByte((byte) legacyLevel);
        } else {
            out.writeSignedByte(cellIdLow);
        }
        out.writeSignedByte(cellPriority);
        out.writeSignedByte(noiseLevel);
        out.writeShort((short)(Math.round(powerLevel * 10)));
        out.writeInt16(dlFrequency);
        out.writeSignedByte(qualityLevel);
        if (1301 < firmwareVersion()) {
            out.writeByte((byte)( lowNibble | (highNibble << 4)) );
        } else {
            out.writeByte((byte) (cellIdLow >> 8));
        }
        out.writeByte((byte)encodingChar);
        if (syncInfo != null) {
            out.writeShort((short) syncInfo.cellId);
            out.writeSignedByte(syncInfo.networkTimeHigh);
            out.writeLong(syncInfo.networkTimeLow);
            out.writeInt24(syncInfo.earfcn);
            out.writeByte(syncInfo.earfcnOffsetCode);
            out.writeInt16(syncInfo.pci);
            out.writeByte(syncInfo.pciState);
            // Turns the scale-1 value back into tenths, e.g. 12.3 gives 123; shortValueExact
            // throws ArithmeticException when the result has a fraction or falls outside the short
            // range.
            out.writeInt16(sampleValue.scaleByPowerOfTen(1).shortValueExact());
            out.writeByte((byte) flagByte);
            out.writeInt24(timingAdvance);
            // bit 7 carries the sign of extraB
            if (extraB < 0) {
                out.writeByte((byte) (0x80 | cellFlags));
            } else {
                out.writeByte((byte) cellFlags);
            }
            out.writeSignedByte(negatedOffset*-1);
            out.writeInt24(ulFrequency);
            out.writeInt16(extraCount);
            out.writeSignedByte(offsetValue*-1);
            out.writeSignedByte(0);
            out.writeSignedByte(extraA);
            // Only the magnitude is written; the sign travels in bit 7 of the flags byte written
            // above.
            if (extraB < 0) {
                out.writeSignedByte(extraB*-1);
            } else {
                out.writeSignedByte(extraB);
            }
            out.writeSignedByte(extraC);
            // Rebuilds the word from syncFlagsLow, setting bit 31 for syncFlagA and bit 30 for
            // syncFlagB, the reverse of readFrom's split.
            long syncFlags = syncFlagsLow;
            if (syncFlagA) {
                syncFlags = syncFlags | 0x80000000L;
            }
            if (syncFlagB) {
                syncFlags = syncFlags | 0x40000000L;
            }
            out.writeLong(syncFlags);
        }
    }

    /**
     * True from firmware 10.4 on, e.g. 10.3 is false and 11.0 is true; otherwise writeTo throws
     * IllegalStateException.
     */
    public boolean isSupported() {
        return firmwareMajor > 10 || (firmwareMajor == 10 && firmwareMinor >= 4);
    }
}
