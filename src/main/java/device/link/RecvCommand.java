/*
 * A received command with its ack value and an int payload, each int read as one byte. The typed
 * readers combine bytes low first and return 0 when the range runs past dataLength, so 0 also
 * means out of range.
 */
package device.link;

import java.net.Inet4Address;
import java.util.Arrays;

public class RecvCommand {
    public final int command;
    public final int ack;
    public final int dataLength;
    int[] data = null;
    
    public RecvCommand(int command, int ack, int datalength, int[] data) {
        this.command   = command;
        this.ack       = ack;
        this.dataLength = datalength & 0xFFFFFFFF;
        // Copies the first datalength values, so the source must hold that many; a length of zero
        // or less leaves data null.
        if (datalength > 0) {
            this.data = new int[datalength];
            System.arraycopy(data, 0, this.data, 0, this.data.length);
        }
    }
    
    /**
     * 
     * @return may be null if package data length is 0.
     */
    public int[] getData() {
    	if (data == null)
    		return null;
        // Returns a copy so callers cannot change the stored payload.
        return data.clone();
    }
    
    public int[] copyRange(int start, int end) {
    	if (data == null)
    		return null;
    	
    	// Arrays.copyOfRange pads with zeros when end passes the payload and throws when start
    	// does.
    	return Arrays.copyOfRange(this.data, start, end);
    }
    
    public Inet4Address readIpv4(int index) {
    	byte[] addr = new byte[4];
    	// Each value is narrowed to its low byte in payload order; only a getByAddress failure is
    	// caught, giving null.
    	addr[0] = (byte) this.data[index];
    	addr[1] = (byte) this.data[index + 1];
    	addr[2] = (byte) this.data[index + 2];
    	addr[3] = (byte) this.data[index + 3];
    	
    	Inet4Address ad = null;
		try {
			ad = (Inet4Address) Inet4Address.getByAddress(addr);
		} catch (Exception e) {
		}
		return ad;
    }
    
    public int readInt16(int index) {
    	if (this.dataLength < (index+2)) {
    		return 0;
    	}
    	// Low byte first, with values over 32767 made negative: FE FF gives 65534 and then -2.
    	int i = this.data[index] + 256 * this.data[index + 1];
    	if (i > 32767) {
    		i = i - 65536;
    	}
   		return i;    	
    }

    public int readInt32(int index) {
    	if (this.dataLength < (index+4)) {
    		return 0;
    	}
    	// A long factor on the top byte keeps the sum from overflowing; FF FF FF FF gives
    	// 4294967295 and then -1.
    	long i = this.data[index] + 256 * this.data[index + 1] +
    			65536 * this.data[index+2] + 16777216L * this.data[index + 3];
    	
    	if (i > 2147483647) {
    		i = i - 4294967296L;
    	}
   		return (int) i;    	
    }

    public int readInt8(int index) {
    	if (this.dataLength < (index+1)) {
    		return 0;
    	}
    	int i = this.data[index];
    	if (i > 127) {
    		// For example, 200 becomes -56.
    		i = i - 256;
    	}
   		return i;    	
    }

    public String readString(int index, int maxlen) {
    	StringBuilder sb = new StringBuilder();
    	
    	// A negative or overlong maxlen is clamped to the rest of the payload, so an index past
    	// the end yields an empty string. Reading stops at the first 0, and each value is taken as
    	// a char.
    	if ((maxlen < 0) || ((index+maxlen) > this.dataLength)) {
    		maxlen = this.dataLength - index;
    	}
    	for (int i = index; i < index+maxlen; i++) {
			if (this.data[i] == 0) {
				break;
			}
			sb.append((char)this.data[i]);
		}
   		return sb.toString();    	
    }

    public int readUInt16(int index) {
    	if (this.dataLength < (index+2)) {
    		return 0;
    	}
    	int i = this.data[index] + 256 * this.data[index+1];
   		return i;    	
    }

    public long readUInt32(int index) {
    	if (this.dataLength < (index+4)) {
    		return 0;
    	}
    	long i = this.data[index] + 256 * this.data[index + 1] +
    		65536 * this.data[index + 2] + 16777216L * this.data[index + 3];
   		// The result reaches 4294967295, hence the long return type.
   		return i;    	
    }

    public int readUInt8(int i) {
    	if (this.dataLength < (i+1)) {
    		return 0;
    	}
   		return this.data[i];
    }

    public String toString() {
    	StringBuffer sb = new StringBuffer("RecvCommand ");
    	sb.append("[");
    	sb.append("command");
    	sb.append("=");
    	sb.append(this.command);
    	sb.append(", ");
    	sb.append("ack");
    	sb.append("=");
    	sb.append(this.ack);
    	sb.append(", ");
    	sb.append("dataLength");
    	sb.append("=");
    	sb.append(this.dataLength);

    	if (dataLength > 0) {
	    	sb.append(" data");
	    	sb.append("=");
			int max = this.dataLength;
			// Only the first 24 values are shown in hex, followed by " ..." when there are more.
			if (max > 24) {
				max = 24;
			}
	    	for (int i = 0; i < max; i++) {
	    		sb.append(String.format(" %02X", this.data[i]));
			}
	    	
	    	if (this.dataLength > max) {
	    		sb.append(" ...");
	    	}    		
    	}
    	sb.append("]");
		return sb.toString();
	}
}
