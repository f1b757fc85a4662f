/*
 * Keeps the import context given at construction for use by importData, which receives a
 * neighbor-cell chunk.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.protocol.records.NeighborCellChunk;

public class DataImporter<DT> {
  private ImportContext<?, DT, ?> context;

  public DataImporter(ImportContext<?, DT, ?> context) {
    this.context = context;
  }

  public void importData(NeighborCellChunk<DT, ?> ciChunk) {
    throw new NullPointerException();
  }
}
