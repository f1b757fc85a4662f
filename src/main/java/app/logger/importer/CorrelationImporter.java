/*
 * Specializes the sound-signal importer for CRC records, handing the context and the correlation
 * sound purpose to the base constructor.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.protocol.records.CrcRecord;
import app.sound2.SoundPurpose;

public class CorrelationImporter<DT, TI> extends SoundSignalImporter<DT, TI, CrcRecord<DT, TI>> {
  public CorrelationImporter(ImportContext<?, DT, TI> context) {
    super(context, SoundPurpose.CORRELATION);
  }
}
