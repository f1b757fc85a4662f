/*
 * Loads a device memory image from a file into an int array of byte values and records the
 * outcome. The constructor hands the path to loadFile, which picks a reader by file extension: a
 * raw binary reader, an upgrade-record text reader or a hex-text dump reader. Each reader sets
 * data and loadState, and where its format carries them also the device type, version, serial
 * number and crc. Afterwards getData and isErased read ranges of the array, in which 0xff marks
 * bytes the file did not supply.
 */
package app.galnezo;

import device.link.BufferWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MemoryDump {

	/**
	 * EMPTY remains when the file does not exist or opening it throws before a reader runs.
	 * CRC_ERROR means the parse finished but the computed crc differed from the header value.
	 */
	public static enum LoadState {
		EMPTY,OK,CRC_ERROR,ERROR;
	}

	public static enum DeviceType {
		LOGGER,GALNEZO,EASYSCANLINK,AlphaV1GSM,AlphaV1Ethernet,AlphaV2,OTHER;
	}

	private int versionMajor,versionMinor,serialNo;

    private int[] data;
	private int crc;
    private LoadState loadState=LoadState.EMPTY;
	private DeviceType deviceType=DeviceType.OTHER;

    /**
     * Rounds the array up to a multiple of 64 and pads the tail with 0xff; for example size 100
     * gives (100/64+1)*64 = 128, so indexes 100..127 hold 0xff. State is set to OK and type to
     * AlphaV2 before reading, and an exception switches the state to ERROR.
     */
    private void readBinaryDump(BufferedInputStream is,int size){
        int byteCount=size;
        if(byteCount%64!=0){
            byteCount=(byteCount/64+1)*64;
        }
        data=new int[byteCount];
        loadState=LoadState.OK;
        deviceType=DeviceType.AlphaV2;
        try{
            int n=0;
            while(n<size){
                data[n]=is.read();
                n++;
            }
            while(n<data.length){
                data[n]=0xff;
                n++;
            }
        }catch(Exception e){
            loadState=LoadState.ERROR;
        }
    }

    /**
     * Starts as ERROR with data null, so every early return leaves that state. The header line
     * carries a hex checksum in chars 8-11 and a type letter at char 6. The second line's char 1
     * picks the size: 'A' gives 0x6000 bytes, anything else 0xa000.
     */
    private void readLoggerText(BufferedReader reader){
        data=null;
        loadState=LoadState.ERROR;
	    int headerCrc,baseAddr,crc;
	    
	    try{
            String line=reader.readLine();
			if(line==null) return;
            headerCrc=Integer.parseInt(line.substring(8,12),16);
	    	if(line.charAt(6)=='C') deviceType=DeviceType.GALNEZO;
	    	if(line.charAt(6)=='L') deviceType=DeviceType.LOGGER;
			line=reader.readLine();
	    	if(line==null) return;
			int bsize;
			if(line.charAt(1)=='A') bsize=0x6000;
	    	else bsize=0xa000;
			// the dump covers the top of the 64k address space
			baseAddr=0x10000-bsize;
			data=new int[bsize];
			for(int i=0;i<data.length;i++) data[i]=0xff;
		
			int writeIdx=0;
			while(line!=null){
				switch(line.charAt(0)){
					case '@':
						// An '@' line moves the write position to its 4-hex-digit address minus
						// the base; for example "@F000" with base 0x6000 gives index 0x9000.
						int offset=Integer.parseInt(line.substring(1,5),16);
						writeIdx=offset-baseAddr;
						break;
					case 'q': break;
				default:
					// Data lines hold two hex digits per byte with one separator, so n bytes take
					// 3n-1 chars and (length+1)/3 recovers n; for example "AA BB CC" has 8 chars,
					// giving 3. Bytes outside the array are skipped but still advance writeIdx.
					int len=(line.length()+1)/3;
					for(int i=0;i<len;i++){
						if(writeIdx>=0 && writeIdx<bsize){
							String substr=line.substring(i*3,i*3+2);
							data[writeIdx]=Integer.parseInt(substr,16);
						}
						writeIdx++;
					}
				}
				line=reader.readLine();
			}
		
			// The crc runs over the whole array, 0xff filler included. On a mismatch the method
			// returns with CRC_ERROR and leaves the version, serial and crc fields unset.
			crc=BufferWriter.crc16(data, 0, bsize);
			if(crc!=headerCrc){ loadState=LoadState.CRC_ERROR; return; }
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		loadState=LoadState.OK;
	
		// device info block at address 0xF000
		int infoIndex=0xf000-baseAddr;
		versionMajor=data[infoIndex+1];
		versionMinor=data[infoIndex+2];
		serialNo=data[infoIndex+3]+data[infoIndex+4]*256;
		if(deviceType==DeviceType.GALNEZO&&data[infoIndex+8]==3) deviceType=DeviceType.EASYSCANLINK;
	
		if(deviceType==DeviceType.GALNEZO || deviceType==DeviceType.EASYSCANLINK){
			int b1=data[infoIndex];
		}else if(deviceType==DeviceType.LOGGER){
			int b1=data[infoIndex+5];
		}
		infoIndex+=7;
		int b2=data[infoIndex];
		this.crc=crc;
    }

    /**
     * The header must be at least 12 chars long and start with "ZS820 " plus A, E or F. E and F
     * select the extended crc variant, and F doubles the buffer to 128 KiB. Any other header
     * returns with ERROR and leaves data untouched.
     */
    private void readUpgradeText(BufferedReader reader){
        loadState=LoadState.ERROR;
        int baseAddr = 0;
        int maxLen=64*1024;
        boolean isUpgrade=false,isExtended=false;
        int checkSum=0;
        try {
            String line = reader.readLine();
            if (line == null) return;

            if (line.length() >= 12) {
                if (line.startsWith("ZS820 A")) isUpgrade = true;
                else if (line.startsWith("ZS820 E")) {
                    isUpgrade = true;
                    isExtended = true;
                } else if (line.startsWith("ZS820 F")) {
                    isUpgrade = true;
                    isExtended = true;
                    maxLen = 128 * 1024;
                }
            }

            if (isUpgrade) checkSum = Integer.parseInt(line.substring(8, 12), 16);
            if (!isUpgrade) return;
            data = new int[maxLen];
            for (int i = 0; i < maxLen; i++) data[i] = 0xff;

            if (isUpgrade) {
                int writeIdx = 0, eofReached = 0;
                while (eofReached == 0) {
                    line = reader.readLine();
                    if (line == null) break;
                    if (line.charAt(0) != ':') continue;
                    // Record layout: chars 1-2 give the byte count, 3-6 the address, 7-8 the
                    // record type (held in reclen), and then two hex digits per data byte.
                    int sz = Integer.parseInt(line.substring(1, 3), 16);
                    int offset = Integer.parseInt(line.substring(3, 7), 16);
                    int reclen = Integer.parseInt(line.substring(7, 9), 16);
                    switch (reclen) {
                        case 0: //Data record
                            // The index is address plus base minus 0x5c00; for example base
                            // 0x10000 and address 0 give 0xA400. An index outside the buffer
                            // throws, and the catch leaves the state at ERROR.
                            writeIdx = offset + baseAddr - 0x5c00;
                            for (int i = 0; i < sz; i++) {
                                data[writeIdx + i] = Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
                            }
                            break;
                        case 1: //End of file record
                            eofReached = 1;
                            break;
                        case 4: //Extended linear address record
                            // A type-4 record supplies the upper 16 address bits, so 0x0001 sets
                            // the base to 0x10000.
                            baseAddr = Integer.parseInt(line.substring(9, 13), 16) * 65536;
                            break;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        int crc=0;
        // The checksum covers the entire buffer, filler included, and passes 0xffff for E/F files
        // and 0 for A files.
        crc=BufferWriter.crc16(data, 0, maxLen, isExtended?0xffff:0);
        if(crc==checkSum) loadState=LoadState.OK;
        else loadState=LoadState.CRC_ERROR;

        if(loadState==LoadState.OK) this.crc=crc;
    }

    /**
     * ".sa1" files are read as binary, ".upg" and ".upe" as upgrade records, and any other name as
     * a hex dump, all decoded as US-ASCII.
     */
    private void loadFile(String path){
        File infile = new File(path);
        if (!infile.exists())return;
        try {
            if(path.endsWith(".sa1")){
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(infile));
                readBinaryDump(is,(int)infile.length());
                is.close();
            }else{
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(infile), StandardCharsets.US_ASCII));
                if(path.endsWith(".upg") || path.endsWith(".upe")) readUpgradeText(reader);
                else readLoggerText(reader);
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public MemoryDump(String path){
        loadFile(path);
    }
	public int getVersionMajor() {
		return versionMajor;
	}
	public int getVersionMinor() {
		return versionMinor;
	}
	public int getSerialNo() {
		return serialNo;
	}
	public int getCrc() {
		return crc;
	}
	public LoadState getLoadState() {
		return loadState;
	}
	public DeviceType getDeviceType() {
		return deviceType;
	}
	
	public int getSize(){
		if(data==null) return 0;
		return data.length;
	}
	
	/**
	 * The length is clamped to the array end; for example size 128, addr 120, len 16 copies 8
	 * values.
	 */
	public int[] getData(int addr,int len){
		if(addr+len>getSize()) len=getSize()-addr;
		int res[] = new int[len];
		System.arraycopy(data, addr, res, 0, len);
		return res;		
	}
	
	/**
	 * Returns true when every byte in the clamped range is 0xff, and also for an empty range.
	 */
	public boolean isErased(int addr,int len){
		if(addr+len>getSize()) len=getSize()-addr;
		for(int i=addr;i<addr+len;i++){
			if(data[i]!=0xff) return false;
		}
		return true;
	}
}
