/*
 * Wraps Android's LocationManager for JS: continuous tracking pushed as events, a one-shot best
 * fix, a last-known lookup, a diagnostics report and jumps to system settings. The listener fields
 * and refCount are only read or written inside runnables posted to the main looper, which also
 * serves as the looper for every update request. start() registers one listener per enabled
 * provider; each fix goes through emitFix and toMap to the "SealLocation" event. stop() removes
 * them once the count returns to zero, and instance teardown removes them unconditionally.
 * better() ranks fixes for both the one-shot and last-known paths, and toMap gives every result
 * the same shape.
 */
package com.renlero.seal.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * RN 原生定位桥接。
 *
 * 为 JavaScript 提供四个能力：
 *   1. getCurrentLocation(timeoutMs?) — 一次性取「真实」当前位置
 *   2. start() / stop()               — 开启/关闭连续定位监听，每次有位置变化
 *      就通过 DeviceEventEmitter 派发名为 "SealLocation" 的事件
 *   3. getDiagnostics()               — 综合诊断信息（系统定位开关、权限状态、各提供器
 *      开关与最后已知位置），供 UI 给出针对性引导
 *   4. anyProviderEnabled() / openLocationSettings() / openAppSettings() — 引导用户
 *      开启系统定位/授权应用时使用的原生跳转能力
 *
 * 基于 Android 平台原生 LocationManager；连续监听使用 minTime=1000ms / minDistance=0。
 */
public class LocationBridgeModule extends ReactContextBaseJavaModule {

    private static final String TAG          = "SealLocation";
    public static final  String EVENT_NAME   = "SealLocation";
    /**
     * Applied only by getLastKnown through stale(); getDiagnostics reports last-known fixes of any
     * age.
     */
    private static final long   STALE_MS     = 1_800_000L;  // 30 min，比这旧的 lastKnown 直接丢

    private final ReactApplicationContext reactContext;
    /**
     * Posting to this handler serializes all tracking state changes on the main thread and gives
     * the update requests a looper.
     */
    private final Handler                 mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled lazily by getLocationManager and then reused.
     */
    private LocationManager locationManager;
    /**
     * Set by start() and cleared by stop() or teardown; removeAllUpdates tolerates these being
     * null.
     */
    private LocationListener gpsListener;
    private LocationListener netListener;
    private LocationListener passiveListener;

    /** 连续监听引用计数（防止重复 start） */
    private int refCount = 0;

    public LocationBridgeModule(ReactApplicationContext ctx) {
        super(ctx);
        this.reactContext = ctx;
    }

    @Override
    public String getName() {
        return "SealLocation";
    }

    // ════════════════════════════════════════════════════
    //                Public RN-callable
    // ════════════════════════════════════════════════════

