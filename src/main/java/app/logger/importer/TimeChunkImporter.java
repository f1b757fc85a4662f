package app.logger.importer;

import app.pelriro.ImportContext;
import app.protocol.records.TimeRecord;

public class TimeChunkImporter<DT> {

    //region Creation

    private ImportContext<?, DT, ?> context;

    public TimeChunkImporter(ImportContext<?, DT, ?> context) {
        this.context = context;
    }

    //endregion "Creation"

    public void importTimeChunk(TimeRecord<DT, ?> chunk) {
        // Both paths throw: a null station here, anything else at the end. Callers never get a
        // normal return.
        if(chunk.station == null) {
            throw new NullPointerException("chunk.time");
        }

        // Importing time chunks is not supported: this always fails
        throw new NullPointerException();
    }
}
