/*
 * Snapshot of twelve satellite channels plus position, GPS week and timestamp. It is built either
 * from a power state alone or by decoding a Message2. The message constructor uses the compact
 * layout when the id is 0x36 and the standard layout otherwise, and leaves state null in both
 * cases.
 */
package app.galnezo;

import java.util.Date;

public class SatelliteStatus {
	public static enum PowerState {
		OFF, SWITCHING_ON, ON
	};

	private int satelliteIds[] = new int[12];
	private int snrs[] = new int[12];
	private int elevations[] = new int[12];
	private int channelIds[] = new int[12];
	private int dopplers[] = new int[12];
	private double latitude, longitude;
	private PowerState state;
	private int week;
	private Date timestamp;

	public int getDoppler(int index) {
		return dopplers[index];
	}

	public int getChannelId(int index) {
		return channelIds[index];
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public PowerState getState() {
		return state;
	}

	public int getWeek() {
		return week;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public int getSatelliteId(int index) {
		return satelliteIds[index];
	}

	public int getSnr(int index) {
		return snrs[index];
	}

	public int getElevation(int index) {
		return elevations[index];
	}
	/**
	 * The uint32 at offset 0 is seconds, multiplied by 1000 for Date. Twelve 5-byte channel blocks
	 * start at 20, followed by one skipped byte and latitude/longitude scaled by 1e-7 (473000000
	 * gives 47.3). Several reads discard their result.
	 */
	void parseStandard(Message2 msg){
		long l = msg.readUInt32(0);
		timestamp = new Date(l * 1000);
		msg.readInt32(8);
		week = msg.readInt32(12);
		msg.readInt32(16);
		int idx=20;
		for (int i = 0; i < 12; i++) {
			satelliteIds[i] = msg.readUInt8(idx++);
			snrs[i] = msg.readUInt8(idx++);

			elevations[i] = msg.readUInt8(idx++);
			int tmp = msg.readUInt16(idx);
			idx+=2;
			// The low 7 bits hold the channel and the next 9 bits the doppler; for example 0x0285
			// gives channel 5 and doppler 5.
			channelIds[i] = (tmp & 0x7f);
			dopplers[i] = (tmp >> 7) & 0x1ff;
		}
		msg.readUInt8(idx++);
		latitude  = msg.readInt32(idx)*1.0e-7;
		idx+=4;
		longitude = msg.readInt32(idx)*1.0e-7;
		idx+=4;
		msg.readUInt8(idx);
	}
	/**
	 * Satellite i's id and SNR sit at 40+2i and 41+2i. Elevation, channel, doppler and position
	 * stay 0, and timestamp stays null.
	 */
	void parseCompact(Message2 msg){
		week=msg.readUInt16(4);
		msg.readUInt16(6);

		msg.readUInt8(1);
		msg.readInt8(0);

		msg.readUInt8(2);
		msg.readUInt8(3);
		for(int i=0;i<12;i++){
			satelliteIds[i]=msg.readUInt8(40+(i<<1));
			snrs[i]=msg.readUInt8(40+(i<<1)+1);
		}
	}
	public SatelliteStatus(PowerState state) {
		this.state = state;
	}
	public SatelliteStatus(Message2 msg) {
	    if(msg.id==0x36) parseCompact(msg);
	    else parseStandard(msg);
	}
}
