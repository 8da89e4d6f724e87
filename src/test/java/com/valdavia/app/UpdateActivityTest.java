/*
 * Robolectric tests that drive UpdateActivity through download, digest and signer checks, the
 * install permission and the installer's status intents, against an UpdateServer that reaches the
 * app's own HTTPS connection. Setup registers this package as installed at version code 1 and
 * signed with the keystore's certificate, permits unknown-app installs, and serves v2-app. Each
 * test opens the screen with launch(), then polls with await() while worker threads post status
 * changes to the main looper. Installer outcomes are replayed by taking the recorded status intent
 * with resultFor(), adding EXTRA_STATUS and handing it back through newIntent.
 */
package com.valdavia.app;

import static android.content.pm.PackageInstaller.EXTRA_SESSION_ID;
import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.valdavia.app.stubs.ShadowArchiveSigners;
import com.valdavia.app.stubs.UpdateServer;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The update screen against the stub server, the app installed at version 1 with the "app" key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveSigners.class)
public class UpdateActivityTest {
  /**
   * The build must set the apks property to the folder holding the test archives and app.p12; the
   * File constructor throws on a null path.
   */
  private static final File APKS = new File(System.getProperty("apks"));
  /**
   * Both texts are status prefixes for await(), which matches them with startsWith.
   */
  private static final String FAILED_DOWNLOAD = "Não foi possível baixar ou verificar a atualização.";
  private static final String INSTALLING = "Instalando atualização…";
  private final Application app = RuntimeEnvironment.getApplication();
  private UpdateServer server;

  @Before
  public void installAppAndStartServer() throws Exception {
    // The keystore's "app" certificate becomes the installed package's only signature, so an
    // archive signed by another key fails the signer comparison.
    SigningInfo signing = new SigningInfo();
    KeyStore keys = KeyStore.getInstance(new File(APKS, "app.p12"), "secret".toCharArray());
    shadowOf(signing).setSignatures(new Signature[] {new Signature(keys.getCertificate("app").getEncoded())});
    PackageInfo installed = new PackageInfo();
    installed.packageName = app.getPackageName();
    // Version code 1 makes the served v2 archives newer than the installed app.
    installed.setLongVersionCode(1);
    installed.applicationInfo = app.getApplicationInfo();
    installed.signingInfo = signing;
    shadowOf(app.getPackageManager()).installPackage(installed);
    // Unknown-app installs are allowed by default; installWaitsForPermissionToInstallUnknownApps
    // turns this off for its own run.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    server = new UpdateServer();
    // Each test starts with v2-app served; tests that need another file or a 404 call serve again.
    server.serve(apk("v2-app"));
  }

  @After
  public void stopServer() {
    server.close();
  }

