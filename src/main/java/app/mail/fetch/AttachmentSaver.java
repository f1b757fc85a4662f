/*
 * Base for attachment sources: saveAttachment writes an incoming stream into the Android cache
 * directory and returns the files to import. A name ending in ".zbz" (any case) is unpacked into a
 * subdirectory named after it, keeping only the ".zbn" entries. Any other name is copied to the
 * first free "name (n).ext" file. Every target passes inCacheDir, which compares canonical paths
 * so that a name with ".." or separators cannot write outside the cache directory.
 */
package app.mail.fetch;

import android.content.Context;

import app.data.export.ArchiveExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class AttachmentSaver implements AttachmentSource {

  private final Context context;

  public AttachmentSaver(Context context) {
    this.context = context;
  }

  protected List<File> saveAttachment(InputStream in, String filename) throws IOException {
    if (filename.toLowerCase().endsWith(".zbz")) {
      // The directory name is what precedes the first ".zbz" in the lowercased name, so "Data.ZBZ"
      // is unpacked into cache/Data.
      File zipTargetDir = inCacheDir(new File(context.getCacheDir() + File.separator + filename
          .substring(0, filename.toLowerCase().indexOf(".zbz"))));
      if (zipTargetDir.exists()) {
        //noinspection ResultOfMethodCallIgnored
        zipTargetDir.delete();
      }
      ArchiveExtractor ZipExtractor = new ArchiveExtractor();
      List<File> allInitFiles = ZipExtractor.extract(in, zipTargetDir);
      List<File> initFiles = new ArrayList<>();
      for (File f : allInitFiles) {
        if (f.getName().toLowerCase().endsWith(".zbn")) {
          initFiles.add(f);
        }
      }
      return initFiles;

    } else {
      // lastIndexOf splits "a.b.csv" into name "a.b" and extension ".csv".
      int dotIndex = filename.lastIndexOf('.');
      if (dotIndex < 0) {
        throw new IllegalArgumentException("file name without extension" + filename);
      }
      String namePart = context.getCacheDir() + File.separator + filename.substring(0, dotIndex);
      String extension = filename.substring(dotIndex, filename.length());

      // Pick the first free name: "name.ext", then "name (1).ext", "name (2).ext", ...
      File target = new File(namePart + extension);
      for (int i = 1; target.exists(); i++) {
        target = new File(namePart + " (" + i + ")" + extension);
      }
      // The check runs on the final name, after the free-name loop, since the counter changes the
      // path.
      target = inCacheDir(target);

      OutputStream out = null;
      // Only the output stream is closed here; the input stream stays open for its caller to
      // close.
      try {
        out = new FileOutputStream(target);

        int read;
        byte[] buffer = new byte[8192];
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      } finally {
        if (out != null) {
          out.close();
        }
      }

      List<File> ret = new ArrayList<>();
      ret.add(target);
      return ret;
    }
  }

  private File inCacheDir(File file) throws IOException {
    String base = context.getCacheDir().getCanonicalPath();
    String path = file.getCanonicalPath();
    // Requiring the base plus a separator rejects a sibling such as /data/cacheX when the base is
    // /data/cache.
    if (!path.equals(base) && !path.startsWith(base + File.separator)) {
      throw new IOException("Attachment file name leads outside the cache directory: " + file.getName());
    }
    return file;
  }
}
