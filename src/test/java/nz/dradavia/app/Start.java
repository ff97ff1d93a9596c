package nz.dradavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.PersistableBundle;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start, not a test (the README's test command does not run it): the hosts' part, with
 * Robolectric as the phone. Android's setup makes the app device owner and hands the set-up code
 * (-Dcode) to each step, the launcher starts MainActivity, the web app's plugin calls come from a
 * file (-Dcalls, one `Plugin.method {options}` a line, "image": "@file" sends that file), and the
 * network is up, so the heartbeat runs.
 */
public class Start extends Phone {

    @Test
    public void start() throws Exception {
        PersistableBundle extras = code(System.getProperty("code", "VAN-3"));
        owner();
        for (String action : new String[]{DevicePolicyManager.ACTION_GET_PROVISIONING_MODE,
                DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE}) {
            Activity a = setupStep(action, extras);
            Intent result = shadowOf(a).getResultIntent();
            System.out.println("setup: " + a.getClass().getName() + " result " + shadowOf(a).getResultCode()
                    + (result == null ? "" : " " + result.getExtras()));
        }
        provisioningComplete(extras);
        System.out.println("setup: provisioning complete sent to " + admin.getClassName());

        networkUp();
        launch();
        System.out.println("launcher: MainActivity started");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] call = line.trim().split("[. ]", 3);
            JSONObject options = new JSONObject(call.length > 2 ? call[2] : "{}");
            if (options.optString("image").startsWith("@")) options.put("image", image(options.getString("image").substring(1)));
            JSONObject r = call(call[0], call[1], options.toString());
            System.out.println("> " + line + "\n< " + (r.getBoolean("success") ? r.get("data") : r.get("error")));
        }

        until(() -> heartbeats().stream().anyMatch(w -> w.getState().isFinished()));
        System.out.println("heartbeat: " + heartbeats().stream().filter(w -> w.getState().isFinished())
                .map(w -> w.getState() + ", " + new DeviceManager(app).lastResult()).findFirst().orElse("did not run"));
    }
}
