/*
 * Unchecked exception, so callers need not declare it; carries an optional message.
 */
package raft.kilavuz.runtime;

/**
 * Exception for license problems.
 */
public class LicenseException extends RuntimeException {
  public LicenseException() {
    super();
  }

  public LicenseException(String msg) {
    super(msg);
  }
}
