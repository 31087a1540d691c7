/*
 * Exercises the two modules that SealPackage builds, running under Robolectric with a
 * ReactApplicationContext whose activity and JavaScript side a test attaches only when it needs
 * them. Each test calls a module method with a Result, then drives the main looper with idle or
 * idleFor so that queued work runs. It feeds location fixes or activity results through
 * Robolectric shadows and checks what was resolved, rejected or emitted. Setup grants fine
 * location only and turns GPS and network on, so tests that need other conditions change these
 * first.
 */
package com.renlero.seal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.renlero.seal.barcode.NativeBarcodeScannerModule;
import com.renlero.seal.location.LocationBridgeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The modules as SealPackage creates them, on the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class SealModulesTest {

  /**
   * Keeps every resolved value in order, so a promise settled twice shows up as a size above one,
   * and keeps only the latest rejection code, dropping the message.
   */
  static class Result implements Promise {
    final List<Object> resolved = new ArrayList<>();
    String rejected;
    @Override public void resolve(Object value) { resolved.add(value); }
    @Override public void reject(String code, String message) { rejected = code; }
  }

  final Application app = RuntimeEnvironment.getApplication();
  final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  /**
   * Filled only in tests that attach a JS side whose emit adds each event name with its payload.
   */
  final List<Map.Entry<String, Object>> events = new ArrayList<>();
  ReactApplicationContext context;
  NativeBarcodeScannerModule scanner;
  LocationBridgeModule location;

  /**
   * The context gets no activity and no JS side here, which is what the scan-rejection and
   * dropped-fix tests rely on. Granting only fine location is why diagnostics report coarseGranted
   * as false.
   */
  @Before
  public void host() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    context = new ReactApplicationContext(app);
    // Modules are found by getName, so if a name changes the matching field stays null and the
    // tests fail with a NullPointerException.
    for (NativeModule module : new SealPackage().createNativeModules(context)) {
      if (module.getName().equals("NativeBarcodeScanner")) scanner = (NativeBarcodeScannerModule) module;
      if (module.getName().equals("SealLocation")) location = (LocationBridgeModule) module;
    }
  }

  /**
   * Tests call this after each module call and simulated fix, so anything queued on the main
   * looper has run before the assertions.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The coordinates are fixed, and the event test checks them; accuracy and time are what the
   * ranking tests vary.
   */
  static Location fix(String provider, float accuracy, long time) {
    Location l = new Location(provider);
    l.setLatitude(31.23);
    l.setLongitude(121.47);
    l.setAccuracy(accuracy);
    l.setTime(time);
    return l;
  }

  /**
   * Fails unless there was exactly one resolution, which catches both a promise that never settled
   * and one settled twice.
   */
  static Object only(Result r) {
    assertEquals(1, r.resolved.size());
    return r.resolved.get(0);
  }

  static Map<?, ?> onlyMap(Result r) {
    return (Map<?, ?>) only(r);
  }

  // ─── scan ───

  @Test
  public void scanWithoutActivityRejects() {
    // No onHostResume was called, so there is no current activity to start the capture screen
    // from.
    Result r = new Result();
    scanner.scan(r);
    assertEquals("NO_ACTIVITY", r.rejected);
  }

  @Test
  public void scanStartsCaptureAndResolvesTheScannedText() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(activity);
    Result r = new Result();
    scanner.scan(r);
    Result twice = new Result();
    // Sent while the first scan is still waiting, so it is rejected and the first promise stays
    // pending.
    scanner.scan(twice);
    assertEquals("SCAN_IN_PROGRESS", twice.rejected);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(49374, started.requestCode);
    assertEquals("请将条码/二维码置于框内扫描", started.intent.getStringExtra("PROMPT_MESSAGE"));

    // A result for another request code, here 1, must leave the pending scan untouched.
    context.onActivityResult(activity, 1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "other"));
    assertTrue(r.resolved.isEmpty());
    context.onActivityResult(activity, 49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6901234567892"));
    assertEquals("6901234567892", onlyMap(r).get("data"));
    // No scan pending any more: a second result settles nothing.
    context.onActivityResult(activity, 49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "again"));
    assertEquals(1, r.resolved.size());

    // A cancelled capture resolves null rather than rejecting, so a caller must check for null.
    Result cancelled = new Result();
    scanner.scan(cancelled);
    context.onActivityResult(activity, 49374, Activity.RESULT_CANCELED, null);
    assertEquals(1, cancelled.resolved.size());
    assertNull(cancelled.resolved.get(0));
  }

  // ─── start / stop ───

  @Test
  public void startSendsFixesAsEventsUntilTheLastStop() {
    context.initializeWithInstance((name, data) -> events.add(Map.entry(name, data)));
    // Two starts need two stops: after the first stop at the next block, a network fix still
    // arrives as an event, and only the second stop removes every listener.
    location.start();
    location.start();
    idle();
    shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8f, System.currentTimeMillis()));
    idle();
    Map.Entry<String, Object> event = events.get(events.size() - 1);
    assertEquals("SealLocation", event.getKey());
    Map<?, ?> map = (Map<?, ?>) event.getValue();
    assertEquals(31.23, (double) map.get("latitude"), 1e-9);
    assertEquals(121.47, (double) map.get("longitude"), 1e-9);
    assertEquals(8.0, (double) map.get("accuracy"), 1e-9);
    assertEquals("gps", map.get("provider"));

    location.stop();
    idle();
    events.clear();
    shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30f, System.currentTimeMillis()));
    idle();
    assertEquals("network", ((Map<?, ?>) events.get(events.size() - 1).getValue()).get("provider"));

    location.stop();
    idle();
    events.clear();
    shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8f, System.currentTimeMillis()));
    idle();
    assertTrue(events.isEmpty());
    assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void withoutJsSideTheFixIsDroppedAndDestroyRemovesListeners() {
    // No initializeWithInstance call, so the fix has nowhere to go; the test expects it dropped
    // without anything logged under the module's tag.
    location.start();
    idle();
    shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8f, System.currentTimeMillis()));
    idle();
    assertTrue(ShadowLog.getLogsForTag("SealLocation").isEmpty());

    // Destroy must remove the listeners even though start was never matched by stop.
    location.onCatalystInstanceDestroy();
    idle();
    assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
  }

  // ─── getCurrentLocation ───

  @Test
  public void currentLocationResolvesAtOnceWithin20m() {
    // A 20 m fix resolves without waiting for the 5000 ms timeout, so 20 m counts as good enough,
    // and the listeners are gone once it has resolved.
    Result r = new Result();
    location.getCurrentLocation(5000, r);
    idle();
    shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 20f, System.currentTimeMillis()));
    idle();
    assertEquals(20.0, (double) onlyMap(r).get("accuracy"), 1e-9);
    assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void currentLocationResolvesTheBestCandidateAfterTheDefaultTimeout() {
    // A timeout of 0 falls back to a default that the idleFor steps below pin to 8000 ms. Ranking
    // in this trace: 40 m at now is first; 30 m is 10 m better, so it wins though it is 2 s older;
    // 33 m is 3 m worse but newer than the 30 m fix, so it wins; 39 m is 6 m worse than 33 m, so
    // it loses though it is newer.
    Result r = new Result();
    location.getCurrentLocation(0, r);
    idle();
    long now = System.currentTimeMillis();
    shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40f, now));
    // 10 m better: wins although older.
    shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30f, now - 2000));
    // Only 3 m worse and newer: wins.
    shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33f, now - 1000));
    // 6 m worse and newer: loses.
    shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 39f, now));
    // At 7999 ms nothing has resolved; the last millisecond triggers the timeout, which resolves
    // the 33 m fix.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
    assertTrue(r.resolved.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(33.0, (double) onlyMap(r).get("accuracy"), 1e-9);
  }

  @Test
  public void currentLocationWithNoProviderResolvesNullAtOnce() {
    // Passive is switched off too, so no provider is left on; the result must be null after a
    // plain idle, with no timeout waited out.
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
    Result r = new Result();
    location.getCurrentLocation(5000, r);
    idle();
    assertNull(only(r));
  }

  // ─── diagnostics, last known, providers ───

  @Test
  public void diagnosticsReportPermissionsSwitchesAndLastKnownFixes() {
    // Network off and a last fix stored only for GPS, so the two provider entries differ in both
    // enabled and lastKnown.
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 8f, System.currentTimeMillis()));
    Result r = new Result();
    location.getDiagnostics(r);
    idle();
    Map<?, ?> m = onlyMap(r);
    assertEquals(true, m.get("fineGranted"));
    assertEquals(false, m.get("coarseGranted"));
    assertEquals(true, m.get("locationEnabled"));
    for (Object o : (List<?>) m.get("providers")) {
      Map<?, ?> p = (Map<?, ?>) o;
      if (p.get("name").equals(LocationManager.GPS_PROVIDER)) {
        assertEquals(true, p.get("enabled"));
        assertEquals("gps", ((Map<?, ?>) p.get("lastKnown")).get("provider"));
      }
      if (p.get("name").equals(LocationManager.NETWORK_PROVIDER)) {
        assertEquals(false, p.get("enabled"));
        // The network entry carries a lastKnown key whose value is null, not a missing key.
        assertTrue(p.containsKey("lastKnown"));
        assertNull(p.get("lastKnown"));
      }
    }
  }

  @Test
  public void lastKnownIsTheBestFixUnlessStale() {
    long now = System.currentTimeMillis();
    // A 50 m fix from now against a 10 m fix from 60 000 ms ago: the more accurate network fix
    // wins, so age up to a minute does not outweigh accuracy.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 50f, now));
    shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10f, now - 60_000));
    Result r = new Result();
    location.getLastKnown(r);
    idle();
    assertEquals("network", onlyMap(r).get("provider"));

    // Both fixes are 1 900 000 ms old, and the result becomes null, so the staleness cut lies
    // somewhere between those two ages.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 50f, now - 1_900_000));
    shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10f, now - 1_900_000));
    Result stale = new Result();
    location.getLastKnown(stale);
    idle();
    assertNull(only(stale));
  }

  @Test
  public void unknownAccuracyIsSentAs9999() {
    // An accuracy of 0 reaches JavaScript as 9999 rather than as 0.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 0f, System.currentTimeMillis()));
    Result r = new Result();
    location.getLastKnown(r);
    idle();
    assertEquals(9999.0, (double) onlyMap(r).get("accuracy"), 1e-3);
  }

  @Test
  public void anyProviderEnabledFollowsTheProviders() {
    Result on = new Result();
    location.anyProviderEnabled(on);
    assertEquals(true, only(on));
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
    Result off = new Result();
    location.anyProviderEnabled(off);
    assertEquals(false, only(off));
  }

  // ─── settings screens ───

  @Test
  public void settingsScreensStartInANewTask() {
    // Both screens are started from the application rather than an activity, which Android allows
    // only with the new-task flag, hence the flag checks.
    location.openLocationSettings(new Result());
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    Result r = new Result();
    location.openAppSettings(r);
    started = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals("package:" + app.getPackageName(), started.getDataString());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertEquals(true, only(r));
  }

  @Test
  public void locationSettingsFallBackToGeneralSettings() {
    // With checkActivities on, only the general settings intent resolves, so the location settings
    // screen cannot start and the module falls back to general settings, still resolving true.
    shadowOf(app).checkActivities(true);
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new android.content.pm.ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "Settings";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
    Result r = new Result();
    location.openLocationSettings(r);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_SETTINGS, started.getAction());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertEquals(true, only(r));
  }
}
