/*
 * Decodes a chunk of fixed-size system log records and renders them as readable text. The
 * rendering uses optional JSON metadata that maps module numbers to names and log numbers to
 * message and argument templates. fromJson stores that metadata, and readFrom hands it to each
 * record as the record is created, so fromJson must run before readFrom for records to be decoded
 * into text. logMessages picks out the important records and writes them to the error log as one
 * message, each line prefixed with a header built from the import context. writeTo writes the
 * records back in read order.
 */
package app.protocol.records;

import app.chunk.pipeline.ChunkType;
import app.pelriro.ImportContext;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.logger.LoggerDevice;
import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import util.codec.PlaceholderFormatter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@ChunkId("DL")
public class SysLogMessages<DT, TI> extends Chunk<DT, TI> {

  // ====================================================================================
  // INNER CLASS
  // ====================================================================================

  public static class SysLogMessage {
    private static final TimeZone timeZone = TimeZone.getDefault();
    private JSONObject moduleInfo  = null;
    private JSONObject description = null;
    long               timestamp;
    int                fraction;
    Severity           severity;
    int                moduleNo;
    int                logNo;
    int                paramA;
    int                paramB;

    /**
     * Syslog-style severities in ordinal order 0 to 7, with LOG_UNKNOWN as a catch-all after them.
     */
    public enum Severity {
      LOG_Emergency, LOG_Alert, LOG_Critical, LOG_Error, LOG_Warning, LOG_Notice, LOG_Info, LOG_Debug, LOG_UNKNOWN;

      /**
       * Byte values 0 to 7 select the matching constant; negative or larger values give
       * LOG_UNKNOWN.
       */
      public static Severity fromByte (byte index) {
        if ((0 <= index) && (index <= 7)) {
          return Severity.values()[index];
        }
        return LOG_UNKNOWN;
      }
    }

    /**
     * A read failure is logged, not thrown, so the record keeps the fields read so far.
     */
    SysLogMessage (ChunkDataInput dataObj, JSONObject moduleInfo) {
      this.moduleInfo = moduleInfo;
      try {
        timestamp = dataObj.readIntField();
        fraction = dataObj.readShort();
        severity = Severity.fromByte(dataObj.readByte());
        moduleNo = dataObj.readByte();
        logNo = dataObj.readShort();
        paramA = dataObj.readIntField();
        paramB = dataObj.readIntField();
      }
      catch (IOException e) {
        logger.error(e.getMessage());
      }
    }

    /**
     * Finds the first "MessageDescriptions" element whose "LogNum" equals logNo and caches it. A
     * failed lookup is not cached, so it repeats on each call. Exceptions from the JSON access,
     * such as a missing key, are passed on unchanged.
     */
    private JSONObject findDescription () {
      try {
        if (description != null) {
          return description;
        }
        if (moduleInfo != null) {
          JSONArray descriptions = moduleInfo.getJSONArray("MessageDescriptions");
          for (int i = 0; i < descriptions.length(); i++) {
            if (logNo == descriptions.getJSONObject(i).optLong("LogNum", -1L)) {
              return this.description = descriptions.getJSONObject(i);
            }
          }
        }
      }
      catch (Throwable e) {
        throw sneakyThrow(e);
      }
      return null;
    }

    /**
     * Same lookup against "ModuleNames" by "ModuleNo", returning a fixed fallback text when there
     * is no metadata or no match.
     */
    private String moduleName () {
      try {
        if (moduleInfo != null) {
          JSONArray modules = moduleInfo.getJSONArray("ModuleNames");
          for (int i = 0; i < modules.length(); i++) {
            if (moduleNo == modules.getJSONObject(i).optLong("ModuleNo", -1L)) {
              return modules.getJSONObject(i).optString("Name", "*** unkown module ***");
            }
          }
        }
      }
      catch (Throwable e) {
        throw sneakyThrow(e);
      }
      return "*** unkown module ***";
    }

