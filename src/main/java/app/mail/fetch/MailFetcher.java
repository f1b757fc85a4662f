/*
 * Connects to a POP3 or IMAP mailbox set up through chained setters, picks messages by subject
 * regex and saves their attachments through AttachmentSaver. load first matches the init subject
 * pattern and then each pattern added with addPattern, in order. It nulls out messages that an
 * earlier pattern imported, so later patterns skip them. findMessages instead returns detached
 * copies of the messages that match the added patterns. Both open a fresh session and connection
 * on every call, open the folder read-write and close it with expunge in a finally block.
 */
package app.mail.fetch;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

public class MailFetcher extends AttachmentSaver {

  private final Logger log = LoggerFactory.getLogger(MailFetcher.class);

  private String host;
  /**
   * With these defaults the connection is plain POP3 on port 110 unless the system property
   * overrides it.
   */
  private MailProtocol protocol = MailProtocol.POP3;
  private MailSecurity security = MailSecurity.NONE;

  private String folderName = "INBOX";
  private String username, password, subjectPattern;

  /**
   * Kept in insertion order; in load that order decides which pattern claims a message first.
   */
  private List<Pattern> patterns = new ArrayList<>();

  public MailFetcher(Context context) {
    super(context);
  }

  /**
   * The same keys are set for both pop3 and imap, so the session fits whichever protocol the store
   * uses; NONE adds only the store protocol.
   */
  private Session createSession() {
    Properties props = new Properties();
    props.setProperty("mail.store.protocol", protocol.getName());

    switch (security) {
      case STARTTLS:
        props.put("mail.pop3.starttls.enable", true);
        props.put("mail.pop3.starttls.required", true);
        props.put("mail.imap.starttls.enable", true);
        props.put("mail.imap.starttls.required", true);
        break;

      case SSL:
        // Disabling fallback makes the connection fail rather than drop to a plain socket when SSL
        // cannot be set up.
        props.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.setProperty("mail.pop3.socketFactory.fallback", "false");
        props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.setProperty("mail.imap.socketFactory.fallback", "false");
        break;
    }

    return Session.getInstance(props);
  }

  /**
   * Returns true only when the subject matches and saving ends without an exception. Any exception
   * is logged and yields false, so the message stays open to later patterns, but files added by
   * earlier parts remain in importedFiles.
   */
  private boolean importMessage(int index, Message message, Pattern patternTarget, List<File> importedFiles) throws MessagingException {
    // find matches anywhere in the subject, so "INIT" also matches "Re: INIT 12".
    if (message.getSubject() == null || !patternTarget.matcher(message.getSubject()).find()) {
      return false;
    }

    log.info("Importing message #{}; subject: '{}'; date: {}", index, message.getSubject(), message.getSentDate());

    try {
      log.debug("Content type: {}", message.getContentType());
      Object content = message.getContent();

      if (content instanceof Multipart) {
        Multipart mp = (Multipart) content;

        for (int partIndex = 0; partIndex < mp.getCount(); partIndex++) {
          Part part = mp.getBodyPart(partIndex);

          log.debug("Multipart: handling part {}; content type: {}", partIndex, part.getContentType());
          // Parts without a file name, such as the text body, are not attachments and are skipped.
          // An attachment name without an extension throws, and that fails the whole message.
          if (part.getFileName() != null) {
            importedFiles.addAll(saveAttachment(part.getInputStream(), part.getFileName()));
          }
        }

      } else {
        // The whole message body is saved under the message's file name; when that name is null,
        // saveAttachment throws, and the catch below turns this into false.
        importedFiles.addAll(saveAttachment(message.getInputStream(), message.getFileName()));
      }

      return true;
    } catch (Exception e) {
      log.warn("Exception while processing message", e);
    }

    return false;
  }

  /**
   * Changes the shared array in place. Example: with three messages where the init pattern takes
   * #0, a later measurement pass finds null at index 0 and checks only #1 and #2.
   */
  private int importMatchingMessages(Pattern patternTarget, Message[] messages, List<File> importFiles) throws MessagingException {
    int cnt = 0;
    for (int i = 0; i < messages.length; i++) {
      if (messages[i] != null && importMessage(i, messages[i], patternTarget, importFiles)) {
        messages[i] = null;
        cnt++;
      }
    }
    return cnt;
  }

