/*
 * Supplies files to import; load returns null when there is nothing to fetch.
 */
package app.mail.fetch;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;

public interface AttachmentSource {

  @Nullable
  List<File> load() throws IOException, MessagingException;
}
