/*
 * Queries and deletes a project's pipe segments. Segments can be found by import time window, by a
 * geographic box through the positions of their end nodes, or by a UUID stored as two long
 * columns. The bulk deletes remove only segments nobody has edited. The window query grows a Where
 * chain by hand so it can skip absent bounds; the other methods pass clauses to RuntimeDaoSupport.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.PipeNode;

import app.geo.model.BoundingBox2;

import com.j256.ormlite.stmt.Where;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * DAO of {@link PipeSegment} rows with the finders its callers use.
 */
public class PipeSegmentDaoImpl extends RuntimeDaoSupport<PipeSegment> {

    public PipeSegmentDaoImpl(Dao<PipeSegment, Integer> dao) {
        super(dao);
    }

    /** The project's segments, optionally only those imported within the given epoch millis. */
    public List<PipeSegment> findPipeSegmentsForProject(int projectId, Long startTime, Long endTime) {
        return sql(() -> {
            // Each bound that is present is appended with and(), and both bounds are inclusive.
            // With startTime 1000 and endTime 2000, segments imported at exactly 1000 or 2000 ms
            // are kept. A null bound leaves that side open.
            Where<PipeSegment, Integer> where = queryBuilder().where().eq("project_id", projectId);
            if (startTime != null) {
                where.and().ge("imported", new Date(startTime));
            }
            if (endTime != null) {
                where.and().le("imported", new Date(endTime));
            }
            return where.query();
        });
    }

    /** The project's segments with at least one end node inside the box. */
    public List<PipeSegment> findPipeSegmentsForProjectAndRect(int projectId, BoundingBox2 box) {
        return sql(() -> {
            // Sub-query of the ids of project nodes whose latitude lies between south and north
            // and whose longitude lies between west and east, bounds included.
            com.j256.ormlite.stmt.QueryBuilder<PipeNode, Integer> nodes = dao(PipeNode.class).queryBuilder().selectColumns("id");
            nodes.where().eq("project_id", projectId)
                    .and().between("latitude", box.getSouth(), box.getNorth())
                    .and().between("longitude", box.getWest(), box.getEast());
            // The or() merges the two in() tests into one condition, so the AND over two clauses
            // holds; a segment qualifies if either end node is inside the box.
            return list(null, true, w -> w.eq("project_id", projectId),
                    w -> w.or(w.in("node1_id", nodes), w.in("node2_id", nodes)));
        });
    }

    public PipeSegment findPipeSegmentForUuid(int projectId, String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string before any query
        // runs; the id is then matched as its high and low 64 bits.
        UUID id = UUID.fromString(uuid);
        return first(null, true, w -> w.eq("project_id", projectId),
                w -> w.eq("uuidMsb", id.getMostSignificantBits()), w -> w.eq("uuidLsb", id.getLeastSignificantBits()));
    }

    /** Deletes the imported segments of the source that nobody has edited since. */
    public int deleteUnmodifiedPipesForProjectAndInputSource(int projectId, String inputSource) {
        // Rows with a non-null modifiedBy are kept; the method returns how many rows were deleted.
        return deleteWhere(w -> w.eq("project_id", projectId), w -> w.eq("importSource", inputSource), w -> w.isNull("modifiedBy"));
    }

    /** Deletes the segments of the layer that nobody has edited since their import. */
    public int deleteUnmodifiedPipesForProjectAndPipeLayer(int projectId, int pipeLayerId) {
        return deleteWhere(w -> w.eq("project_id", projectId), w -> w.eq("pipeLayer_id", pipeLayerId), w -> w.isNull("modifiedBy"));
    }
}
