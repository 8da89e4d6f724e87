/*
 * Holds the fixed package location, the size cap and the stateless checks the update screen
 * applies: URL shape, digest format, archive package and version, and the file's SHA-256. The size
 * cap is enforced by matchesDigest both before and while hashing.
 */
package com.valdavia.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

public final class UpdateVerifier {
  public static final String APK_URL = "https://app.velara.example/android/VELARA.apk";
  public static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

  private UpdateVerifier() {
  }

  /**
   * Accepts only https to the one fixed host and path, with the default port or 443 and no user
   * info, query or fragment; any parse error yields false.
   */
  public static boolean trustedUrl(String value) {
    try {
      URI uri = new URI(value);
      return "https".equals(uri.getScheme())
          && "app.velara.example".equals(uri.getHost())
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && uri.getUserInfo() == null
          && "/android/VELARA.apk".equals(uri.getRawPath())
          && uri.getRawQuery() == null
          && uri.getRawFragment() == null;
    } catch (Exception ignored) {
      return false;
    }
  }

  public static boolean validDigest(String value) {
    // 64 hex digits of either case, the length of a SHA-256 value written in hex.
    return value != null && value.matches("[a-fA-F0-9]{64}");
  }

  /**
   * Accepts only an archive of the same package whose version code equals the
   * published one and is newer than the installed one.
   */
  public static boolean validArchive(String installedPackage, String archivePackage,
      long installedVersionCode, long publishedVersionCode, long archiveVersionCode) {
    return installedPackage != null
        && installedPackage.equals(archivePackage)
        && publishedVersionCode > installedVersionCode
        && archiveVersionCode == publishedVersionCode;
  }

  public static boolean matchesDigest(File file, String expected) throws Exception {
    // Rejects an empty file, or one over the cap, before reading any bytes.
    if (!validDigest(expected) || file.length() <= 0 || file.length() > MAX_APK_BYTES) {
      return false;
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[16 * 1024];
      long total = 0;
      for (int read; (read = input.read(buffer)) != -1; ) {
        total += read;
        // Checked again while reading in case the file grows after the length check.
        if (total > MAX_APK_BYTES) {
          throw new IOException("Arquivo acima do limite");
        }
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder actual = new StringBuilder();
    for (byte value : digest.digest()) {
      // Each byte becomes two lowercase hex digits; the mask makes negative bytes unsigned, e.g.
      // -1 becomes ff and 10 becomes 0a.
      actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    // The expected value is lowercased to match the formatted hash, and isEqual compares the byte
    // arrays without stopping at the first difference.
    return MessageDigest.isEqual(
        actual.toString().getBytes("US-ASCII"),
        expected.toLowerCase(Locale.ROOT).getBytes("US-ASCII"));
  }
}
