/*
 * Four sort choices: by number, by closest position, or by color.
 */
package app.pipe.config;

public enum SortOrder {
    NUMBER_ASC, NUMBER_DESC, POSITION_CLOSEST, COLOR;
}
