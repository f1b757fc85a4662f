/*
 * Kinds of map items; MapUtils switches on these values to pick marker icons.
 */
package app.map;

public enum MapItemType {

    LOGGER,
    CORRELATION,
    TOUCH,
    SELECTION,
    TEXT,
    PIPE_SEGMENT,
    RED_SENSOR,
    BLUE_SENSOR,
    EVENT_LEAK,
    EVENT_NO_LEAK,
    EVENT_INVESTIGATION,
    ALPHA_INSTALL,
    REPEATER_INSTALL,
    LOGGER_INSTALL,
    PIPE_NODE,
    LEAK,
    LEAK_REGION,
    GPSPOSITION,
    PIPECONNECTOR
}
