/*
 * Static-only gateway that passes a license stream to LicenseVerifier.verify; the private
 * constructor blocks instantiation.
 */
package raft.kilavuz.runtime;

import java.io.InputStream;

import raft.kilavuz.license.LicenseVerifier;

/**
 * This class manages license information.
 */
public class LicenseManager {
  private LicenseManager() {}

  public static final void loadLicense(InputStream license) throws LicenseException {
    LicenseVerifier.verify(license);
  }
}
