/*
 * Decodes a device status report from a little-endian Message2 payload of type 46 and exposes it
 * through readable getters. A 7-byte payload carries the serial number, battery and firmware
 * version. A payload of 21 bytes or more adds four error codes, status, task, uptime and a flag
 * word; shorter payloads get neutral defaults for these. The nested enums map raw code bytes to
 * names by ordinal.
 */
package app.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceStatus implements Serializable {
	public byte battery;
	public ErrorType errors[] = new ErrorType[4];
	public byte versionMajor;
	public byte versionMinor;
	public byte versionPatch;
	public TaskType task;
	public StatusType status;
	public int uptime;
	public int flags;
	public int serialNumber;

	public DeviceStatus(Message2 m) {

		// Layout: bytes 0–3 serial, 4 battery, 5 packed version, 6 patch, then 7–10 errors, 11
		// status, 12 task, 13–16 uptime and 17–20 flags. If this check fails, every field keeps
		// its Java default, so status, task and the error entries stay null.
		if ((m.type & 0x7F) == 46 && m.length >= 7 && m.payload != null && m.payload.length >= 7) {
			ByteBuffer answer = ByteBuffer.wrap(m.payload);
			answer.order(ByteOrder.LITTLE_ENDIAN);

			serialNumber = answer.getInt();
			battery = answer.get();
			versionMajor = answer.get();
			// The version byte packs major and minor as decimal digits: 23 gives major 2 and minor
			// 3. Minor must be taken before major is overwritten.
			versionMinor = (byte) (versionMajor % 10);
			versionMajor = (byte) (versionMajor / 10);
			versionPatch = answer.get();
			if (m.length >= 21 && m.payload.length >= 21) {
				errors[0] = ErrorType.fromCode(answer.get());
				errors[1] = ErrorType.fromCode(answer.get());
				errors[2] = ErrorType.fromCode(answer.get());
				errors[3] = ErrorType.fromCode(answer.get());
				status = StatusType.fromCode(answer.get());
				task = TaskType.fromCode(answer.get());
				uptime = answer.getInt();
				flags = answer.getInt();
			} else {
				errors[0] = ErrorType.ERR_NONE;
				errors[1] = ErrorType.ERR_NONE;
				errors[2] = ErrorType.ERR_NONE;
				errors[3] = ErrorType.ERR_NONE;
				status = StatusType.STAT_NONE;
				task = TaskType.TASK_NONE;
				uptime = 0;
				flags = 0;
			}
		}
	}

	public boolean isBit7Set() {
		return (flags & 0x80) == 0x80;
	}

	public boolean isBit1Set() {
		return (flags & 0x02) == 0x02;
	}

	public String getStatusName() {
		return status.toString();
	}

	public String getErrorName(int index) {
		return errors[index].toString();
	}

	/**
	 * With major 2, minor 3 and patch 5 this yields "2.3.05".
	 */
	public String getFirmwareVersion() {
		return String.format("%d.%d.%02d", versionMajor, versionMinor, versionPatch);
	}

	public boolean isBit5Set() {
		return (flags & 0x20) == 0x20;
	}

	public boolean isBit0Set() {
		return (flags & 0x01) == 0x01;
	}

	public boolean isBit6Set() {
		return (flags & 0x40) == 0x40;
	}

	public boolean isBit4Set() {
		return (flags & 0x10) == 0x10;
	}

	public boolean isBit2Set() {
		return (flags & 0x04) == 0x04;
	}

	public boolean isBit3Set() {
		return (flags & 0x08) == 0x08;
	}

	public String getTaskName() {
		return task.toString();
	}

	/**
	 * Splits the seconds into hours, minutes and seconds: 3725 gives "1h:2m:5s".
	 */
	public String getUptimeText() {
		int uptime = this.uptime;
		int h = uptime / 3600;
		int m = (uptime % 3600) / 60;
		int s = uptime % 60;
		return "" + h + "h:" + m + "m:" + s + "s";
	}

	@Override
	public String toString() {
		return String.format("Serial number: %d, Battery: %d%%, FW.: %s", serialNumber, battery, getFirmwareVersion());
	}

	public enum TaskType {
		TASK_NONE,
		TASK_DO_CORRELATION,
		TASK_DO_HISTOGRAMM,
		TASK_GETTIME_AND_SETTINGS,
		TASK_MODEM_TEST,
		TASK_SEND_DIAGNOSTIC,
		TASK_GET_FIRMWAREUPDATE,
		TASK_SENDMEASURMENT,
		TASK_DO_MODEMFIRMWAREUPDATE,
		TASK_DO_FIRMEUPDATE,
		NEW_DAY,
		TASK_UNKNOWN;

		/**
		 * The code is read unsigned. 0xFE means NEW_DAY, anything above 11 is TASK_UNKNOWN, and
		 * 0–11 index by ordinal, so 10 and 11 also land on NEW_DAY and TASK_UNKNOWN.
		 */
		public static TaskType fromCode(byte code) {
			int i = (code & 0xFF);
			if (i == 0xFE) { // new day
				return NEW_DAY;
			} else if (i > 11) {
				return TASK_UNKNOWN;
			}
			return TaskType.values()[i];
		}
	}

	public enum StatusType {
		STAT_NONE,
		STAT_SLEEPING,
		STAT_WAITING_NEXT_TASK,
		STAT_CONNECTING_TO_NETWORK,
		STAT_NETWORK_COMMUNICATION,
		STAT_CORRELATION_MEASURMENT,
		STAT_HISTOGRAMM_MEASUREMENT,
		STAT_TEST_RUNNUNG,
		STAT_UNKNOWN;

		/**
		 * The byte is signed: values 0–7 map by ordinal, while negative bytes (0x80 and up) and
		 * anything over 7 become STAT_UNKNOWN.
		 */
		public static StatusType fromCode(byte code) {
			if (code < 0 || code > 7)
				return STAT_UNKNOWN;
			return StatusType.values()[code];
		}
	}

	public enum ErrorType {
		ERR_NONE,
		ERR_INVALID_LOGGER_CONFIG,
		ERR_MODEM_DID_NOT_CONNECT,
		ERR_NO_SIM,
		ERR_INVALID_SIM,
		ERR_UNDERVOLTAGE_POR,
		ERR_BAT_LOW,
		ERR_INTERNAL,
		ERR_NETWORK_REGISTRATION_FAILED,
		ERR_GATEWAY_DID_NOT_ANSWER,
		ERR_LOGGER_UNKNOWN_AT_GATEWAY,
		ERR_INVALID_SYSTEM,
		ERR_NO_NETWORKSETTING,
		ERR_INVALID_PIN,
		ERR_PUK_NECCESSARY,
		ERR_LFXT_FAILURE,
		ERR_UNKNOWN;

		/**
		 * Codes 0–15 map by ordinal; negative bytes and codes above 15 give ERR_UNKNOWN.
		 */
		public static ErrorType fromCode(byte code) {
			if (code < 0 || code > 15)
				return ERR_UNKNOWN;
			return ErrorType.values()[code];
		}

	}
}
