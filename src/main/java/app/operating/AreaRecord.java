/*
 * Exposes a record's id, boxed as Integer so it may be null.
 */
package app.operating;

public interface AreaRecord {

    Integer getId();

}
