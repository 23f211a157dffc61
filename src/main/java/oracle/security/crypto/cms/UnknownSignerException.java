package oracle.security.crypto.cms;

/**
 * Exception denoting that the CMS SignedData can not be verified because
 * the application does not have a certificate for any of the signers.
 * @ingroup cms
 */
public class UnknownSignerException extends Exception {

  /** Creates an UnknownSignerException */
  public UnknownSignerException() {
    // Carries no message.
    super();
  }

  /**
   * Creates an UnknownSignerException with the error message param
   * @param s Error Message String
   */
  public UnknownSignerException(String s) {
    // Carries a message describing the failure.
    super(s);
  }
}
