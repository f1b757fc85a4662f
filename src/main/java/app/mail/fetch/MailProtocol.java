/*
 * Mail store protocols; getName gives the lowercase name used for the JavaMail store and property
 * keys.
 */
package app.mail.fetch;

public enum MailProtocol {
  POP3("pop3"), IMAP("imap");

  private String protocolName;

  MailProtocol(String protocolName) {
    this.protocolName = protocolName;
  }

  public String getName() {
    return protocolName;
  }
}
