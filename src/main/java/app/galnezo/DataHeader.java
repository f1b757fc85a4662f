package app.galnezo;

import app.sound2.AudioEncoding;
import device.link.BufferWriter;
import device.link.RecvCommand;

import java.util.Date;

/**
 * Container object for information which is read from a data header response. 
 */
public class DataHeader {

    private Date createdAt;
    private int serial;
    private int startTime;
    private int blocksPerChannel;
    private int blockCount;
    private int endTime;
    private int stopTime;
    /** Start second for channel 1 to read signs. */
    private int startSeconds0;
    /** End second for channel 1 to read signs. */
    private int endSeconds0;
    /** Start second for channel 2 to read signs. */
    private int startSeconds1;
    /** End second for channel 2 to read signs. */
    private int endSeconds1;
    /** Start second for channel 3 to read signs. */
    private int startSeconds2;
    /** End second for channel 3 to read signs. */
    private int endSeconds2;
    /** Start second for channel 4 to read signs. */
    private int startSeconds3;
    /** End second for channel 4 to read signs. */
    private int endSeconds3;
    private int sampleRateCode;
    private int blockFactor;
    private int format;
    private int unitCount;
    private int blockBytes;
    private int sampleCount;
    private int blockUnit;
    private byte[] samples;
    private org.slf4j.Logger log;
    
    /**
     * Create an empty instance of the header.
     */
    public DataHeader() {
        this.log = org.slf4j.LoggerFactory.getLogger(DataHeader.class);
    }
    
    /**
     * Bits per sample by format code; unknown codes count as 1 bit.
     */
    private int getBitsPerSample() {
        int i;
        switch (format) {
            /*case ADPCM_4BIT*/
            case 0x01:
            case 0x02:
                i = 4;
                break;
            case 0x03:
                i = 24;
                break;
            case 0x04:
                i = 16;
                break;
            /*case ADPCM_6BIT:*/
            case 0x05:
                i = 6;
                break;
            default:
                // also valid for high compression
                i = 1;
                break;
        }
        return i;
    }

    /**
     * Return sample rate regarding the total bit rate.
     *
     * @return number of samples per second
     */
    public int getSampleRate() {
        double sampleRateHz = sampleRateFor(sampleRateCode);
        if (sampleRateHz == 0) {
            return 0;
        }
        // Buffer bits divided by Hz times bits per sample, truncated: 16000 bytes at 4000 Hz and 4
        // bits give 8.
        return (int) (8 * sampleCount / (sampleRateHz * getBitsPerSample()));
    }

    /**
     * Convert the recording start time integer with date field into Java time.
     *
     * @param channel The recording source channel number 0..3
     * @return Java date object of the channel start
     */
    public Date getStartTime(int channel) {
        return BufferWriter.toDate(getStartSeconds(channel));
    }

    /**
     * Return the end time of the channel or 0 for an unknown channel.
     */
    public int getEndSeconds(int channel) {
        switch (channel) {
            default:
                return 0;
            case 0:
                return endSeconds0;
            case 1:
                return endSeconds1;
            case 2:
                return endSeconds2;
            case 3:
                return endSeconds3;
        }
    }

    public Date getEndTime() {
        return BufferWriter.toDate(endTime);
    }

    /**
     * Return the stop time.
     *
     * @return stop time
     */
    public Date getStopTime() {
        return BufferWriter.toDate(stopTime);
    }

    public int getStartSeconds(int channel) {
        switch (channel) {
            case 0:
                return startSeconds0;
            case 1:
                return startSeconds1;
            case 2:
                return startSeconds2;
            case 3:
                return startSeconds3;
            default:
                return 0;
        }
    }
    
    public int getBlocksPerChannel() {
        return blocksPerChannel;
    }
    
    public Date getRecordTime() {
        return BufferWriter.toDate(startTime);
    }
    
    public Date getCreatedAt() {
        return createdAt;
    }
    
    public int getSerial() {
        return serial;
    }
    
    public double getSampleRateHz() {
        return sampleRateFor(sampleRateCode);
    }
    
    public int getBlockCount() {
    	return blockCount;
	}

    public int getFormat() {
        return format;
    }

    /**
     * Return a data fragment after reading.
     * @return raw 8 bit amplitude values. 
     *         If the index is out of range then null will be returned. 
     */
    public byte[] getBlock(int index) {
        // Before parseHeader, blocksPerChannel is 0, so every index returns null.
        if (index >= 0 && index < blocksPerChannel) {
            byte[] chunk = new byte[blockBytes];
            // Block index * blockBytes: blockFactor 2 with format 5 gives 1024-byte blocks, so
            // block 1 starts at byte 1024.
            System.arraycopy(samples, index * blockBytes, chunk, 0, blockBytes);
            return chunk;
        } else {
            return null;
        }
    }

