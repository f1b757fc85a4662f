/*
 * Maps severity codes 0 (emergency) through 7 (debug) to enum constants; fromCode returns null for
 * any other code, and LogRecord treats that null as invalid.
 */
package app.log.parse;

public enum LogLevel {
    LOG_EMERGENCY(LogLevel.LOG_0_EMERGENCY),
    LOG_ALERT(LogLevel.LOG_1_ALERT),
    LOG_CRITICAL(LogLevel.LOG_2_CRITICAL),
    LOG_ERROR(LogLevel.LOG_3_ERROR),
    LOG_WARNING(LogLevel.LOG_4_WARNING),
    LOG_NOTICE(LogLevel.LOG_5_NOTICE),
    LOG_INFO(LogLevel.LOG_6_INFO),
    LOG_DEBUG(LogLevel.LOG_7_DEBUG);

    /**
     * These are compile-time constants, so fromCode can use them as switch case labels.
     */
    private static final byte
            LOG_0_EMERGENCY = 0,
            LOG_1_ALERT = 1,
            LOG_2_CRITICAL = 2,
            LOG_3_ERROR = 3,
            LOG_4_WARNING = 4,
            LOG_5_NOTICE = 5,
            LOG_6_INFO = 6,
            LOG_7_DEBUG = 7;

    /**
     * The code is not stored; only fromCode links codes to constants.
     */
    private LogLevel (byte code) {}

    public static LogLevel fromCode(byte code) {
        switch (code) {
            case LOG_0_EMERGENCY: return LOG_EMERGENCY;
            case LOG_1_ALERT: return LOG_ALERT;
            case LOG_2_CRITICAL: return LOG_CRITICAL;
            case LOG_3_ERROR: return LOG_ERROR;
            case LOG_4_WARNING: return LOG_WARNING;
            case LOG_5_NOTICE: return LOG_NOTICE;
            case LOG_6_INFO: return LOG_INFO;
            case LOG_7_DEBUG: return LOG_DEBUG;
        }
        return null;
    }
}
