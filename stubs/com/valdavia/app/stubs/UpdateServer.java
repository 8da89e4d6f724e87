package com.valdavia.app.stubs;

import com.valdavia.app.UpdateVerifier;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import javax.net.ssl.HttpsURLConnection;
import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the update server that UpdateVerifier.APK_URL names, whose host does not exist here.
 * It serves over HTTPS the APK file that its caller gives on GET of APK_URL's path, with its
 * Content-Length, and 404 for any other path or while no file is given. The app's own connection
 * reaches it through the JVM's https proxy settings and trusts its certificate through the default
 * SSL socket factory; mockwebserver3 and okhttp-tls do the HTTP and TLS work.
 */
public final class UpdateServer implements AutoCloseable {
  private final URI url = URI.create(UpdateVerifier.APK_URL);
  private final MockWebServer server = new MockWebServer();
  private volatile byte[] apk;
  /** True until the proxy's CONNECT of a new connection is answered. */
  private volatile boolean connecting = true;

  public UpdateServer() throws IOException {
    HeldCertificate certificate =
        new HeldCertificate.Builder().addSubjectAlternativeName(url.getHost()).build();
    HandshakeCertificates certificates = new HandshakeCertificates.Builder()
        .heldCertificate(certificate).addTrustedCertificate(certificate.certificate()).build();
    server.useHttps(certificates.sslSocketFactory());
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse peek() {
        return connecting ? new MockResponse.Builder().inTunnel().build() : super.peek();
      }

      @Override
      public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
          connecting = false;
          return new MockResponse.Builder().inTunnel().build();
        }
        // The app disconnects after each download, so the next request comes on a new tunnel.
        connecting = true;
        byte[] body = apk;
        if (body == null || !"GET".equals(request.getMethod())
            || !url.getRawPath().equals(request.getTarget())) {
          return new MockResponse.Builder().code(404).build();
        }
        return new MockResponse.Builder().body(new Buffer().write(body)).build();
      }
    });
    server.start();
    System.setProperty("https.proxyHost", server.getHostName());
    System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    HttpsURLConnection.setDefaultSSLSocketFactory(certificates.sslSocketFactory());
  }

  /** Serves this file from now on; null makes the APK's path answer 404. */
  public void serve(File file) throws IOException {
    apk = file == null ? null : Files.readAllBytes(file.toPath());
  }

  @Override
  public void close() {
    server.close();
  }
}
