/*
 * Downloads an update package on a worker thread, checks it against a SHA-256 digest, the
 * published version code and the installed app's signers, then hands it to the platform package
 * installer through a session and waits for that session's result. Progress is tracked by the busy
 * and waitingInstall flags: download and install refuse to start while either is set, and fail
 * clears both and shows the retry button. The session id and update parameters are persisted in
 * private preferences so that a later launch carrying the result action can match the installer's
 * callback. Worker threads check disposed so nothing touches the views after the activity is
 * destroyed.
 */
package com.valdavia.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public final class UpdateActivity extends Activity {
  private static final String RESULT = "com.valdavia.app.UPDATE_RESULT";
  private static final int SOURCE_PERMISSION = 104;
  /**
   * Expected SHA-256 of the package in hex, read from the launching intent or, on a result launch,
   * from preferences.
   */
  private String digest;
  /**
   * Version code the archive must carry; zero or less makes download fail before any network
   * access.
   */
  private int expectedVersion;
  private boolean required;
  private File apk;
  private TextView status;
  private ProgressBar progress;
  private Button retry;
  /**
   * Installer session id, or -1 when there is none; it is written by the install worker thread and
   * read on the UI thread.
   */
  private int sessionId = -1;
  /**
   * Set while a download or session preparation runs, so repeated retry taps cannot start a second
   * worker.
   */
  private boolean busy;
  /**
   * Set once a session is committed; while it is set, onDestroy keeps the session and file so the
   * result can still be delivered.
   */
  private boolean waitingInstall;
  /**
   * Volatile because worker threads poll it between buffers to stop copying and to skip UI updates
   * after onDestroy.
   */
  private volatile boolean disposed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(0xff047857);
    getWindow().setNavigationBarColor(0xff047857);
    SharedPreferences saved = getSharedPreferences("native-update", MODE_PRIVATE);
    // A result launch restores the parameters saved before the session was committed, since its
    // intent carries only the installer's extras.
    if (RESULT.equals(getIntent().getAction())) {
      digest = saved.getString("digest", "");
      expectedVersion = saved.getInt("version", 0);
      required = saved.getBoolean("required", false);
      sessionId = saved.getInt("session", -1);
    } else {
      digest = getIntent().getStringExtra("sha256");
      expectedVersion = getIntent().getIntExtra("version", 0);
      required = getIntent().getBooleanExtra("required", false);
    }
    try {
      // A fresh empty file in the private cache is made on every creation; if the cache is
      // unusable the screen closes at once.
      apk = File.createTempFile("velara-update-", ".apk", getCacheDir());
    } catch (Exception error) {
      finish();
      return;
    }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // 24 dp converted to pixels, e.g. 72 px at density 3.0.
    int pad = (int) (24 * getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    TextView title = new TextView(this);
    title.setText("Atualização da VELARA");
    title.setTextSize(22);
    root.addView(title);
    status = new TextView(this);
    status.setTextSize(16);
    status.setPadding(0, pad, 0, pad);
    root.addView(status);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress);
    retry = new Button(this);
    retry.setText("Tentar novamente");
    retry.setVisibility(View.GONE);
    retry.setOnClickListener(view -> download());
    root.addView(retry);
    Button dismiss = new Button(this);
    // Closing only finishes the activity; onDestroy then abandons any session that was not
    // committed.
    dismiss.setText(required ? "Voltar" : "Agora não");
    dismiss.setOnClickListener(view -> finish());
    root.addView(dismiss);
    setContentView(root);
    // An instance recreated, e.g. on rotation, while its committed session is pending keeps
    // waiting for that session's result instead of downloading again.
    if (savedInstanceState != null && savedInstanceState.getBoolean("waitingInstall")) {
      waitingInstall = true;
      sessionId = saved.getInt("session", -1);
      status.setText(savedInstanceState.getCharSequence("status"));
      progress.setIndeterminate(true);
    } else if (RESULT.equals(getIntent().getAction())) handleResult(getIntent());
    else download();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the flag and the visible text survive recreation; the session id is read again from
    // preferences in onCreate.
    outState.putBoolean("waitingInstall", waitingInstall);
    outState.putCharSequence("status", status.getText());
  }

  private void download() {
    // Guards against a second worker while one runs or while a committed session is pending.
    if (busy || waitingInstall) return;
    if (!UpdateVerifier.validDigest(digest) || expectedVersion <= 0) {
      fail("Não foi possível verificar esta atualização. Tente novamente mais tarde.");
      return;
    }
    busy = true;
    retry.setVisibility(View.GONE);
    status.setText("Baixando atualização…");
    progress.setIndeterminate(true);
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(UpdateVerifier.APK_URL).openConnection();
        // Redirects are not followed, so any redirect response fails the non-200 check below
        // instead of fetching from another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Asks for an unencoded body so the byte count can be compared with Content-Length.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("download");
        // getContentLength returns -1 when the header is absent; the size cap then applies only
        // while reading.
        long length = connection.getContentLength();
        if (length > UpdateVerifier.MAX_APK_BYTES) throw new IOException("size");
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(apk)) {
          byte[] buffer = new byte[16384];
          long total = 0;
          int paintedPercent = -1;
          for (int read; (read = input.read(buffer)) != -1; ) {
            if (disposed) throw new IOException("cancelled");
            total += read;
            if (total > UpdateVerifier.MAX_APK_BYTES) throw new IOException("size");
            output.write(buffer, 0, read);
            // Percent of the declared length, e.g. 500000 of 2000000 bytes gives 25; with no
            // length it stays -1 and the bar stays indeterminate.
            int percent = length > 0 ? (int) (total * 100 / length) : -1;
            // Posts to the UI thread only when the whole percent changes, not once per 16 KiB
            // buffer.
            if (percent != paintedPercent) {
              paintedPercent = percent;
              runOnUiThread(() -> {
                if (disposed) return;
                progress.setIndeterminate(percent < 0);
                if (percent >= 0) progress.setProgress(percent);
              });
            }
          }
          // Skipped when the length is unknown; otherwise a body shorter or longer than declared
          // is rejected.
          if (length >= 0 && total != length) throw new IOException("incomplete");
          // Forces the written bytes to storage before the file is verified and later copied.
          output.getFD().sync();
        }
        // Runs here, off the UI thread, because hashing reads the whole file.
        verifyArchive();
        runOnUiThread(() -> {
          if (disposed) return;
          busy = false;
          requestInstall();
        });
      } catch (Exception error) {
        // Removes a partial or rejected file so it never reaches install; a retry writes to the
        // same path again.
        apk.delete();
        runOnUiThread(() -> {
          if (disposed) return;
          fail("Não foi possível baixar ou verificar a atualização. Sua versão atual foi mantida. Confira a conexão e tente novamente.");
        });
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "velara-update-download").start();
  }

  private void verifyArchive() throws Exception {
    // Digest first, so the archive is parsed only once its bytes match the expected hash.
    if (!UpdateVerifier.matchesDigest(apk, digest)) throw new SecurityException("digest");
    // Before P only GET_SIGNATURES is available; signers reads the field that matches the flag.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageManager packages = getPackageManager();
    PackageInfo current = packages.getPackageInfo(getPackageName(), flags);
    PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    if (candidate == null || !UpdateVerifier.validArchive(getPackageName(),
        candidate.packageName, version(current), expectedVersion, version(candidate)))
      throw new SecurityException("version");
    Set<String> currentSigners = signers(current);
    Set<String> candidateSigners = signers(candidate);
    // An installed app with no readable signers rejects every archive, since an empty set would
    // otherwise equal an unsigned candidate's.
    if (currentSigners.isEmpty() || !currentSigners.equals(candidateSigners))
      throw new SecurityException("signature");
  }

  @SuppressWarnings("deprecation")
  private long version(PackageInfo info) {
    // The long code also holds the major part on P and later; earlier platforms only have the int
    // field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  @SuppressWarnings({"deprecation", "PackageManagerGetSignatures"})
  private Set<String> signers(PackageInfo info) {
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      SigningInfo signing = info.signingInfo;
      signatures = signing == null ? null : signing.getApkContentsSigners();
    } else signatures = info.signatures;
    Set<String> result = new HashSet<>();
    // Certificates are compared as strings in a set, so their order is ignored and duplicates
    // collapse.
    if (signatures != null) for (Signature signature : signatures) result.add(signature.toCharsString());
    return result;
  }

  private void requestInstall() {
    // From O the app needs the per-app install permission; the user is sent to its settings page
    // and onActivityResult resumes from there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
      status.setText("Autorize a VELARA a instalar atualizações. Depois, volte para continuar.");
      try {
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName())), SOURCE_PERMISSION);
      } catch (Exception error) {
        fail("Não foi possível abrir a autorização do Android.");
      }
      return;
    }
    install();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes, including the confirmation screen launched from handleResult, are
    // ignored here.
    if (requestCode != SOURCE_PERMISSION) return;
    // The settings screen's result code is ignored; only the permission state after returning
    // decides.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
      fail("A instalação não foi autorizada. Sua versão atual continua instalada.");
    } else install();
  }

  private void install() {
    if (busy || waitingInstall || disposed) return;
    busy = true;
    status.setText("Preparando instalação…");
    progress.setIndeterminate(true);
    new Thread(() -> {
      try {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // The archive is checked again right before it is copied, since time may pass between
        // download and install, for example in the settings screen.
        verifyArchive();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // On S and later asks to update without a prompt; the installer may still report
          // STATUS_PENDING_USER_ACTION, which handleResult handles.
          params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // Assigned before any copying, so abandon can discard the session if a later step throws.
        sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId);
             InputStream input = new FileInputStream(apk);
             OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
          byte[] buffer = new byte[16384];
          for (int read; (read = input.read(buffer)) != -1; ) {
            if (disposed) throw new IOException("cancelled");
            output.write(buffer, 0, read);
          }
          // Makes the written bytes durable in the session before it is committed.
          session.fsync(output);
        }
        if (disposed) throw new IOException("cancelled");
        // Persist the session so the install result can be matched after a restart.
        SharedPreferences saved = getSharedPreferences("native-update", MODE_PRIVATE);
        // commit writes synchronously, so the id is stored before the session can report back,
        // possibly to a new instance.
        saved.edit().putString("digest", digest).putInt("version", expectedVersion)
            .putBoolean("required", required).putInt("session", sessionId).commit();
        runOnUiThread(() -> {
          // If the activity was destroyed meanwhile, the session is abandoned instead of
          // committed.
          if (disposed) {
            abandon();
            return;
          }
          try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The session id in both the data URI and the request code keeps each session's
            // PendingIntent separate; SINGLE_TOP with CLEAR_TOP delivers the result to a running
            // instance through onNewIntent.
            Intent result = new Intent(this, UpdateActivity.class)
                .setAction(RESULT).setData(Uri.parse("velara-update:" + sessionId))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getActivity(this, sessionId, result, flags);
            // Set before commit so that onDestroy, if it runs next, keeps the session alive.
            waitingInstall = true;
            busy = false;
            status.setText("Instalando atualização… Se o Android pedir, confirme a instalação.");
            session.commit(pending.getIntentSender());
            // The session owns the copied APK now; private cache cleanup is best-effort only.
            apk.delete();
          } catch (Exception error) {
            abandon();
            fail("Não foi possível iniciar a instalação. Tente novamente.");
          }
        });
      } catch (Exception error) {
        // Reached on the worker thread; a session created before the failure is abandoned and its
        // stored id removed.
        abandon();
        runOnUiThread(() -> {
          if (disposed) return;
          fail("Não foi possível preparar a instalação. Sua versão atual foi mantida.");
        });
      }
    }, "velara-update-install").start();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that getIntent reflects the latest result.
    setIntent(intent);
    if (RESULT.equals(intent.getAction())) handleResult(intent);
  }

  private void handleResult(Intent intent) {
    SharedPreferences saved = getSharedPreferences("native-update", MODE_PRIVATE);
    int expected = saved.getInt("session", -1);
    // A missing session extra defaults to -2, which never equals a stored id, so stray or stale
    // results are rejected.
    if (expected < 0 || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) != expected) {
      fail("Não foi possível confirmar a instalação. Tente novamente.");
      return;
    }
    int installStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    busy = false;
    if (installStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      waitingInstall = true;
      // The installer's own confirmation screen; the final status arrives later through the same
      // PendingIntent, not through onActivityResult.
      Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmation == null) {
        abandon();
        fail("Não foi possível abrir a confirmação do Android.");
        return;
      }
      status.setText("Confirme a instalação na tela do Android.");
      try {
        startActivityForResult(confirmation, 105);
      } catch (Exception error) {
        abandon();
        fail("Não foi possível abrir a instalação.");
      }
      return;
    }
    if (installStatus == PackageInstaller.STATUS_SUCCESS) {
      waitingInstall = false;
      apk.delete();
      clearSession();
      // Starts the app's main screen by class name in a new task once the update is in place.
      startActivity(new Intent().setClassName(getPackageName(), getPackageName() + ".MainActivity")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
    } else {
      abandon();
      fail(installStatus == PackageInstaller.STATUS_FAILURE_ABORTED
          ? "Instalação cancelada. Sua versão atual foi mantida."
          : "A atualização não foi instalada. Sua versão atual foi mantida. Tente novamente.");
    }
  }

  private void clearSession() {
    SharedPreferences saved = getSharedPreferences("native-update", MODE_PRIVATE);
    // Removes the stored id only when it belongs to this instance, leaving one saved by another
    // instance alone; sessionId is reset in every case.
    if (sessionId >= 0 && saved.getInt("session", -1) == sessionId) {
      saved.edit().remove("session").apply();
    }
    sessionId = -1;
  }

  private void abandon() {
    waitingInstall = false;
    if (sessionId >= 0) {
      try {
        // Errors are ignored, e.g. when the session is already committed or finished.
        getPackageManager().getPackageInstaller().abandonSession(sessionId);
      } catch (Exception ignored) {
        // Best effort.
      }
    }
    clearSession();
  }

  /**
   * Common error exit: it clears both flags so download or install may run again, and shows retry,
   * which starts over at download.
   */
  private void fail(String message) {
    busy = false;
    waitingInstall = false;
    status.setText(message);
    progress.setIndeterminate(false);
    progress.setProgress(0);
    retry.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onDestroy() {
    // Set first so workers stop copying and their posted UI work returns early.
    disposed = true;
    // A committed session and its file are kept while the result is pending; otherwise any session
    // is abandoned and the temp file deleted.
    if (!waitingInstall) {
      abandon();
      if (apk != null) apk.delete();
    }
    super.onDestroy();
  }
}
