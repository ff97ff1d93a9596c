package nz.dradavia.app;

import android.Manifest;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Everything to do with being managed, in one place:
//   - what we can ASK the phone about ourselves (am I the manager?)
//   - what we can DO about ourselves (hide apps, apply policy, lock, wipe)
//   - the conversation with DRADAVIA: telling it what we see and
//     asking what to do now.
//
// Status reads are local and never hit the network.
public class DeviceManager {

    static final String TAG = "DRADAVIA-device";
    static final String PREFS = "dradavia_device";

    private final Context ctx;
    private final DevicePolicyManager dpm;
    private final ComponentName admin;
    private final SharedPreferences prefs;

    public DeviceManager(Context c) {
        ctx = c.getApplicationContext();
        dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(ctx, DradaviaAdminReceiver.class);
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- What we can ask about ourselves (free, local) ----

    // True when DRADAVIA is this phone's device owner.
    public boolean isOwner() {
        return dpm != null && dpm.isDeviceOwnerApp(ctx.getPackageName());
    }

    // True when we are also keeping this phone locked to us.
    public boolean kiosk() {
        return isOwner() && prefs.getBoolean("kiosk", false);
    }

    public String deviceName() {
        return prefs.getString("name", "");
    }

    public String lastResult() {
        return prefs.getString("last", "");
    }

    public boolean enrolled() {
        return prefs.getString("key", null) != null;
    }

    // Keeps the set-up code from the provisioning extras so the first
    // check-in can enrol the phone automatically.
    public void saveEnrolCode(PersistableBundle extras) {
        if (extras == null) return;
        String code = extras.getString("dradavia_enrol");
        if (code != null && !code.isEmpty()) {
            prefs.edit().putString("enrol", code).apply();
        }
    }

    // One-time lockdown, run right after the phone enrols.
    public void firstSetup() {
        if (!isOwner()) return;
        // Even a broken future app can't rip DRADAVIA off.
        try {
            dpm.setUninstallBlocked(admin, ctx.getPackageName(), true);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // We need location and camera ourselves, so grant them up front
        // and there's never a permission popup we can't dismiss.
        for (String perm : new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS
        }) {
            try {
                dpm.setPermissionGrantState(admin, ctx.getPackageName(), perm,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        // Nobody quietly adds another user to a shared phone.
        restrict(UserManager.DISALLOW_ADD_USER, true);
    }

    // ---- Talking to DRADAVIA: a plain POST, core Java, no library. ----

    // Calls one RPC function and returns its JSON reply (empty for no body).
    // Error replies throw, carrying the server's message when it sends one.
    private JSONObject rpc(String fn, JSONObject body) throws Exception {
        String base = ctx.getString(R.string.dradavia_url);
        String key = ctx.getString(R.string.dradavia_key);
        HttpURLConnection c = (HttpURLConnection)
                new URL(base + "/rest/v1/rpc/" + fn).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestProperty("apikey", key);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        String resp = read(code < 400 ? c.getInputStream() : c.getErrorStream());
        if (code >= 400) {
            String msg = resp;
            try { msg = new JSONObject(resp).optString("message", resp); } catch (Exception ignored) {}
            throw new Exception(msg);
        }
        if (resp == null || resp.isEmpty() || resp.equals("null")) return new JSONObject();
        return new JSONObject(resp);
    }

    private static String read(InputStream s) throws Exception {
        if (s == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = s.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    private String appVersion() {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    private int battery() {
        try {
            Intent i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            return (level < 0 || scale <= 0) ? -1 : Math.round(100f * level / scale);
        } catch (Exception e) {
            return -1;
        }
    }

    // The whole conversation in one call: report in, get told what to do.
    // Returns a short human result for the UI. Safe to call any time;
    // returns a friendly message if this phone isn't managed.
    // One at a time for the whole app: the worker, the plugin and the install
    // result each make their own DeviceManager.
    public String checkIn() {
        synchronized (DeviceManager.class) {
            return checkInOnce();
        }
    }

    private String checkInOnce() {
        if (!isOwner()) return "DRADAVIA isn't this phone's manager";
        try {
            String key = prefs.getString("key", null);
            if (key == null) {
                // First contact: hand in the set-up code, get our own key in exchange.
                String enrol = prefs.getString("enrol", null);
                if (enrol == null) return "No set-up code. Set the phone up with the DRADAVIA QR code.";
                JSONObject e = new JSONObject();
                e.put("p_code", enrol);
                e.put("p_android_id", Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                e.put("p_model", Build.MANUFACTURER + " " + Build.MODEL);
                e.put("p_android", Build.VERSION.RELEASE);
                e.put("p_app", appVersion());
                key = rpc("dradavia_device_enrol", e).getString("device_key");
                prefs.edit().putString("key", key).remove("enrol").apply();
                firstSetup();
            }

            String problem = prefs.getString("problem", null);
            JSONObject ci = new JSONObject();
            ci.put("p_key", key);
            ci.put("p_managed", true);
            ci.put("p_model", Build.MANUFACTURER + " " + Build.MODEL);
            ci.put("p_android", Build.VERSION.RELEASE);
            ci.put("p_app", appVersion());
            ci.put("p_battery", battery());
            ci.put("p_apps", appList());
            ci.put("p_problem", problem == null ? JSONObject.NULL : problem);

            JSONObject r = rpc("dradavia_device_checkin", ci);
            if (r.optBoolean("unknown")) {
                prefs.edit().remove("key").apply();
                return "This phone isn't in DRADAVIA any more.";
            }
            prefs.edit().putString("name", r.optString("name", "")).apply();

            // Apply the desired state before running any commands.
            JSONObject policy = r.optJSONObject("policy");
            problem = (policy != null) ? apply(policy) : null;
            prefs.edit().putString("problem", problem).apply();
            done(key, null, null, problem == null && policy != null);

            JSONArray cmds = r.optJSONArray("commands");
            if (cmds != null) for (int i = 0; i < cmds.length(); i++) {
                JSONObject cmd = cmds.getJSONObject(i);
                run(key, cmd.getLong("id"), cmd.getString("command"));
            }
            String msg = "Checked in" + (problem != null ? " (" + problem + ")" : "");
            prefs.edit().putString("last", msg).apply();
            return msg;
        } catch (Exception e) {
            Log.w(TAG, e);
            String m = "Couldn't check in: " + e.getMessage();
            prefs.edit().putString("last", m).apply();
            return m;
        }
    }

    private void done(String key, Long cmd, String result, boolean policyApplied) {
        try {
            JSONObject d = new JSONObject();
            d.put("p_key", key);
            d.put("p_command", cmd == null ? JSONObject.NULL : cmd);
            d.put("p_result", result == null ? JSONObject.NULL : result);
            d.put("p_policy_applied", policyApplied);
            rpc("dradavia_device_done", d);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    // One-off commands sent by the server, each reported back when done.
    private void run(String key, long id, String command) {
        try {
            switch (command) {
                case "lock": dpm.lockNow(); done(key, id, "ok", false); break;
                case "sync": done(key, id, "ok", false); break; // already just did a check-in
                case "update":
                    done(key, id, installUpdate(), false);
                    break;
                case "release":
                    // Undo every restriction, then free the phone.
                    releaseAll();
                    done(key, id, "ok released", false);
                    prefs.edit().clear().apply();
                    dpm.clearDeviceOwnerApp(ctx.getPackageName());
                    break;
                case "wipe":
                    done(key, id, "ok wiping", false);
                    prefs.edit().clear().apply();
                    dpm.wipeData(0);
                    break;
                default:
                    done(key, id, "unknown command", false);
            }
        } catch (Exception e) {
            done(key, id, "failed: " + e.getMessage(), false);
        }
    }

    // ---- Applying desired state: plain booleans in, locked-down phone out ----

    private void restrict(String r, boolean on) {
        try {
            if (on) dpm.addUserRestriction(admin, r);
            else dpm.clearUserRestriction(admin, r);
        } catch (Exception e) {
            // Some restrictions don't exist on every Android version; skip them.
            Log.w(TAG, r + ": " + e);
        }
    }

    // Apps that show up in the launcher right now.
    private Set<String> launchable() {
        Set<String> out = new HashSet<>();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo r : ctx.getPackageManager().queryIntentActivities(i, 0))
            out.add(r.activityInfo.packageName);
        return out;
    }

    private Set<String> hiddenByUs() {
        return new HashSet<>(prefs.getStringSet("hidden", new HashSet<>()));
    }

    // The apps the phone keeps regardless of policy: DRADAVIA itself, core
    // system pieces, the home launchers, and whatever the policy allows.
    private Set<String> mustKeep(JSONObject p) {
        Set<String> keep = new HashSet<>();
        keep.add(ctx.getPackageName());
        keep.add("com.android.systemui");
        keep.add("com.google.android.gms"); // location, push
        keep.add("com.android.phone");
        PackageManager pm = ctx.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo r : pm.queryIntentActivities(home, 0))
            keep.add(r.activityInfo.packageName);
        JSONArray allowed = p.optJSONArray("allowed_apps");
        if (allowed != null) for (int i = 0; i < allowed.length(); i++)
            keep.add(allowed.optString(i));
        if (p.optBoolean("allow_phone", true)) {
            // The default phone app, plus anything that can dial.
            try {
                String dialer = ((TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE))
                        .getDefaultDialerPackage();
                if (dialer != null) keep.add(dialer);
            } catch (Exception ignored) {}
            for (ResolveInfo r : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_DIAL), 0))
                keep.add(r.activityInfo.packageName);
        }
        if (p.optBoolean("allow_camera", true)) {
            for (String cam : new String[]{MediaStore.ACTION_IMAGE_CAPTURE,
                    MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA}) {
                for (ResolveInfo r : pm.queryIntentActivities(new Intent(cam), 0))
                    keep.add(r.activityInfo.packageName);
            }
        }
        if (p.optBoolean("allow_settings", true))
            keep.add("com.android.settings");
        return keep;
    }

    // Apply a policy object. Idempotent and cheap: called on every check-in.
    // Returns a short problem description, or null if fully in sync.
    public String apply(JSONObject p) {
        if (!isOwner()) return "not the phone's manager";
        StringBuilder problems = new StringBuilder();

        Set<String> keep = mustKeep(p);
        Set<String> hidden = hiddenByUs();
        Set<String> now = launchable();

        // Show back anything kept that we had hidden (allow-list changed).
        for (String pkg : new HashSet<>(hidden)) {
            if (keep.contains(pkg)) {
                try {
                    dpm.setApplicationHidden(admin, pkg, false);
                    hidden.remove(pkg);
                } catch (Exception e) {
                    problems.append("show ").append(pkg).append("; ");
                }
            }
        }
        // Hide everything not kept, that is currently launchable and not
        // already hidden. We only track hidden apps WE hid.
        for (String pkg : now) {
            if (keep.contains(pkg) || hidden.contains(pkg)) continue;
            try {
                if (dpm.setApplicationHidden(admin, pkg, true)) hidden.add(pkg);
            } catch (Exception e) {
                // Can't hide this one; report it.
                problems.append("hide ").append(pkg).append("; ");
            }
        }
        prefs.edit().putStringSet("hidden", hidden).apply();

        boolean blockInstall = p.optBoolean("block_install", true);
        restrict(UserManager.DISALLOW_INSTALL_APPS, blockInstall);
        restrict(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, blockInstall);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            restrict(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY, blockInstall);

        restrict(UserManager.DISALLOW_UNINSTALL_APPS, p.optBoolean("block_uninstall", true));
        restrict(UserManager.DISALLOW_DEBUGGING_FEATURES, p.optBoolean("block_usb_debug", true));
        restrict(UserManager.DISALLOW_FACTORY_RESET, p.optBoolean("block_factory_reset", false));
        restrict(UserManager.DISALLOW_ADD_USER, true);

        boolean locOn = p.optBoolean("keep_location_on", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            restrict(UserManager.DISALLOW_CONFIG_LOCATION, locOn);
        if (locOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try { dpm.setLocationEnabled(admin, true); } catch (Exception e) { problems.append("location; "); }
        }

        try { dpm.setUninstallBlocked(admin, ctx.getPackageName(), true); } catch (Exception e) {}

        // Kiosk: lock-task is always allowed for us, and for the kept apps
        // when kiosk is on. If it can't be set, say so rather than fail.
        boolean kiosk = p.optBoolean("kiosk", false);
        try {
            Set<String> pkgs = new HashSet<>();
            pkgs.add(ctx.getPackageName());
            if (kiosk) pkgs.addAll(keep);
            dpm.setLockTaskPackages(admin, pkgs.toArray(new String[0]));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Keep status info, notifications (Android allows them only
                // with the home button), the power menu and the lock screen
                // available on the pinned screen.
                dpm.setLockTaskFeatures(admin,
                        DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                        | DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                        | DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
                        | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                        | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD);
            }
        } catch (Exception e) {
            problems.append("kiosk; ");
        }
        prefs.edit().putBoolean("kiosk", kiosk).apply();

        return problems.length() == 0 ? null : problems.toString().trim();
    }

    // Full unwind for the release command: reveal apps, clear every
    // restriction, so the phone comes back free.
    private void releaseAll() {
        for (String pkg : hiddenByUs()) {
            try { dpm.setApplicationHidden(admin, pkg, false); } catch (Exception ignored) {}
        }
        for (String r : new String[]{
                UserManager.DISALLOW_INSTALL_APPS,
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                UserManager.DISALLOW_UNINSTALL_APPS,
                UserManager.DISALLOW_DEBUGGING_FEATURES,
                UserManager.DISALLOW_FACTORY_RESET,
                UserManager.DISALLOW_ADD_USER}) restrict(r, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            restrict(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            restrict(UserManager.DISALLOW_CONFIG_LOCATION, false);
        try { dpm.setLockTaskPackages(admin, new String[0]); } catch (Exception ignored) {}
        try { dpm.setUninstallBlocked(admin, ctx.getPackageName(), false); } catch (Exception ignored) {}
    }

    // Everything launchable plus everything we've hidden, with state.
    private JSONArray appList() {
        JSONArray out = new JSONArray();
        PackageManager pm = ctx.getPackageManager();
        Set<String> hidden = hiddenByUs();
        Set<String> all = launchable();
        all.addAll(hidden);
        for (String pkg : all) {
            String label = pkg;
            try {
                label = pm.getApplicationLabel(
                        pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)).toString();
            } catch (Exception ignored) {}
            try {
                JSONObject a = new JSONObject();
                a.put("p", pkg);
                a.put("l", label);
                a.put("on", !hidden.contains(pkg));
                out.put(a);
            } catch (Exception ignored) {}
        }
        return out;
    }

    // Self-update: download the latest DRADAVIA APK from the DRADAVIA site and
    // hand it to the package installer as an update of this app.
    public String installUpdate() {
        if (!isOwner()) return "not the phone's manager";
        try {
            String base = ctx.getString(R.string.dradavia_site);
            HttpURLConnection c = (HttpURLConnection)
                    new URL(base + "/dradavia.apk?t=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(120000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return "download failed (" + c.getResponseCode() + ")";

            // Installing needs these restrictions lifted; the next policy
            // apply sets them again.
            restrict(UserManager.DISALLOW_INSTALL_APPS, false);
            restrict(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, false);

            PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(ctx.getPackageName());
            int sid = pi.createSession(params);
            try (PackageInstaller.Session s = pi.openSession(sid)) {
                try (InputStream in = c.getInputStream();
                     OutputStream out = s.openWrite("dradavia.apk", 0, -1)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    s.fsync(out);
                }
                Intent cb = new Intent(ctx, InstallResultReceiver.class);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                PendingIntent pending = PendingIntent.getBroadcast(ctx, sid, cb, flags);
                s.commit(pending.getIntentSender()); // result arrives at InstallResultReceiver
            }
            prefs.edit().putBoolean("reblock_after_update", true).apply();
            return "ok installing";
        } catch (Exception e) {
            Log.w(TAG, e);
            return "failed: " + e.getMessage();
        }
    }
}
