/*
 * Static helpers that turn logger readings (DataHeader, DailyRecord, LoggerInfo) into Measurement,
 * SoundSignal, histogram and signal-block database objects, and that read or write the link and
 * company settings kept in the default shared preferences. The create methods build a Measurement
 * and hand it to the interval statistics of the SelectionManager singleton. The save methods then
 * write related rows through the DAOs of the database manager. The link preference is kept both in
 * shared preferences and in the SelectionManager project values, and buildLinkPattern turns it
 * into a regular-expression string.
 */
package app.data.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.selection.SelectionManager;

import app.hash.StringEncoder;
import datetime.DateFormats;

import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementHistogram;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.galnezo.DailyRecord;
import app.galnezo.DataHeader;
import app.galnezo.LoggerInfo;
import app.sensor.deployment.device.node.NodeDeployment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeasurementConverter {

	private static final Logger log = LoggerFactory.getLogger(MeasurementConverter.class);

    /**
     * Returns null when the header is null; otherwise a new SoundSignal is filled from header
     * getters, and nothing is written to the database here (saveSignalBlocks does that).
     */
    public static SoundSignal toSoundSignal(DataHeader h) {
        SoundSignal soundSignal = null;
        if (h != null) {
            soundSignal = new SoundSignal();
            soundSignal.setMeasStartTime(h.getStartTime(0));
            soundSignal.setSamplingRate(h.getSampleRateHz());
            soundSignal.setMeasDuration(h.getSampleRate()); // Duration
            soundSignal.setPrepareClockSyncTime(h.getEndTime());
            soundSignal.setPrepareTime(h.getStopTime());
            soundSignal.setPrepareTimeDiff(h.getBlockCount());
            soundSignal.setReadClockSyncTime(h.getRecordTime());
            soundSignal.setReadTime(h.getCreatedAt());
            soundSignal.setReadTimeDiff(h.getSerial());
            soundSignal.setSoundSignalType(h.getCodec());
            log.info("converted CorrelationSignal to SoundSignal!");
        }
        return soundSignal;
    }

	// join Set elements, each followed by the token
	public static String join(Set<Integer> set) {
		String ret = "";
		StringBuilder sb = new StringBuilder();

		for (Integer i : set) {
			sb.append(i);
			sb.append("&&");
		}
		ret = sb.toString();
		return ret;
	}

	/**
	 * Copies DailyRecord fields and the deployment's GPS quality into a new Measurement, with the
	 * read time set to now. replaceDuplicateMeasurements receives the new object before it is
	 * returned. blockNo is used only in the log line.
	 */
	public static Measurement createMeasurement(NodeDeployment deployment, DailyRecord record, int blockNo) {
		Measurement measurement = new Measurement();
		measurement.setAmpLevel(record.getRatio());
		measurement.setDeployment(deployment);
		measurement.setBattVoltage(record.getOffset());
		measurement.setGpsQuality(deployment.getGpsQuality());
		measurement.setMeasStartTime(record.getDate());
		// This second start-time call overwrites the value set on the line above.
		measurement.setMeasStartTime(DateFormats.toDate(record.getDateTime()));
		measurement.setMeasStopTime(record.getEndDateTime());
		measurement.setReadTime(new Date());
		measurement.setSamplingTime(record.getCount());
		//Temperature Max
		measurement.setTempMax(record.getSlope());
		//Temperature min
		measurement.setTempMin(record.getIntercept());
		//Leak Value
		measurement.setLeakValue(record.getUnitSeconds());

		// The dB maximum and minimum are filled only when the record's base value is zero or more;
		// for a negative base value both keep their Measurement defaults.
		if (record.getBaseValue() >= 0) {
			measurement.setDbMax(record.getMaxIndexHalf());
			measurement.setDbMin(record.getFirstNonZeroHalf());
		}

		SelectionManager.getInstance().getIntervalStats().replaceDuplicateMeasurements(measurement);
		log.info("created measurement from logger {} start {} amp level {}",
				blockNo, measurement.getMeasStartTime(), measurement.getAmpLevel());

		return measurement;
	}

	/**
	 * Stores the record's scaled values as one histogram row linked to the given measurement,
	 * through the histogram DAO.
	 */
	public static void saveHistogram(
			DailyRecord record, Measurement measurement)
	{
		MeasurementHistogram histogram = new MeasurementHistogram();
		histogram.setHistogramData(record.getScaledValues());
		histogram.setMeasurement(measurement);
		SelectionManager.getDatabaseManager().getDb().getMeasurementHistogramDao().create(histogram);
	}

	/**
	 * Builds a measurement from a LoggerInfo and DataHeader without a histogram. The ratio goes
	 * into the battery voltage, and the same offset value goes into both the maximum and minimum
	 * temperature.
	 */
	public static Measurement createMeasurementNoHistogram(NodeDeployment deployment, LoggerInfo logInfo, DataHeader header, int blockNo) {
		Measurement measurement = new Measurement();
		measurement.setDeployment(deployment);
		measurement.setBattVoltage(logInfo.ratio);
		measurement.setGpsQuality(deployment.getGpsQuality());
		// Block 0's end-seconds value is scaled by the constant and rounded to whole seconds. For
		// example, 98304 × 3.0517578125e-05 = 3.0 gives 3, so the start is block 0's start time
		// plus 3 s.
		int offsetS = (int) Math.round(header.getEndSeconds(0) * 3.0517578125e-05);
		Date start = DateFormats.addSeconds(header.getStartTime(0), offsetS);
		measurement.setMeasStartTime(start);
		// The stop time is the shifted start plus header.getSampleRate() seconds.
		measurement.setMeasStopTime(DateFormats.addSeconds(start, header.getSampleRate()));
		measurement.setReadTime(new Date());
		measurement.setTempMax(logInfo.offset);
		measurement.setTempMin(logInfo.offset);

		SelectionManager.getInstance().getIntervalStats().replaceDuplicateMeasurements(measurement);
		log.info("created measurement from logger {} start {} no histogram",
				blockNo, measurement.getMeasStartTime());

		return measurement;
	}

	/**
	 * Links the signal to the measurement and creates it before the loop, because every
	 * SignalMeasBlock built below holds a reference to that signal.
	 */
	public static void saveSignalBlocks(
			DataHeader header, SoundSignal soundSignal, Measurement measurement)
	{
		soundSignal.setMeasurement(measurement);
		SelectionManager.getDatabaseManager().getDb().getSoundSignalDao().create(soundSignal);
		log.info(header.getBlocksPerChannel() + " blocks in correlationSignal from " + soundSignal.getMeasStartTime());
		// One row is written per block index, from 0 up to getBlocksPerChannel() minus 1. Each row
		// takes that index's start time, end seconds and block data from the header.
		for (int block = 0; block < header.getBlocksPerChannel(); block++) {
			SignalMeasBlock signalMeasBlock = new SignalMeasBlock(
					block,
					header.getStartTime(block),
					header.getEndSeconds(block),
					header.getBlock(block),
					soundSignal);

			SelectionManager.getDatabaseManager().getDb().getSignalMeasBlockDao().create(signalMeasBlock);
		}
	}

	/**
	 * Shared preferences are read first. A missing or blank value is replaced by the project
	 * value, so a blank preference is never returned. A project value that is found is written
	 * back through saveLinkPref, and null is returned when neither source has one.
	 */
	public static String getLinkPref(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String link_pref_key = sharedPref.getString("Link_Pref_Key", null);
		if ((link_pref_key == null) || link_pref_key.trim().isEmpty()) {
			link_pref_key = (String) SelectionManager.getInstance().getStoredValue("Link_Pref_Key");
			if (link_pref_key != null)
				saveLinkPref(context, link_pref_key);
		}

		return link_pref_key;
	}


    /**
     * Returns null and logs an error when no link preference exists; otherwise returns the pattern
     * built from it.
     */
    public static String getGalneZoPattern(Context context) {
		String linkPref = getLinkPref(context);
		if (linkPref == null) {
			log.error("no galneZoPattern found");
			return null;
		}
		return buildLinkPattern(context, linkPref);
	}

	public static String getCompanyName(Context context) {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing company name reads as an empty string, not null.
		return sharedPref.getString("company.name", "");
    }

	/**
	 * A fixed prefix is prepended to data before encoding, so the result depends on that prefix as
	 * well as on data. The context argument is not used.
	 */
	public static String encodeString(Context context, String data) {
		StringEncoder enc = new StringEncoder();
		enc.append("][}{?^*#" + data);
		String ret = enc.finish();
		return ret;
	}

	public static boolean hasCompanyName(Context context) {
		String company = getCompanyName(context);
		return (company != null) && !company.isEmpty();
	}

	/**
	 * True only when the stored company name equals a fixed value exactly, case included; a
	 * missing name gives false.
	 */
	public static boolean isSpecialCompany(Context context) {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String name = sharedPref.getString("company.name", null);
		return (name != null) && (name.equals(".emtec."));
	}

	/** Importing a database file (support dialog) is offered to the special company only. */
	public static boolean isImportDbEnabled(Context context) {
		return isSpecialCompany(context);
	}

	/** The master settings category is shown to the special company only. */
	public static boolean isMasterSettingsEnabled(Context context) {
		return isSpecialCompany(context);
	}

	/**
	 * Reads a flag kept in the default shared preferences, which is false until something stores
	 * true.
	 */
	public static boolean hasValidCredentials(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean("isValidCredentials", false);
	}

	public static boolean isIpAddress(String linkPref) {
		Pattern ipPattern = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
		Matcher ipMatcher = ipPattern.matcher(linkPref);
		return ipMatcher.find();
	}

	/**
	 * The key is trimmed first. A seven-digit key becomes ".*1234567.*" and skips the later rules.
	 */
	public static String buildLinkPattern(Context context, String linkPref) {
		String linkPattern = linkPref.trim();
		// special case: a seven-digit number may appear anywhere
		if (linkPattern.matches("^\\d{7}$")) {
			return ".*" + linkPattern + ".*";
		}

		// allow any suffix for the special company or for long patterns
		if (isSpecialCompany(context) || (linkPattern.length() >= 9))
			linkPattern = linkPattern + ".*";

		// accept both uppercase and lowercase for company prefix
		String company = linkPattern.length() >= 2 ? linkPattern.substring(0, 2).toLowerCase(Locale.US) : "";
		if (company.equals("cl"))
			linkPattern = "(CL|cl)" + linkPattern.substring(2);
		if (company.equals("zs"))
			linkPattern = "(ZS|zs)" + linkPattern.substring(2);

		return linkPattern;
	}

	/**
	 * The key is written to shared preferences and to the project values, so getLinkPref can find
	 * it in either place. apply() saves to disk in the background.
	 */
	public static void saveLinkPref(Context context, String link_pref_key) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("Link_Pref_Key", link_pref_key);
		editor.apply();
		SelectionManager.getInstance().storeProjectValue("Link_Pref_Key", link_pref_key);
    }

	/**
	 * A literal IPv4 string is parsed directly, and a hostname may need a DNS lookup. An unknown
	 * host, or a name that resolves to a non-IPv4 address, gives null.
	 */
	public static Inet4Address toInet4Address(String address) {
		try {
			InetAddress inetAddress = InetAddress.getByName(address);
			if (inetAddress instanceof Inet4Address)
				return (Inet4Address)inetAddress;
		} catch (UnknownHostException e) {
			log.error("error converting string to inet4address " + e.getMessage());
		}
		return null;
	}
}