    /**
     * Pads the message text with spaces up to targetWidth; longer text is not cut.
     */
    private String padMessage (int targetWidth) {
      JSONObject offlineDescription = findDescription();
      StringBuilder str = new StringBuilder();
      if (offlineDescription != null) {
        str.append(offlineDescription.optString("MsgTxt", "** unknwon message number ***"));
      } else {
        str.append("** unknwon message number ***");
      }
      while (str.length() < targetWidth) {
        str.append(' ');
      }
      return str.toString();
    }

    /**
     * Stores the int's bytes lowest first but skips zero bytes, because j only advances after a
     * nonzero byte. For example, 0x00410042 gives {0x42, 0x41, 0, 0}. Unused positions at the end
     * stay zero.
     */
    private byte[] toBytes (int i) {
      byte[] result = new byte[4];
      for (int j = 0,j1 = 0;j1 < 4;j1++) {
        result[j] = (byte)i;
        if (result[j] != 0) {
          j++;
        }
        i >>= 8;
      }
      return result;
    }

    /**
     * Prints logNo right-aligned in four columns.
     */
    String formatModule () {
      return String.format(Locale.getDefault(), "%4d", logNo);
    }

    String formatTime () {
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss.SSS", Locale.getDefault());
      long offset = timeZone.getOffset(timestamp * 1000L);
      // fraction counts 1/32768 of a second, so 16384 adds 500 ms. The zone offset is subtracted
      // before formatting in the same default zone.
      Date d = new Date((timestamp * 1000L) + (fraction * 1000 / 0x8000) - offset);
      return sdf.format(d);
    }

    String formatArgument (int which) {
      JSONObject offlineDescription = findDescription();
      if (offlineDescription == null) {
        return "unknown log number: " + logNo;
      }
      // Argument 0 pairs the "Msg0" template with paramA; any other value pairs "Msg1" with
      // paramB.
      String text = offlineDescription.optString(which == 0 ? "Msg0" : "Msg1", "-");
      int param = 0;
      if (which == 0) {
        param = paramA;
      } else {
        param = paramB;
      }
      if (text.contains("%")) {
        // A float specifier takes precedence and reinterprets the raw bits as a float; for
        // example, 0x3F800000 with "%.1f" gives "1.0". A %s specifier turns the bits into text via
        // toBytes. Anything else formats the param as an integer.
        if (text.matches("(.*)\\%[0-9]?\\.?[0-9]?[f](.*)")) {
          return String.format(text, Float.intBitsToFloat(param));
        }
        if (text.matches("(.*)\\%s(.*)")) {
          String string = null;
          try {
            // Trailing zero bytes from toBytes become NUL characters in the string.
            string = new String(toBytes(param), "UTF-8");
          }
          catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          return String.format(text, string);
        }
        return String.format(text, param);
      } else {
        return text;
      }
    }

    /**
     * Mirrors the constructor's read order. Severity is written as its ordinal, so a record read
     * with an out-of-range byte is written back as 8.
     */
    public void write (ChunkDataOutput dataObj) throws IOException {
      dataObj.writeIntField((int)timestamp);
      dataObj.writeShort((short)fraction);
      dataObj.writeSignedByte(severity.ordinal());
      dataObj.writeSignedByte(moduleNo);
      dataObj.writeShort((short)logNo);
      dataObj.writeIntField(paramA);
      dataObj.writeIntField(paramB);
    }

    /**
     * Must equal the bytes one record occupies, since readFrom divides the chunk length by it.
     */
    static int entrySize () {
      final int OVERHEAD = 18;
      return OVERHEAD;
    }

