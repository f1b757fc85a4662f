package app.operating;

/**
 * For classes containing audit data (modified, imported, ...)
 *
 * @param <DT> the type for dates
 */
public interface Auditable<DT> {
    /**
     * DT is left to implementers, so the same audit contract works with whatever date type a
     * record stores.
     */
    DT getModified();

    String getModifiedBy();

    String getUuid();

    void setImportSource(String filename);

    void setImported(DT imported);

    void setModified(DT modified);

    void setModifiedBy(String user);

}
