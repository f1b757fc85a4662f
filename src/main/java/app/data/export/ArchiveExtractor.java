/*
 * Streams zip entries from an input stream to files below a target folder, checking each entry's
 * resolved path before anything is written.
 */
package app.data.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive, such as a downloaded .zbz project, into a folder.
 */
public class ArchiveExtractor {

    /**
     * Writes every file entry of the archive below targetDir, creating the folders it needs, and
     * returns the files written. An entry whose path leads outside targetDir is refused. The input
     * stream is read to the end of the archive and left open.
     */
    public List<File> extract(InputStream in, File targetDir) throws IOException {
        List<File> files = new ArrayList<>();
        // The trailing separator keeps a sibling folder such as /data/out2 from passing the prefix
        // test for /data/out.
        String base = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(in);
        byte[] buffer = new byte[8192];
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            File target = new File(targetDir, entry.getName());
            // Canonical paths resolve '..' and links, so an entry named ../x ends outside base and
            // stops the whole extraction; files written before it stay on disk.
            if (!target.getCanonicalPath().startsWith(base)) {
                throw new IOException("Archive entry leads outside the target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            // Entries may arrive without their folder entries, so the parent folder is created for
            // each file.
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                int read;
                // read returns -1 at the end of the current entry, not at the end of the archive.
                while ((read = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            files.add(target);
        }
        return files;
    }
}
