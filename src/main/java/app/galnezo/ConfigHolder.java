/*
 * An instance holds no state, because the constructor's DailyRecord and DataHeader arguments are
 * not stored.
 */
package app.galnezo;

public class ConfigHolder
{
    public ConfigHolder(DailyRecord dr, DataHeader dataHeader) {
    }
}
