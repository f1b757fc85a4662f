/*
 * Buffers pipe nodes and segments and saves them through the PipeDao in batches, keeping running
 * totals of what the DAO reports as saved. addRow creates each node through the DAO for the
 * project before queueing it. A flush runs when either list reaches 128 entries and on close, so
 * callers must call close or flush to store a final partial batch.
 */
package app.kml.importer;

import app.db.repo.dao.PipeDao;
import app.geo.model.GeoCoord;
import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.sensor.deployment.Project2;

import java.util.ArrayList;
import java.util.List;

public class RecordBatch<DT> {
    private final List<Node2> pendingRows = new ArrayList<>(128);
    private final List<PipeSegment2<DT>> pendingItems = new ArrayList<>(128);
    private int rowCount = 0, itemCount = 0;
    private final PipeDao<DT> writer;
    private final Project2<?> context;

    private void flushIfFull() {
        // Either list reaching 128 flushes both, so the other list may go out smaller.
        if (pendingRows.size() >= 128 || pendingItems.size() >= 128) {
            flush();
        }
    }

    public void close() {
        flush();
    }

    public void addItem(PipeSegment2<DT> item) {
        pendingItems.add(item);
        flushIfFull();
    }

    public Node2 addRow(GeoCoord location) {
        Node2 row = writer.createPipeNode(context, location, null);
        pendingRows.add(row);
        flushIfFull();
        return row;
    }

    /**
     * Nodes are saved before segments within each flush, and the counters add whatever the DAO
     * calls return.
     */
    public void flush() {
        if (!pendingRows.isEmpty()) {
            rowCount += writer.savePipeNodes(pendingRows);
            pendingRows.clear();
        }
        if (!pendingItems.isEmpty()) {
            itemCount += writer.savePipeSegments(pendingItems);
            pendingItems.clear();
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getItemCount() {
        return itemCount;
    }

    public RecordBatch(PipeDao<DT> writer, Project2<?> context) {
        this.writer = writer;
        this.context = context;
    }
}
