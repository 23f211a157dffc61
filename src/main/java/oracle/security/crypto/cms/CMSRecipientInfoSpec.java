/*
 * Empty type with no members; it declares nothing to implement.
 */
package oracle.security.crypto.cms;

public interface CMSRecipientInfoSpec {

}
