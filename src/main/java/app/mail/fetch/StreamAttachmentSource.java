/*
 * Adapts one open stream and its file name to AttachmentSource.
 */
package app.mail.fetch;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StreamAttachmentSource extends AttachmentSaver {

  private final InputStream stream;
  private final String fileName;

  public StreamAttachmentSource(Context context, InputStream stream, String fileName) {
    super(context);
    this.stream = stream;
    this.fileName = fileName;
  }

  @Override
  public List<File> load() throws IOException {
    return saveAttachment(stream, fileName);
  }
}
