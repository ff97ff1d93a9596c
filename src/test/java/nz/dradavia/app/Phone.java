package nz.dradavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hosts' part, for the tests and the start: Robolectric plays the phone, the server
 * stand-in runs on this machine, and plugin calls go through the Capacitor bridge the way the
 * web app's JavaScript sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Workers.class, Phone.Owner.class})
public abstract class Phone {
    static final String CONFIG = "target/server.json";

    Application app;
    DevicePolicyManager dpm;
    ComponentName admin;
    ActivityController<MainActivity> main;
    int calls;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(app, DradaviaAdminReceiver.class);
        // What a new process does: no WorkManager yet, then the content providers start it.
        for (String f : new String[]{"sDefaultInstance", "sDelegatedInstance"})
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, f, null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "nz.dradavia.app.androidx-startup");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (System.getProperty("stand-in") == null) standIn();
    }

    /** Starts the server stand-in with a copy of its example file, once for the whole run. */
    static void standIn() throws Exception {
        Files.copy(Paths.get("stubs/server/example.json"), Paths.get(CONFIG),
                StandardCopyOption.REPLACE_EXISTING);
        Process p = new ProcessBuilder("python3", "stubs/server/server.py", CONFIG)
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", 8765)) {
                break;
            } catch (Exception e) {
                if (i == 100 || !p.isAlive()) throw new IllegalStateException("stand-in did not start", e);
                Thread.sleep(100);
            }
        }
        System.setProperty("stand-in", "up");
    }

    /** Changes the stand-in's file: its policy and its commands. */
    static void serve(String policy, String commands) throws Exception {
        JSONObject c = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/example.json"))));
        c.put("policy", new JSONObject(policy)).put("commands", new JSONArray(commands));
        Files.write(Paths.get(CONFIG), c.toString().getBytes());
    }

    static String standInLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/server.log")));
    }

    /** Admin extras as Android's setup hands them on. */
    static PersistableBundle code(String code) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("dradavia_enrol", code);
        return extras;
    }

    static String image(String file) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(file)));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(DeviceManager.PREFS, 0);
    }

    /** Android's setup resolves the action to its activity and starts it, with the admin extras if any. */
    Activity setupStep(String action, PersistableBundle extras) throws Exception {
        Intent i = new Intent(action);
        if (extras != null) i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        Class<?> step = Class.forName(i.resolveActivity(app.getPackageManager()).getClassName());
        return Robolectric.buildActivity(step.asSubclass(Activity.class), i).setup().get();
    }

    /** Android's setup tells the admin receiver that provisioning is complete. */
    void provisioningComplete(PersistableBundle extras) {
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<WorkInfo> heartbeats() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(DeviceWorker.class.getName()).get();
    }

    /** Lets the main looper and the background threads run until done, for a minute at most. */
    static boolean until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    void owner() {
        shadowOf(dpm).setDeviceOwner(admin);
    }

    void networkUp() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** One plugin call as the web app sends it; returns the answer the bridge hands back to JavaScript. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        ShadowWebView web = shadowOf(main.get().getBridge().getWebView());
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        String answer = "\"callbackId\":\"" + id + "\"";
        if (!until(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains(answer)))
            throw new AssertionError("no answer to " + plugin + "." + method);
        String js = web.getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Robolectric has no WebView provider, so no service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Android frees the phone when its owner lets go; Robolectric's shadow lacks that one call. */
    @Implements(DevicePolicyManager.class)
    public static class Owner extends ShadowDevicePolicyManager {
        @Implementation
        protected void clearDeviceOwnerApp(String packageName) {
            setDeviceOwner(null);
        }
    }
}
