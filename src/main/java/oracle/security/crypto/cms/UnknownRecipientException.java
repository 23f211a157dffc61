package oracle.security.crypto.cms;

/**
 * Exception denoting that the CMS EnvelopedData cannot be decrypted because
 * the application does not have a certificate for any of the intended
 * recipients.
 * @ingroup cms
 */
public class UnknownRecipientException extends Exception {

  /** Creates an UnknownRecipientException */
  public UnknownRecipientException() {
    // Carries no message.
    super();
  }

  /**
   * Creates an UnknownRecipientException with the error message param
   * @param s Error Message String
   */
  public UnknownRecipientException(String s) {
    // Carries a message describing the failure.
    super(s);
  }
}
