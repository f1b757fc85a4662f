/*
 * Reads a file and reports progress in steps. The file length, taken once at construction, is
 * split into maxCallbacks steps. Every read and skip override passes its byte count to advance,
 * which calls the listener with the step number whenever that number rises. Reported values
 * therefore rise strictly, and the value is a percentage only when maxCallbacks is 100.
 */
package app.io.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressInputStream extends FileInputStream {
    private final ProgressListener listener;
    private final long totalLength;
    private final int maxCallbacks;
    private long bytesRead = 0;

    /**
     * Starting at 0 means step 0 is never reported; the first callback comes with step 1.
     */
    int lastReported = 0;

    public interface ProgressListener {
        void onProgress(int percentComplete);
    }


    public ProgressInputStream(File file, ProgressListener listener, int maxCallbacks) throws FileNotFoundException {
        super(file);
        // A zero or negative step count is rejected.
        if (0 >= maxCallbacks) throw new IllegalArgumentException("wrong maxCallbacks " + maxCallbacks);
        this.listener = listener;
        this.maxCallbacks = maxCallbacks;
        totalLength = file.length();
    }

    private void advance(long read) {
        bytesRead += read;
        // Multiplies before dividing, in long. For example, 250 of 1000 bytes with 10 steps gives
        // 2.
        int percent = (int) (bytesRead * maxCallbacks / totalLength);
        if (listener != null && percent > lastReported) {
            lastReported = percent;
            listener.onProgress(percent);
        }
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        // The -1 returned at end of stream is not counted as a byte.
        if (result >= 0) advance(1);
        return result;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long result = super.skip(byteCount);
        advance(result);
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int result = super.read(buffer);
        if (result >= 0) advance(result);
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int result = super.read(buffer, offset, count);
        if (result >= 0) advance(result);
        return result;
    }
}
