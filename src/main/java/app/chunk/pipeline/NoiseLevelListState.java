/*
 * Checks that a SoundSettings chunk is followed by at least one CrcRecord. It then reports them
 * together through acceptNoiseLevels; otherwise it fails the group.
 */
package app.chunk.pipeline;

import chunk.Chunk;
import chunk.error.UnexpectedChunkException;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.CrcRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.SoundSettings;
import app.protocol.records.UnitRecord;

import java.util.ArrayList;
import java.util.List;

class NoiseLevelListState<DT, TI> extends PipelineStep<DT, TI>
{
    @Override
    protected Class<?>[] bypassTypes()
    {
        return new Class[] { CrcRecord.class };
    }

    @Override
    protected Class<?>[] inputTypes()
    {
        return new Class[] { SoundSettings.class };
    }

    @Override
    protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> acceptedChunks)
            throws UnexpectedChunkException
    {
        // The head must be the SoundSettings. Any other type makes pollAs throw
        // UnexpectedChunkException.
        SoundSettings startMarker = acceptedChunks.pollAs(SoundSettings.class::cast);
        List<CrcRecord<DT, TI>> summaryRecords = new ArrayList<>();

        // Only the second chunk is checked by type. If it is not a CrcRecord it is polled and
        // dropped here, and the list stays empty.
        if (!acceptedChunks.isEmpty())
        {
            Chunk<DT, TI> newChunk = acceptedChunks.poll();
            if (newChunk instanceof CrcRecord)
            {
                summaryRecords.add((CrcRecord<DT, TI>) newChunk);
            }
        }

        if (!summaryRecords.isEmpty())
        {
            // Once the second chunk is a CrcRecord, every remaining chunk must be one too. The
            // lambda's cast throws ClassCastException otherwise, which pollAs reports as
            // UnexpectedChunkException.
            while (!acceptedChunks.isEmpty())
            {
                summaryRecords.add(acceptedChunks.pollAs(chunk -> (CrcRecord<DT, TI>) chunk));
            }
        }

        if (summaryRecords.isEmpty())
        {
            // A SoundSettings with no CrcRecord after it fails and names the SoundSettings chunk.
            // Thus [S] or [S, X] throws, while [S, C1, C2] reports S with [C1, C2].
            throw new UnexpectedChunkException(startMarker);
        }

        if (!summaryRecords.isEmpty())
        {
            listener.acceptNoiseLevels(startMarker, summaryRecords);
        }
    }

    @Override
    protected Class<?>[] outputTypes()
    {
        return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class,
                LoggerInfo.class, RawBytes.class, UnitRecord.class, SoundPreparation.class, ResolutionInfo.class };
    }
}