  @Override
  public List<File> load() throws MessagingException {
    Pattern patternInit = Pattern.compile(subjectPattern);

    List<File> importedFiles = new ArrayList<>();
    Store store = null;
    Folder folder = null;
    try {
      // The port comes from the security and protocol table, e.g. IMAP with SSL gives 993, unless
      // the system property mail.<protocol>.port names another (a local test server).
      int port = Integer.getInteger("mail." + protocol.getName() + ".port", security.getPort(protocol));

      log.debug("Connecting to mail server {}@{}:{} with protocol {}, security: {}",
          username, host, port, protocol, security);

      Session session = createSession();
      store = session.getStore(protocol.getName());
      store.connect(host, port, username, password);

      log.debug("Checking for mailbox {}", folderName);

      folder = store.getFolder(folderName);
      if (!folder.exists()) {
        throw new MessagingException("The '" + folderName + "' folder does not exist for user '" + username + "' on mail server '" + host + "'");
      }
      log.debug("Retrieving messages");
      folder.open(Folder.READ_WRITE);
      Message[] messages = folder.getMessages();
      int nrMessages = messages.length;
      if (nrMessages == 0) {
        log.info("No new messages in mailbox");
        // An empty folder gives null rather than an empty list, as the @Nullable contract of
        // AttachmentSource allows.
        return null;
      }

      // Init mails
      log.info("Searching {} messages for init pattern {}", nrMessages, patternInit);
      int initFound = importMatchingMessages(patternInit, messages, importedFiles);

      // Its probably that loggers are at lat/log 0
      if (initFound == 0) {
        // Measurement patterns still run after this warning; a missing init mail does not stop the
        // import.
        log.warn("Init mail not found. Loggers may be at lat/log 0");
      }
      log.info("Imported {} init mails out of {} email messages", initFound, nrMessages);

      // Measurement mails
      for (Pattern pattern : this.patterns) {
        log.info("Searching {} messages for measurement pattern {}", nrMessages, pattern);
        int msrFound = importMatchingMessages(pattern, messages, importedFiles);
        log.info("Imported {} measurement mails out of {} email messages", msrFound, nrMessages);
      }

    } finally {
      // Runs on every exit, including the early null return and the missing-folder exception, when
      // the folder was never opened.
      if (folder != null && folder.isOpen()) {
        // Expunge deletes messages
        folder.close(true);
      }
      if (store != null) {
        store.close();
      }
    }

    return importedFiles;
  }

  public MailFetcher addPattern(String pattern) {
    this.patterns.add(Pattern.compile(pattern));
    return this;
  }

  /**
   * A message matching two added patterns is added twice, because each pattern scans every message
   * and nothing is removed between passes.
   */
  public List<Message> findMessages() throws MessagingException {
    List<Message> ret = new ArrayList<>();
    Store store = null;
    Folder folder = null;
    try {
      int port = Integer.getInteger("mail." + protocol.getName() + ".port", security.getPort(protocol));

      log.debug("Connecting to mail server {}@{}:{} with protocol {}, security: {}",
          username, host, port, protocol, security);

      Session session = createSession();
      store = session.getStore(protocol.getName());
      store.connect(host, port, username, password);

      log.debug("Checking for mailbox {}", folderName);

      folder = store.getFolder(folderName);
      if (!folder.exists()) {
        throw new MessagingException("The '" + folderName + "' folder does not exist for user '" + username + "' on mail server '" + host + "'");
      }
      log.debug("Retrieving messages");
      folder.open(Folder.READ_WRITE);
      Message[] messages = folder.getMessages();
      int nrMessages = messages.length;
      if (nrMessages == 0) {
        log.info("No new messages in mailbox");
        // Null means the folder was empty; an empty list means no subject matched.
        return null;
      }

      // Measurement mails

      for (Pattern patternsTarget : this.patterns) {
        log.info("Searching {} messages for subject pattern {}", nrMessages, patternsTarget);

        for (Message msg : messages) {
          if (msg.getSubject() != null && patternsTarget.matcher(msg.getSubject()).find()) {
            // A copy: closing the folder below drops what a fetched message holds.
            ret.add(new MimeMessage((MimeMessage) msg));
          }
        }
      }

    } finally {
      if (folder != null && folder.isOpen()) {
        // Expunge deletes messages
        folder.close(true);
      }
      if (store != null) {
        store.close();
      }
    }

    return ret;
  }

  /**
   * Each setter returns this, so a fetcher is configured in one chain before load or findMessages.
   */
  public MailFetcher setHost(String host) {
    this.host = host;
    return this;
  }

  public MailFetcher setProtocol(MailProtocol protocol) {
    this.protocol = protocol;
    return this;
  }

  public MailFetcher setSecurity(MailSecurity security) {
    this.security = security;
    return this;
  }

  public MailFetcher setPassword(String password) {
    this.password = password;
    return this;
  }

  public MailFetcher setUsername(String username) {
    this.username = username;
    return this;
  }

}
