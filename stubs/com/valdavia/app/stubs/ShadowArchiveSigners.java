package com.valdavia.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the signer part of the device's package parser, which cannot collect an archive's
 * signers on the JVM. Package name and version code come from Robolectric's parse of the real file;
 * with GET_SIGNING_CERTIFICATES the signers come from the file's own v1 JAR signature, read and
 * verified with JarFile. A file with an unsigned, altered or differently signed entry gives null, as
 * the device's parser rejects it.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchiveSigners extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, 0);
    if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
    Set<Signature> signers = null;
    try (JarFile jar = new JarFile(path, true)) {
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // The entry's signers are known, and its digest checked, once it is read to the end.
        try (InputStream input = jar.getInputStream(entry)) {
          input.transferTo(OutputStream.nullOutputStream());
        }
        CodeSigner[] entrySigners = entry.getCodeSigners();
        if (entrySigners == null) return null;
        Set<Signature> these = new HashSet<>();
        for (CodeSigner signer : entrySigners) {
          these.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
        if (signers != null && !signers.equals(these)) return null;
        signers = these;
      }
    } catch (IOException | SecurityException | CertificateEncodingException error) {
      return null;
    }
    if (signers == null) return null;
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(signers.toArray(new Signature[0]));
    info.signingInfo = signing;
    return info;
  }
}
