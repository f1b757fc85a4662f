/*
 * Reads and writes the "OU" status chunk: device type, model, product code, interval, a packed
 * time, a label and a byte value range. While reading, a matching alpha type and model with a
 * listed product code install a GPS week rollover resolver on the passed date adapter before the
 * time is unpacked. This changes the adapter itself, not just this record.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.GpsWeekRolloverResolver;
import datetime.PackedDateTimeAdapter;

import app.operating.OperatingType;
import app.sound2.DeviceType;

import java.io.IOException;

@ChunkId("OU")
public class AlphaStatusRecord<DT, TI> extends Chunk<DT, TI> {

	public int	deviceType;
	public int	model;
	public int	productCode;
	/**
	 * Holds 20 only until readFrom replaces it with the value read.
	 */
	public int	interval = 20;
	public DT	time;
	public String label;
	public int	minValue;
	public int	maxValue;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {

		deviceType = in.readUnsignedByte();
		model = in.readUnsignedByte();
		productCode = in.readIntField();
		interval = in.readInt();

		// the time is unpacked with the product's resolver, so it has to be set first
		if ((OperatingType.ALPHA.getCode() == deviceType) &&
				(DeviceType.ALPHA.getCode() == model) && (isSupportedProduct(productCode))) {
			dataFactory.setResolver(new GpsWeekRolloverResolver(productCode));
		}
		this.time = dataFactory.unpack(in.readIntField());

		label = in.readString();

		minValue = in.readUnsignedByte();
		maxValue = in.readUnsignedByte();
	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {


		out.writeSignedByte(deviceType);
		out.writeSignedByte(model);
		out.writeIntField(productCode);
		out.writeInt16(interval);

		out.writeIntField(dataFactory.pack(time));
		out.writeString(label);
		out.writeSignedByte(minValue);
		out.writeSignedByte(maxValue);

	}

	/**
	 * The nested switches form one membership test. Each inner default passes the code to the next
	 * switch, every listed code breaks out to return true, and only the innermost default returns
	 * false. For example, 0x9F49 misses the first switch, matches the second, and returns true.
	 */
	private static boolean isSupportedProduct(int productCode) {
			switch (productCode) {
			case 0x9F3A:
			case 0x9F47:
			case 0x9F4C:
			case 0x9F56:
			case 0x9FED:
				break;
			default:
				switch (productCode) {
				case 0x9F49:
				case 0x9F4A:
					break;
				default:
					switch (productCode) {
					case 0x9F58:
					case 0x9F59:
					case 0x9F5A:
						break;
					default:
						switch (productCode) {
						case 0x9F5C:
						case 0x9F5D:
						case 0x9F5E:
						case 0x9F5F:
							break;
						default:
							switch (productCode) {
							case 0x9FE6:
							case 0x9FE7:
							case 0x9FE8:
							case 0x9FE9:
							case 0x9FEA:
							case 0x9FEB:
								break;
							default:
								return false;
							}
							break;
						}
						break;
					}
					break;
				}
				break;
			}
		return true;
	}

}