    @ReactMethod
    public void start() {
        mainHandler.post(() -> {
            try {
                // Nested starts only bump the count: start, start, stop leaves refCount at 1 and
                // the listeners registered.
                if (refCount > 0) { refCount++; return; }
                LocationManager lm = getLocationManager();
                // Returning here leaves refCount at 0, so a later start() tries again.
                if (lm == null) return;
                // One instance per provider, all forwarding to emitFix, so each can be removed
                // independently.
                gpsListener     = makeListener();
                netListener     = makeListener();
                passiveListener = makeListener();
                boolean registered = false;
                // 每个 provider 单独判断可用性并 try/catch 包裹，单个失败不影响其他。
                if (isProviderEnabledSafely(lm, LocationManager.GPS_PROVIDER)) {
                    try {
                        // 1000 ms minimum interval and 0 m minimum distance: any movement is
                        // reported, at most about once a second from this provider.
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, gpsListener, Looper.getMainLooper());
                        registered = true;
                    } catch (SecurityException se) {
                        Log.w(TAG, "GPS provider not permitted: " + se.getMessage());
                    }
                }
                if (isProviderEnabledSafely(lm, LocationManager.NETWORK_PROVIDER)) {
                    try {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, netListener, Looper.getMainLooper());
                        registered = true;
                    } catch (SecurityException se) {
                        Log.w(TAG, "NETWORK provider not permitted: " + se.getMessage());
                    }
                }
                if (isProviderEnabledSafely(lm, LocationManager.PASSIVE_PROVIDER)) {
                    try {
                        // The passive provider only relays fixes that other requests produce, so a
                        // zero interval adds no extra work.
                        lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0f, passiveListener, Looper.getMainLooper());
                        registered = true;
                    } catch (SecurityException se) {
                        Log.w(TAG, "PASSIVE provider not permitted: " + se.getMessage());
                    }
                }
                if (!registered) {
                    Log.w(TAG, "no location provider registered");
                }
                // Set to 1 even when nothing registered, so the matching stop() still balances the
                // count.
                refCount = 1;
            } catch (Exception e) {
                Log.w(TAG, "start failed: " + e.getMessage());
            }
        });
    }

    @ReactMethod
    public void stop() {
        mainHandler.post(() -> {
            // An unmatched stop() is ignored, keeping refCount from going negative.
            if (refCount <= 0) return;
            // Pre-decrement: only the stop() that brings the count to zero removes the listeners.
            if (--refCount > 0) return;
            removeAllUpdates(gpsListener);
            removeAllUpdates(netListener);
            removeAllUpdates(passiveListener);
            // Chained assignment clears all three fields at once.
            gpsListener = netListener = passiveListener = null;
        });
    }

    /**
     * 一次性「追位」：连续监听 ~timeoutMs（默认 8s），期间任何 provider 给出的位置
     * 都进入候选池；**只要有一个候选精度 ≤ 20m 就立即返回**（不等满 timeoutMs），
     * 否则到 timeoutMs 上限返回期间最优候选。
     */
    @ReactMethod
    public void getCurrentLocation(double timeoutMs, Promise promise) {
        // Zero, negative or NaN all fall back to 8000 ms; a fractional value such as 3500.7
        // truncates to 3500.
        long maxWaitMs = timeoutMs > 0 ? (long) timeoutMs : 8_000L;
        mainHandler.post(() -> {
            try {
                LocationManager lm = getLocationManager();
                if (lm == null) { promise.resolve(null); return; }

                // Single-element arrays let the anonymous classes below change values captured as
                // final.
                final Location[] best         = new Location[]{ null };
                final boolean[]  done         = new boolean[1];  // 内部 signal flag wrapper
                final List<LocationListener> registered = new ArrayList<>();
                // 立即达阈值者直接 finish：20m 以内已经够用
                final float IMMEDIATE_ACCEPT_M = 20f;

                // 用 boxed flag 保证只 finish 一次
                final Runnable finish = new Runnable() {
                    @Override
                    public void run() {
                        // finish can be reached twice, from a good enough fix and from the delayed
                        // timeout; the flag makes the second call a no-op so the promise settles
                        // once.
                        if (done[0]) return;
                        done[0] = true;
                        // Listeners are removed before resolving so no further fixes touch best.
                        for (LocationListener l : registered) removeAllUpdates(l);
                        promise.resolve(best[0] == null ? null : toMap(best[0]));
                    }
                };

                LocationListener l = new LocationListener() {
                    @Override public void onLocationChanged(Location loc) {
                        if (loc == null) return;
                        // Example: a new 12 m fix against a best of 30 m differs by 18 m, at least
                        // 5, so the 12 m fix replaces it.
                        if (best[0] == null || better(loc, best[0])) best[0] = loc;
                        // 立即返回条件：best 候选已达 20m 阈值
                        if (best[0].getAccuracy() > 0 && best[0].getAccuracy() <= IMMEDIATE_ACCEPT_M) {
                            finish.run();
                        }
                    }
                    @Override public void onProviderEnabled(String p) {}
                    @Override public void onProviderDisabled(String p) {}
                };

                // 注册所有可用 provider
                boolean any = false;
                for (String provider : new String[]{ LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER,
                        LocationManager.PASSIVE_PROVIDER }) {
                    if (!isProviderEnabledSafely(lm, provider)) continue;
                    try {
                        // 0 间隔 + 0 距离：所有读数都进
                        lm.requestLocationUpdates(provider, 0, 0f, l, Looper.getMainLooper());
                        registered.add(l);
                        any = true;
                    } catch (Exception e) {
                        Log.w(TAG, "oneShot register failed on " + provider + ": " + e.getMessage());
                    }
                }
                // With no provider registered, the promise resolves null right away and no timeout
                // is scheduled.
                if (!any) { promise.resolve(null); return; }
                // 兜底：到 maxWaitMs 强制 finish
                mainHandler.postDelayed(finish, maxWaitMs);
            } catch (Exception e) {
                // Failures resolve null instead of rejecting, so JS sees the same value as "no
                // fix".
                promise.resolve(null);
            }
        });
    }

    /**
     * 一站式自检报告 —— 用于诊断面板。
     *
     * 列出：sdkInt / fineGranted、coarseGranted（定位权限）/ locationEnabled（任一 provider 开启）/
     *      providers（所有 provider 的开关状态 + 最后已知值）
     */
    @ReactMethod
    public void getDiagnostics(Promise promise) {
        mainHandler.post(() -> {
            try {
                WritableMap m = Arguments.createMap();
                m.putInt("sdkInt", Build.VERSION.SDK_INT);

                // Checks the app's own grant state through the context.
                boolean fine   = reactContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)   == PackageManager.PERMISSION_GRANTED;
                boolean coarse = reactContext.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                m.putBoolean("fineGranted",   fine);
                m.putBoolean("coarseGranted", coarse);

                LocationManager lm = getLocationManager();
                boolean enabled = false;
                if (lm != null) {
                    // Each check has its own try, so an exception on one provider still lets the
                    // next be tried; the chain stops at the first enabled one.
                    try { enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
                    if (!enabled) try { enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
                    if (!enabled) try { enabled = lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER); } catch (Exception ignored) {}
                }
                m.putBoolean("locationEnabled", enabled);
                m.putBoolean("nativeModule",    true);

                WritableArray providers = Arguments.createArray();
                if (lm != null) {
                    try {
                        // getAllProviders also lists disabled providers, which is why each entry
                        // carries its own enabled flag.
                        for (String name : lm.getAllProviders()) {
                            WritableMap pm = Arguments.createMap();
                            pm.putString("name", name);
                            boolean en = false;
                            try { en = lm.isProviderEnabled(name); } catch (Exception ignored) {}
                            pm.putBoolean("enabled", en);
                            Location last = null;
                            try { last = lm.getLastKnownLocation(name); } catch (Exception ignored) {}
                            // No staleness filter here; the ageMs field from toMap shows how old
                            // each fix is.
                            if (last != null) pm.putMap("lastKnown", toMap(last));
                            else              pm.putNull("lastKnown");
                            providers.pushMap(pm);
                        }
                    } catch (Exception ignored) {
                        // 枚举中途出错时停止枚举，保留已收集的部分
                    }
                }
                m.putArray("providers", providers);
                promise.resolve(m);
            } catch (Exception e) {
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void getLastKnown(Promise promise) {
        mainHandler.post(() -> {
            try {
                LocationManager lm = getLocationManager();
                Location best = null;
                if (lm != null) {
                    // Every provider's last fix is compared with better(), whatever order the
                    // providers come in.
                    for (String p : lm.getAllProviders()) {
                        Location l;
                        // A provider that lacks permission is skipped; any other exception reaches
                        // the outer catch and resolves null.
                        try { l = lm.getLastKnownLocation(p); } catch (SecurityException se) { continue; }
                        if (l != null && (best == null || better(l, best))) best = l;
                    }
                }
                // Staleness is checked only on the chosen fix: if it is older than 30 minutes the
                // result is null.
                if (best == null || stale(best)) { promise.resolve(null); return; }
                promise.resolve(toMap(best));
            } catch (Exception e) {
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void anyProviderEnabled(Promise promise) {
        // Runs on the calling thread rather than the main handler; any exception resolves false.
        try {
            LocationManager lm = getLocationManager();
            // A null manager short-circuits to false without querying providers.
            boolean on = lm != null && (
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
            );
            promise.resolve(on);
        } catch (Exception e) { promise.resolve(false); }
    }

    @ReactMethod
    public void openLocationSettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The start comes from the application context, not an Activity, so a new task is
            // required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            // Falls back to the general settings screen; the result is false only when both
            // screens fail to open.
            try {
                Intent fb = new Intent(Settings.ACTION_SETTINGS);
                fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(fb);
                promise.resolve(true);
            } catch (Exception ee) { promise.resolve(false); }
        }
    }

    @ReactMethod
    public void openAppSettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package" scheme with this app's package name opens the app's own details page.
            intent.setData(Uri.fromParts("package", reactContext.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) { promise.resolve(false); }
    }

    // ════════════════════════════════════════════════════
    //                       internals
    // ════════════════════════════════════════════════════

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    /**
     * Null-safe and swallows exceptions, so teardown of the remaining listeners continues.
     */
    private void removeAllUpdates(LocationListener l) {
        if (l != null) {
            try {
                LocationManager lm = getLocationManager();
                if (lm != null) lm.removeUpdates(l);
            } catch (Exception ignored) {}
        }
    }

    /** 安全查询 provider 是否可用，吞异常。 */
    private boolean isProviderEnabledSafely(LocationManager lm, String name) {
        // Any exception, such as one for an unknown provider name, counts as disabled.
        try { return lm.isProviderEnabled(name); }
        catch (Exception e) { return false; }
    }

    private LocationListener makeListener() {
        return new LocationListener() {
            @Override public void onLocationChanged(Location l) {
                if (l == null) return;
                emitFix(l);
            }
            @Override public void onProviderEnabled(String provider)  {}
            @Override public void onProviderDisabled(String provider) {}
        };
    }

    private void emitFix(Location l) {
        try {
            // Without an active JS instance there is nothing to receive the event, so the fix is
            // dropped.
            if (!reactContext.hasActiveCatalystInstance()) return;
            WritableMap m = toMap(l);
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_NAME, m);
        } catch (Exception e) {
            Log.w(TAG, "emit failed: " + e.getMessage());
        }
    }

    private WritableMap toMap(Location l) {
        WritableMap m = Arguments.createMap();
        m.putDouble("latitude",  l.getLatitude());
        m.putDouble("longitude", l.getLongitude());
        float acc = l.getAccuracy();
        // An accuracy of 0 (none reported) becomes 9999 so JS never reads it as a perfect fix.
        m.putDouble("accuracy", acc > 0 ? acc : 9999f);
        // provider：GPS 真实 / 其余统一视为 NETWORK 估算；两档语义化命名给 JS
        String rawProv = l.getProvider();
        boolean isGps  = LocationManager.GPS_PROVIDER.equals(rawProv);
        // Only the GPS provider maps to "gps"; network, passive and any other provider, even a
        // null one, report "network".
        m.putString("provider",     isGps ? "gps" : "network");
        // String.valueOf turns a null provider into the text "null".
        m.putString("providerRaw",  String.valueOf(rawProv));     // for diagnostics
        m.putDouble("time",         l.getTime());
        // Measured when the map is built, so for last-known fixes it is the fix's current age.
        m.putDouble("ageMs",        System.currentTimeMillis() - l.getTime());
        return m;
    }

    /** 精度相差 ≥ 5m 时精度更优者胜；否则较新者胜。 */
    private boolean better(Location a, Location b) {
        // Example: a at 10 m, time 100, and b at 13 m, time 200, differ by 3 m, under 5, so the
        // newer b wins and this returns false; equal times favour a.
        float aa = a.getAccuracy(), ba = b.getAccuracy();
        if (Math.abs(aa - ba) >= 5f) return aa < ba;
        return a.getTime() >= b.getTime();
    }

    private boolean stale(Location l) {
        return System.currentTimeMillis() - l.getTime() > STALE_MS;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Removal is posted, so super runs before the listeners are actually removed.
        mainHandler.post(() -> {
            removeAllUpdates(gpsListener);
            removeAllUpdates(netListener);
            removeAllUpdates(passiveListener);
            gpsListener = netListener = passiveListener = null;
            // Resetting lets a later start() register fresh listeners instead of only bumping the
            // count.
            refCount = 0;
        });
        super.onCatalystInstanceDestroy();
    }
}