    public AudioEncoding getCodec() {
        switch (format) {
        case 0x01:
        case 0x02:
            return AudioEncoding.ADPCM_4BIT;
        case 5:
            return AudioEncoding.ADPCM_6BIT;
        case 3:
            return AudioEncoding.PCM_24BIT;
        case 4:
            return AudioEncoding.PCM_16BIT;
        case 0:
            return AudioEncoding.HIGH_COMPR;
        default:
            return AudioEncoding.HIGH_COMPR;
        }
    }

    public int getSampleCount() {
        return sampleCount;
    }
    
    /**
     * Initialize header values and buffer sizes of the data section.
     */
    public void parseHeader(RecvCommand msg) {
        serial = (int) msg.readUInt32(0x00);
        startTime = (int) msg.readUInt32(0x04);
        blockCount = (int) msg.readUInt32(0x08);
        this.endTime = (int) msg.readUInt32(0x0c);
        this.stopTime = (int) msg.readUInt32(0x10);
        startSeconds0 = (int) msg.readUInt32(0x14);
        // Start seconds are 32-bit and end seconds 16-bit, so each channel entry takes 6 bytes, at
        // 0x14, 0x1a, 0x20 and 0x26.
        endSeconds0 = msg.readUInt16(0x18);
        startSeconds1 = (int) msg.readUInt32(0x1a);
        endSeconds1 = msg.readUInt16(0x1e);
        startSeconds2 = (int) msg.readUInt32(0x20);
        endSeconds2 = msg.readUInt16(0x24);
        startSeconds3 = (int) msg.readUInt32(0x26);
        endSeconds3 = msg.readUInt16(0x2a);
        this.sampleRateCode = msg.readUInt8(0x2c);
        this.blocksPerChannel = msg.readUInt8(0x2d);
        // value not used
        msg.readUInt16(0x2e);
        blockFactor = msg.readUInt8(0x30);
        // Only 0x51 headers carry a format byte; all others are treated as format 0.
        if (msg.command == 0x51) {
            format = msg.readUInt8(0x31);
        } else {
            format = 0;
        }
        switch(format) {
            case 1: // ADPCM_4BIT
            case 2: // ADPCM_4BIT
                blockUnit = 1024;
                break;
            case 3: // PCM_24BIT
                blockUnit = 1536;
                break;
            case 4: // PCM_16BIT
                blockUnit = 1024;
                break;
            case 5: // ADPCM_6BIT
                blockUnit = 512;
                break;
            default: // also valid for high compression
                blockUnit = 128;
                break;
        }
        // For example, 4 blocks per channel, factor 2 and format 1 give 8 units, 2048 bytes per
        // block and 8192 bytes in all.
        unitCount = blocksPerChannel * blockFactor;     
        blockBytes = blockFactor * blockUnit;
        sampleCount = unitCount * blockUnit;
        // Each call replaces the sample buffer, dropping blocks read before.
        samples = new byte[sampleCount];
        createdAt = new Date();
    }

    /**
     * Copy a block of 256 bytes into the total audio data buffer.
     * @param msg The data block read from logger 
     * @param block Block number used in command
     */
    public void readBlock(RecvCommand msg, int block) {
        for (int i = 0; i < 256; i++) {
            // parseHeader must run first. Blocks are always 256 bytes, so block 3 fills bytes 768
            // to 1023; bytes outside the buffer are logged and dropped.
            int pos = 256 * block + i;
            if (pos < 0 || pos >= samples.length) {
            	log.error("received more data than the initialized signalSignsBytes, block no " + block);
    		} else {
    			// Unsigned values above 127 wrap to negative bytes.
    			samples[pos] = (byte) msg.readUInt8(i);
    		}
        }
    }

    /**
     * Convert hardware format code to codec position.
     */
    public static int toCodecIndex(int formatCode) {
        // Unknown codes, 0 included, map to 1.
        switch (formatCode) {
            case 1: // ADPCM_4BIT
            case 2: // ADPCM_4BIT
                return 2;
            case 3: // PCM_24BIT
                return 3;
            case 4: // PCM_16BIT
                return 2;
            default: // also valid for high compression
                return 1;
        }
    }
    
    /** Provide the exact sample rate for the internal sample rate code. */
    public static double sampleRateFor(int code) {
        double sampleRateHz;
        switch (code) {
        case 0x41:
            sampleRateHz = 1000.0;
            break;
        case 0x42:
            sampleRateHz = 2000.0;
            break;
        case 0x43:
            sampleRateHz = 4000.0;
            break;
        case 0x44:
            sampleRateHz = 8000.0;
            break;
        case 0x45:
            sampleRateHz = 7813.0;
            break;
        case 0x46:
            sampleRateHz = 3906.0;
            break;
        case 0x47:
            sampleRateHz = 977.0;
            break;
        default:
            // Other codes divide 32768 Hz, so 8 gives 4096 Hz; 0 or negative gives 0, which
            // getSampleRate turns into 0.
            sampleRateHz = code > 0
            ? 32768.0 / code
            : 0.0;
        }
        return sampleRateHz;
    }

}
