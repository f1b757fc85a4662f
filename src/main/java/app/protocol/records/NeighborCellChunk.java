/*
 * Decodes and encodes one "NR" neighbour record: a fixed head of type, serial, a packed payload
 * and three one-byte values, then a length-prefixed label. After that, readFrom takes trailing
 * fields only while bytes remain. The last field, text, is either plain bytes or digits packed
 * from inverted symbols. writeTo emits every field unconditionally and writes text as an ordinary
 * length-prefixed string.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@ChunkId("NR")
public class NeighborCellChunk<DT, TI> extends Chunk<DT, TI> {
    public int cellType;
    public int headerSize;
    public DT payload;
    public int rawValue;
    public int offsetLevel;
    public int secondValue;
    public char unit;
    public String label;
    public int distance;
    public int maxLevel;
    public int trailerValue;
    public String text;


    @Override
    public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> context) throws IOException {
        // The signed byte turns raw values 0x80-0xFF into negative cell types.
        cellType = (short) in.readByte();
        headerSize = Chunk.encodeSerial(cellType, in.readInt24());
        payload = context.unpack(in.readIntField());
        rawValue = in.readUnsignedByte();
        offsetLevel = in.readUnsignedByte() * -1;
        secondValue = in.readUnsignedByte();

        label = in.readString();
        if (in.available() > 0) {
            // Stored as 15 times the signed byte; writeTo divides by 15.
            distance = 15 * in.readByte();
        }
        if (in.available() > 0) {
            unit = (char) in.readByte();
        }
        // Needs at least five remaining bytes: three for maxLevel and two for trailerValue.
        if (in.available() > 4) {
            maxLevel = in.readInt24();
            trailerValue = in.readInt();
        }
        if (in.available() > 0) {
            // A length outside 1..100 leaves text null.
            int len = in.readUnsignedByte();
            if (len >= 1 && len <= 100) {
                int symbols[] = new int[len];
                for (int i = 0; i < len; i++) {
                    // If input runs out, the remaining symbols stay 0 but are still decoded below.
                    if (in.available() <= 0) {
                        break;
                    }
                    symbols[i] = in.readUnsignedByte();
                }
                byte b[] = new byte[len];
                // top bits 10 in the first symbol: inverted symbols, packed as digits three at a time
                if ((symbols[0] & 0xC0) == 0x80) {
                    int i = 0;
                    // Each group of three symbols gives three ASCII digits, e.g. 0xB5, 0xFF, 0xFB
                    // give "015". Bits 3-6 of the inverted second symbol come first, bits 2-5 of
                    // the inverted third next, and bits 1-4 of the inverted first last; OR with
                    // 0x30 maps 0-9 to '0'-'9'.
                    for (; i < len - 2; i += 3) {
                        b[i] = (byte) ((~symbols[i + 1]) >> 3 & 0xF);
                        b[i + 1] = (byte) ((~symbols[i + 2]) >> 2 & 0xF);
                        b[i + 2] = (byte) ((~symbols[i]) >> 1 & 0xF);
                        b[i] = (byte) (0x30 | b[i]);
                        b[i + 1] = (byte) (0x30 | b[i + 1]);
                        b[i + 2] = (byte) (0x30 | b[i + 2]);
                    }
                    // One or two leftover symbols are copied inverted without the digit mapping, a
                    // pair in swapped order.
                    if (2 == (len - i)) {
                        b[i] = (byte) (((~symbols[i + 1])));
                        b[i + 1] = (byte) (((~symbols[i])));
                    }
                    if (1 == (len - i)) {
                        b[i] = (byte) (((~symbols[i])));
                    }
                } else {
                    for (int i = 0; i < len; i++) {
                        b[i] = (byte) symbols[i];
                    }
                }
                // Decoded as UTF-8, not with the reader's charset.
                text = new String(b, StandardCharsets.UTF_8);
            }
        }
    }

    @Override
    public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> context) throws IOException {

        out.writeSignedByte(cellType);
        out.writeInt24(Chunk.decodeSerial(cellType, headerSize));

        out.writeIntField(context.pack(payload));
        out.writeSignedByte(rawValue);
        out.writeSignedByte(offsetLevel * -1);
        out.writeSignedByte(secondValue);

        out.writeString(label);
        out.writeSignedByte(distance / 15);

        out.writeByte((byte) unit);
        out.writeInt24(maxLevel);
        out.writeInt16(trailerValue);
        out.writeString(text);
    }
}