  @Test
  public void launcherOpensMainScreenAndUpdateWithoutValidDigestOffersRetry() {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    assertEquals("VELARA", ((TextView) content(main)).getText().toString());
    // "abc" is not a 64-digit hex digest, and required is true. The screen must report that it
    // cannot verify, show retry, and label the dismiss button "Voltar", which finishes the screen.
    UpdateActivity screen = launch("abc", 2, true).get();
    assertEquals("Não foi possível verificar esta atualização. Tente novamente mais tarde.", status(screen));
    assertEquals(View.VISIBLE, view(screen, 3).getVisibility());
    assertEquals("Voltar", ((TextView) view(screen, 4)).getText().toString());
    view(screen, 4).performClick();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void verifiedDownloadIsInstalledAndOpensMainScreen() throws Exception {
    // With required false, the dismiss button gets the other label.
    ActivityController<UpdateActivity> screen = launch(sha256("v2-app"), 2, false);
    assertEquals("Agora não", ((TextView) view(screen.get(), 4)).getText().toString());
    await(screen.get(), INSTALLING);
    // Turned while the outcome is pending, the screen keeps its one session and downloads nothing.
    screen.recreate();
    await(screen.get(), INSTALLING);
    // The recreate must not open a second installer session.
    assertEquals(1, installer().getAllSessions().size());
    PackageInstaller.SessionInfo session = installer().getAllSessions().get(0);
    assertEquals(app.getPackageName(), session.getAppPackageName());
    // This takes the status intent off the started-activity queue, so the MainActivity check below
    // sees the next one.
    Intent result = resultFor(session.getSessionId());
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // Pending user action carries the system's confirmation intent in EXTRA_INTENT, and the screen
    // must start it for a result.
    screen.newIntent(new Intent(result).putExtra(EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(confirm.getAction(), shadowOf(screen.get()).getNextStartedActivityForResult().intent.getAction());
    screen.newIntent(new Intent(result).putExtra(EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.get().isFinishing());
  }

  @Test
  public void rejectedDownloadKeepsNoSessionAndRetryDownloadsAgain() throws Exception {
    // A wrong digest, another signer, another version than announced, and a 404 from the server.
    String[][] cases = {{"v2-app", sha256("v3-app")}, {"v2-other", sha256("v2-other")},
        {"v3-app", sha256("v3-app")}, {null, sha256("v2-app")}};
    UpdateActivity screen = null;
    for (String[] served : cases) {
      server.serve(served[0] == null ? null : apk(served[0]));
      screen = launch(served[1], 2, false).get();
      await(screen, FAILED_DOWNLOAD);
      assertEquals(View.VISIBLE, view(screen, 3).getVisibility());
      // A rejected download must leave no installer session behind.
      assertTrue(installer().getAllSessions().isEmpty());
    }
    server.serve(apk("v2-app"));
    // Retry on the last screen, with the good file served again, must reach the installing state.
    view(screen, 3).performClick();
    await(screen, INSTALLING);
  }

  @Test
  public void installWaitsForPermissionToInstallUnknownApps() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    UpdateActivity screen = launch(sha256("v2-app"), 2, false).get();
    await(screen, "Autorize a VELARA");
    Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
    // The settings request targets this package through a package: URI.
    assertEquals("package:" + app.getPackageName(), ask.getDataString());
    // A cancelled result must give the refusal text, and retry must ask again.
    shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
    await(screen, "A instalação não foi autorizada.");
    view(screen, 3).performClick();
    await(screen, "Autorize a VELARA");
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once the permission is granted, a RESULT_OK from settings lets the install proceed.
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    await(screen, INSTALLING);
  }

  @Test
  public void installerFailuresAndOtherSessionsAreReported() throws Exception {
    ActivityController<UpdateActivity> first = launch(sha256("v2-app"), 2, false);
    await(first.get(), INSTALLING);
    int session = installer().getAllSessions().get(0).getSessionId();
    Intent result = resultFor(session);
    // A status for a session id the screen did not create is reported as unconfirmable and is not
    // treated as an outcome.
    first.newIntent(new Intent(result).putExtra(EXTRA_SESSION_ID, session + 1));
    await(first.get(), "Não foi possível confirmar a instalação.");
    // A new instance takes the session, digest and version from the preferences.
    ActivityController<UpdateActivity> second = Robolectric.buildActivity(UpdateActivity.class,
        new Intent(result).putExtra(EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)).setup();
    await(second.get(), "Instalação cancelada.");
    // Retry after the abort downloads and commits again. The STATUS_FAILURE below is sent for the
    // session that is then listed.
    view(second.get(), 3).performClick();
    await(second.get(), INSTALLING);
    second.newIntent(new Intent(resultFor(installer().getAllSessions().get(0).getSessionId()))
        .putExtra(EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
    await(second.get(), "A atualização não foi instalada.");
  }

  private ActivityController<UpdateActivity> launch(String digest, int version, boolean required) {
    // The screen reads the announced digest, version code and required flag from these extras.
    return Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)
        .putExtra("sha256", digest).putExtra("version", version).putExtra("required", required)).setup();
  }

  /** The installer's status intent, sent on commit, with the extras that the real installer adds. */
  private Intent resultFor(int session) {
    // The next intent the app started must be the installer's status intent with this action.
    // Reading it removes it from the queue.
    Intent result = shadowOf(app).getNextStartedActivity();
    assertEquals("com.valdavia.app.UPDATE_RESULT", result.getAction());
    return result.putExtra(EXTRA_SESSION_ID, session);
  }

  private PackageInstaller installer() {
    return app.getPackageManager().getPackageInstaller();
  }

  private static File apk(String name) {
    return new File(APKS, name + ".apk");
  }

  private static String sha256(String name) throws Exception {
    // HexFormat.of() gives lowercase hex, the form the screen is launched with.
    return HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk(name).toPath())));
  }

  private static View content(Activity activity) {
    // The content frame's first child is the root view the activity passed to setContentView.
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The update screen's views in order: title, status, progress, retry, dismiss. */
  private static View view(Activity activity, int index) {
    return ((ViewGroup) content(activity)).getChildAt(index);
  }

  private static String status(Activity activity) {
    return ((TextView) view(activity, 1)).getText().toString();
  }

  /** Runs the main looper until the worker threads' posts bring the status to this text. */
  private static void await(Activity activity, String prefix) throws InterruptedException {
    // Up to 500 rounds of 20 ms sleep plus a looper idle, about ten seconds, before giving up.
    for (int i = 0; i < 500 && !status(activity).startsWith(prefix); i++) {
      Thread.sleep(20);
      // Idling runs the tasks that worker threads have posted to the main thread.
      shadowOf(Looper.getMainLooper()).idle();
    }
    // On failure, the message shows the status text actually reached.
    assertTrue(status(activity), status(activity).startsWith(prefix));
  }
}