    @Override public String toString () {
      String str;
      // Without metadata, only the raw log number and parameters are printed.
      if (moduleInfo != null) {
        str = "\r\n" + formatTime() + " " + severity.toString() + "\t " + moduleName() + " (" + formatModule() + ")"
          + padMessage(40) + "\t " + formatArgument(0) + "\t " + formatArgument(1);
      }
      else {
        str = "\r\n" + formatTime() + " " + severity.toString() + "\t " + formatModule() + "\t " + paramA + "\t "
          + paramB;
      }
      return str;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
      // At call sites T is inferred as RuntimeException, so the unchecked cast lets any throwable
      // propagate unchanged. The return type only lets callers write throw sneakyThrow(e).
      throw (T)thrown;
    }
  }

  // ====================================================================================
  // MAIN CLASS
  // ====================================================================================

  public List<SysLogMessage> messages;
  private static Logger      logger = LoggerFactory.getLogger(SysLogMessages.class);
  private JSONObject         moduleInfo = null;

  /**
   * Takes the serial and version from the chunk type's kind and name, falling back to the
   * context's scan report. context must not be null, since the project is always looked up.
   */
  private String buildHeader (final ImportContext<?, ?, ?> context, final ChunkType type) {
    Integer serialNo = null;
    String version = "";
    if (type != null) {
      serialNo = type.getKind();
      version = type.getName();
    } else {
      final LoggerDevice<?> scanReport = context.getScanReport();
      if (scanReport != null) {
        serialNo = scanReport.getSerialNo();
        // Can yield null when the scan report has no version.
        version = Objects.toString(scanReport.getVersion(), null);
      }
    }
    
    final Project2<?> project = context.getProject();
    return PlaceholderFormatter.format("SysLogMessage; {}; {}; {}",
                                      (project == null ? "" : project.getName()),
                                      Objects.toString(serialNo, ""),
                                      version);
  }

  @Override public void readFrom (ChunkDataInput dataObj, PackedDateTimeAdapter<?,DT,TI> calendar) {
    // A remainder shorter than one record is left unread; for example, a length of 40 gives 2
    // records.
    int entryCount = dataObj.getLength() / SysLogMessage.entrySize();
    this.messages = new ArrayList<SysLogMessage>();
    for (int i = 0; i < entryCount; i++) {
      this.messages.add(new SysLogMessage(dataObj, moduleInfo));
    }
  }

  /**
   * Only affects records created by later readFrom calls.
   */
  @Override public void fromJson (JSONObject info) {
    this.moduleInfo = info;
  }

  @Override public void writeTo (ChunkDataOutput dataObj, PackedDateTimeAdapter<?,DT,TI> calendar) throws IOException {
    // With no messages read, nothing is written.
    if (messages == null) {
      return;
    }
    for (SysLogMessage msg : this.messages) {
      msg.write(dataObj);
    }
  }

  public void logMessages (final ImportContext<?, ?, ?> context, final ChunkType type) {
    final String header = buildHeader(context, type);
    
    if ((this.messages != null) && !this.messages.isEmpty()) {
      final StringBuilder sb = new StringBuilder();
      
      for (final SysLogMessage message : this.messages) {
        // Keeps records with log number 0, 5 or 75, plus any with severity Emergency through
        // Error. LOG_UNKNOWN sorts after Debug and is excluded unless its log number matches.
        if ((message.logNo == 0) || (message.logNo == 75) || (message.logNo == 5) || (message.severity.ordinal() <= SysLogMessage.Severity.LOG_Error.ordinal())) {
          // The heading is added once, before the first selected record, so nothing is built when
          // no record matches.
          if (sb.length() == 0) {
            sb.append(PlaceholderFormatter.format("SysLogMessages of {}:", header));
          }
          
          // Line breaks from toString are stripped so that each record sits on one line after the
          // header.
          sb.append(PlaceholderFormatter.format("\n{}; {}", header, message.toString().replace("\n", "").replace("\r", "")));
        }
      }
      
      if (sb.length() > 0) {
        // All selected records go out as a single error-level entry.
        logger.error(sb.toString()); 
      }
    }
  }
}
