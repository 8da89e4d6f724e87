/*
 * Plain JUnit tests of the static rules in UpdatePolicy and UpdateVerifier, with no Robolectric
 * runner. Most cases sit at a boundary, one passing value beside one failing value, so a change to
 * a comparison or a check shows up directly. The digest cases share ABC and write real files to a
 * temporary folder.
 */
package com.valdavia.app;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateRulesTest {
  private static final String APP = "com.valdavia.app";
  /** SHA-256 of "abc". */
  private static final String ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void updateIsAvailableOnlyAboveTheInstalledCode() {
    // Equal codes are not an update, so the comparison is strict.
    assertTrue(UpdatePolicy.available(10, 12));
    assertFalse(UpdatePolicy.available(12, 12));
  }

  @Test
  public void updateIsRequiredOnlyBelowTheMinimumCode() {
    // Being at the minimum is enough, so the comparison is strict.
    assertTrue(UpdatePolicy.required(10, 11));
    assertFalse(UpdatePolicy.required(11, 11));
  }

  @Test
  public void policyIsValidOnlyWhenEnabledAndConsistent() {
    assertTrue(UpdatePolicy.valid(10, 12, 11, true));
    // Each false case changes one thing from the valid one: the flag off, the second and third
    // values dropping to 9, a negative third value, or a third value above the second.
    assertFalse(UpdatePolicy.valid(10, 12, 11, false));
    assertFalse(UpdatePolicy.valid(10, 9, 9, true));
    assertFalse(UpdatePolicy.valid(10, 12, -1, true));
    assertFalse(UpdatePolicy.valid(10, 12, 13, true));
  }

  @Test
  public void onlyTheExactUpdateAddressIsTrusted() {
    // APK_URL itself is accepted, and so is the same address with the default HTTPS port written
    // out.
    assertTrue(UpdateVerifier.trustedUrl(UpdateVerifier.APK_URL));
    assertTrue(UpdateVerifier.trustedUrl("https://app.velara.example:443/android/VELARA.apk"));
    // Each address differs from APK_URL in one part: scheme, host, port, user info, an encoded
    // dot, a query, a fragment or a raw space.
    for (String url : new String[] {
        "http://app.velara.example/android/VELARA.apk",
        "https://cdn.velara.example/android/VELARA.apk",
        "https://app.velara.example:8443/android/VELARA.apk",
        "https://user@app.velara.example/android/VELARA.apk",
        "https://app.velara.example/android/VELARA%2Eapk",
        "https://app.velara.example/android/VELARA.apk?v=2",
        "https://app.velara.example/android/VELARA.apk#v2",
        "https://app.velara.example/android/VELARA apk"}) {
      assertFalse(url, UpdateVerifier.trustedUrl(url));
    }
  }

  @Test
  public void archiveMustBeThisAppAtTheAnnouncedNewerVersion() {
    assertTrue(UpdateVerifier.validArchive(APP, APP, 1, 2, 2));
    // The cases are null package names, a different package name, equal first and second numbers,
    // and a third number that differs from the second.
    assertFalse(UpdateVerifier.validArchive(null, null, 1, 2, 2));
    assertFalse(UpdateVerifier.validArchive(APP, "com.example.other", 1, 2, 2));
    assertFalse(UpdateVerifier.validArchive(APP, APP, 2, 2, 2));
    assertFalse(UpdateVerifier.validArchive(APP, APP, 1, 2, 3));
  }

  @Test
  public void digestIsExactlySixtyFourHexDigits() {
    assertTrue(UpdateVerifier.validDigest(ABC));
    // The cases are 63 digits, a non-hex letter, and null.
    assertFalse(UpdateVerifier.validDigest(ABC.substring(1)));
    assertFalse(UpdateVerifier.validDigest(ABC.replace('a', 'g')));
    assertFalse(UpdateVerifier.validDigest(null));
  }

  @Test
  public void fileMatchesOnlyItsOwnDigestWithinTheSizeCap() throws Exception {
    File file = folder.newFile();
    Files.write(file.toPath(), "abc".getBytes(US_ASCII));
    // An uppercase digest matches, so the comparison ignores hex case.
    assertTrue(UpdateVerifier.matchesDigest(file, ABC.toUpperCase()));
    assertFalse(UpdateVerifier.matchesDigest(file, ABC.replace('a', 'b')));
    assertFalse(UpdateVerifier.matchesDigest(file, ABC.substring(1)));
    // An empty file, even with its own digest, and a (sparse) file past the cap are refused.
    assertFalse(UpdateVerifier.matchesDigest(folder.newFile(), "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"));
    File large = folder.newFile();
    try (RandomAccessFile output = new RandomAccessFile(large, "rw")) {
      // setLength makes the file one byte over MAX_APK_BYTES without writing any data, so it must
      // be refused by its size.
      output.setLength(UpdateVerifier.MAX_APK_BYTES + 1);
    }
    assertFalse(UpdateVerifier.matchesDigest(large, ABC));
  }
}
