/*
 * Converts float and double arrays to and from bytes, handling each value as a float through the
 * LittleEndian stream classes over in-memory buffers. It also decodes byte pairs into unsigned
 * shorts. Every method except readFloats returns null for null input. IOExceptions from the
 * streams, including on close, are rethrown as RuntimeException.
 */
package util.codec;

import androidx.annotation.NonNull;

import app.io.stream.LittleEndianInputStream;
import app.io.stream.LittleEndianOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BinaryCodec {
    public BinaryCodec() {}

    public static float[] toFloats(byte[] bs) {
        return bs == null ? null : readFloats(bs);
    }

    @NonNull
    public static float[] readFloats(@NonNull byte[] bs) {
        ByteArrayInputStream bbs = new ByteArrayInputStream(bs);
        LittleEndianInputStream in = new LittleEndianInputStream(bbs);
        // Reads four bytes per float and ignores 1 to 3 trailing bytes, so 10 bytes give 2 floats.
        int size = bs.length / 4;
        float[] vs = new float[size];

        float[] result;
        try {
            for(int i = 0; i < size; ++i) {
                vs[i] = in.readFloat();
            }

            result = vs;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // close runs even after a read failure, and an exception thrown here replaces the
            // earlier one.
            try {
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    public static byte[] doublesToBytes(double[] ds) {
        if (ds != null) {
            // Presized at four bytes per value, the size readFloats reads back. Each double is
            // narrowed to float, which loses precision and turns values beyond float range into
            // infinity.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(ds.length * 4);
            LittleEndianOutputStream out = new LittleEndianOutputStream(buf);

            try {
                for(int i = 0; i < ds.length; ++i) {
                    out.writeFloat((float)ds[i]);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            return buf.toByteArray();
        } else {
            return null;
        }
    }

    public static byte[] floatsToBytes(float[] fs) {
        if (fs != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(fs.length * 4);
            LittleEndianOutputStream out = new LittleEndianOutputStream(buf);

            try {
                for(int i = 0; i < fs.length; ++i) {
                    out.writeFloat(fs[i]);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            return buf.toByteArray();
        } else {
            return null;
        }
    }


    public static double[] floatsToDoubles(float[] ds) {
        if(ds != null) {
            double[] dbls = new double[ds.length];

            for(int i = 0; i < ds.length; ++i) {
                // Widening float to double is exact, so values read by readFloats are kept
                // unchanged.
                dbls[i] = ds[i];
            }

            return dbls;
        } else {
            return null;
        }
    }

    public static int[] toUnsignedShorts(byte[] bs) {
        if (bs == null) {
            return null;
        }
        int[] vs = new int[bs.length / 2];

        // little-endian pairs of bytes
        for(int i = 0; i < vs.length; ++i) {
            // Masking with 255 undoes byte sign extension: bytes 0x34, 0xFF give 0xFF34 = 65332.
            // An odd final byte is ignored.
            vs[i] = (bs[i * 2 + 1] & 255) << 8 | bs[i * 2] & 255;
        }

        return vs;
    }
}
