/*
 * Security modes with their default SMTP, POP3 and IMAP ports. NONE and STARTTLS share the plain
 * ports, while SSL uses the implicit-TLS ports.
 */
package app.mail.fetch;

public enum MailSecurity {
  NONE(587, 110, 143),
  STARTTLS(587, 110, 143),
  SSL(465, 995, 993);

  final int smtpPort;
  final int pop3Port;
  final int imapPort;

  MailSecurity(int smtpPort, int pop3Port, int imapPort) {
    this.smtpPort = smtpPort;
    this.pop3Port = pop3Port;
    this.imapPort = imapPort;
  }

  public int getPop3Port() {
    return pop3Port;
  }

  public int getPort(MailProtocol protocol) {
    switch (protocol){
      case POP3:
        return pop3Port;
      case IMAP:
        return imapPort;
      // Reached by neither of the two MailProtocol constants.
      default:
        return -1;
    }
  }

  public int getSmtpPort() {
    return smtpPort;
  }

  @Override
  public String toString() {
    // Gives the display labels; the final null is reached only by a constant that has no case.
    switch(this) {
      case NONE:
        return "None";
      case STARTTLS:
        return "STARTTLS";
      case SSL:
        return "SSL/TLS";
    }
    return null;
  }
}
