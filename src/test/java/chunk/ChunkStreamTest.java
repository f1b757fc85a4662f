/*
 * Writes chunks with ChunkRegistry's writer into one byte stream and adds two hand-built chunks
 * after them, then reads the whole stream back with the matching reader. A second test gives
 * ChunkImporter a stream that holds only a project record. The writer and the reader are both
 * built with DateAdapter.INSTANCE, so the reader parses exactly the bytes that the writer
 * produced.
 */
package chunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.data.AlphaDataStore;
import app.pelriro.ChunkImporter;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import chunk.error.UnexpectedChunkException;
import datetime.DateAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The chunk stream rules the project files rest on, through ChunkRegistry's reader and writer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChunkStreamTest {

    @Test
    public void longChunksUnknownChunksAndATruncatedEndAreReadAsTheFormatSays() throws Exception {
        RawBytes<Date, Date> image = new RawBytes<>();
        // 70000 is over 65535, so the long length form is used. 70000 is 0x11170, which the stream
        // holds low byte first as 0x70 0x11 0x01 0x00.
        image.bytes = new byte[70000];
        for (int i = 0; i < image.bytes.length; i++) {
            // The values repeat every 251 bytes, and 251 does not divide 65536. A block read from
            // a wrong offset therefore changes the bytes compared at the end.
            image.bytes[i] = (byte) (i % 251);
        }
        ProjectRecord<Date, Date> project = new ProjectRecord<>();
        project.project = "Harbour";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkRegistry.newWriter(DateAdapter.INSTANCE).writeChunk(out, image);
        // An id the registry does not know, with a 2-byte length of 3 (low byte first) and then 3
        // body bytes. The reader skips it and goes on to the project chunk.
        out.write(new byte[] {'Z', 'Z', 3, 0, 1, 2, 3});
        ChunkRegistry.newWriter(DateAdapter.INSTANCE).writeChunk(out, project);
        // This chunk claims 10 body bytes but the stream ends after 3, so it stops mid-chunk. The
        // reader drops it instead of failing.
        out.write(new byte[] {'P', 'R', 10, 0, 1, 2});
        byte[] stream = out.toByteArray();

        // A body over 65535 bytes sets 0x20 on the first id byte and takes a 4-byte length.
        assertArrayEquals(new byte[] {'i', 'M', 0x70, 0x11, 0x01, 0x00}, Arrays.copyOf(stream, 6));
        List<Chunk<Date, Date>> chunks = ChunkRegistry.newReader(DateAdapter.INSTANCE).readChunks(new ByteArrayInputStream(stream), null);
        // Only the image and the project come back. Neither the unknown chunk nor the cut-off
        // chunk is in the list.
        assertEquals(2, chunks.size());
        assertArrayEquals(image.bytes, ((RawBytes<Date, Date>) chunks.get(0)).bytes);
        assertEquals("Harbour", ((ProjectRecord<Date, Date>) chunks.get(1)).project);
    }

    /** A project file must start with its header: a project record first ends the import. */
    @Test(expected = UnexpectedChunkException.class)
    public void chunksOutOfOrderEndTheImport() throws Exception {
        ProjectRecord<Date, Date> project = new ProjectRecord<>();
        project.project = "Harbour";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkRegistry.newWriter(DateAdapter.INSTANCE).writeChunk(out, project);

        // The stream holds nothing but the project record, so the importer meets it where the
        // header is required.
        new ChunkImporter<>(new AlphaDataStore(), null).importChunks(new ByteArrayInputStream(out.toByteArray()), null);
    }
}
