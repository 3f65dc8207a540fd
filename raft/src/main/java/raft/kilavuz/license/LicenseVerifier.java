package raft.kilavuz.license;

import java.io.IOException;
import java.io.InputStream;

import raft.kilavuz.runtime.LicenseException;

/**
 * Checks a license. No license key ships with this code, so no license can be verified: every
 * license is refused.
 */
public class LicenseVerifier {
  private LicenseVerifier() {}

  /**
   * @throws LicenseException always: "no license" for a null or empty stream, else that the
   * license is not valid
   */
  public static void verify(InputStream license) throws LicenseException {
    byte[] data;
    try {
      data = (license == null) ? new byte[0] : license.readAllBytes();
    } catch (IOException e) {
      throw new LicenseException("license not readable: " + e);
    }
    if (data.length == 0)
      throw new LicenseException("no license");
    throw new LicenseException("license not valid");
  }
}
