/*
 * Serves map tiles read-only from a zip archive kept in a readable directory. The constructor
 * checks the directory and opens the archive once. getTileStream maps a Job's tile to an entry
 * path and opens a stream on it. containsKey only tests that stream and closes it, while get
 * decodes it into a TileBitmap through the GraphicFactory. Writes, purging, observers and working
 * sets are accepted and ignored, so nothing in the archive changes through this class, and lookups
 * go through synchronized methods that share the one open ZipFile.
 */
package map.tiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mapsforge.core.graphics.CorruptedInputStreamException;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.util.IOUtils;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observer;

/** Read-only tile cache that serves tiles from a zip archive. */
public class ZipTileCache implements TileCache {
    private static final Logger LOG = Logger.getLogger(TileStore.class.getName());

    private final File rootDirectory;
    private final GraphicFactory graphicFactory;
    private final String suffix;
    private final String zipName;
    /**
     * Stays null when the archive could not be opened, and getTileStream then reports every tile
     * as missing.
     */
    private ZipFile zipFile;

    public ZipTileCache(File rootDirectory, String zipName, String tileFileSuffix,
                        GraphicFactory graphicFactory) {

        this.rootDirectory = rootDirectory;
        this.graphicFactory = graphicFactory;
        this.suffix = tileFileSuffix;
        this.zipName = zipName;

        // This check runs before the archive is opened, so a missing or unreadable directory fails
        // at once with IllegalArgumentException. Only an archive that cannot be opened is merely
        // logged.
        if (this.rootDirectory == null || !this.rootDirectory.isDirectory()
                || !this.rootDirectory.canRead()) {
            throw new IllegalArgumentException("Root directory must be readable");
        }

        if (this.zipFile == null) {
           this.zipFile= openZipFile();
        }
    }

    /**
     * Returns null instead of throwing when the archive is missing or unreadable, after logging
     * the message, so construction still succeeds.
     */
    private ZipFile openZipFile() {
        ZipFile opened = null;
        try {
            File theFile = new File(rootDirectory, zipName);
            opened = new ZipFile(theFile);

        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Error creating zip file " + ex.getMessage());
        }

        return opened;
        }

    // Entries are stored as MapTiles/{zoom}/{x}/{y}{suffix}.
    protected InputStream getTileStream(Job key) {

        // For zoom 12, x 2048, y 1361 and suffix ".png", the entry name is
        // MapTiles/12/2048/1361.png.
        StringBuilder builder = new StringBuilder();
        builder.append("MapTiles");
        builder.append('/');
        builder.append(Byte.toString(key.tile.zoomLevel));
        builder.append('/');
        builder.append(Long.toString(key.tile.tileX));
        builder.append('/');
        builder.append(Long.toString(key.tile.tileY));
        builder.append(this.suffix);

        try {

            // A null archive, an absent entry or an IOException all give null, which callers treat
            // as a missing tile. A returned stream belongs to the caller, who must close it.
            if (zipFile != null) {
                ZipEntry entry = zipFile.getEntry(builder.toString());
                if (entry != null) {
                    return zipFile.getInputStream(entry);
                }
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Error getting zip stream: " + ex.getMessage());
        }

        return null;
    }

    @Override
    public synchronized boolean containsKey(Job key) {
        // Existence is tested by actually opening the entry's stream and closing it straight away.
        InputStream inputStream = getTileStream(key);
        boolean result = inputStream != null;
        IOUtils.closeQuietly(inputStream);
         return result;
    }

    @Override
    public synchronized void destroy() {
    }

    @Override
    public synchronized TileBitmap get(Job key) {
        InputStream inputStream = getTileStream(key);
        if (inputStream == null) {
            return null;
        }

        // Corrupt or unreadable data is swallowed, so a bad entry looks the same as a missing
        // tile. The finally block closes the stream on every path.
        try {
            return this.graphicFactory.createTileBitmap(inputStream, key.tile.tileSize, key.hasAlpha);
        } catch (CorruptedInputStreamException e) {
            // ignore and return null
        } catch (IOException e) {
            // ignore and return null
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return null;
    }

    @Override
    public synchronized int getCapacity() {
        // Nothing is ever evicted, so both cache levels report an unbounded capacity.
        return Integer.MAX_VALUE;
    }

    @Override
    public synchronized int getCapacityFirstLevel() {
        return getCapacity();
    }

    @Override
    public TileBitmap getImmediately(Job key) {
        // Reads straight from the archive, because there is no in-memory level to answer from
        // first.
        return get(key);
    }

    @Override
    public synchronized void purge() {
    }

    /**
     * Tiles cannot be added, since the archive is only read.
     */
    @Override
    public synchronized void put(Job key, TileBitmap bitmap) {
    }

    @Override
    public void addObserver(Observer observer) {
    }

    @Override
    public void removeObserver(Observer observer) {
    }

    @Override
    public void setWorkingSet(Set<Job> workingSet) {
    }
}
