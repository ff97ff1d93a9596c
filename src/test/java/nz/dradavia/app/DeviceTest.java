package nz.dradavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.UserManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceTest extends Phone {

    /**
     * Sends the call with no options and returns its data object. A failed call has no data, so
     * getJSONObject throws and the test fails here.
     */
    JSONObject device(String method) throws Exception {
        return call("DradaviaDevice", method, "{}").getJSONObject("data");
    }

    @Test
    public void statusTellsHowThePhoneStands() throws Exception {
        // The bridge exists only after launch. Asked with no owner and empty preferences, status
        // reports every flag off and both texts empty.
        launch();
        assertEquals("{\"managed\":false,\"enrolled\":false,\"kiosk\":false,\"name\":\"\",\"last\":\"\"}",
                device("status").toString());
        owner();
        // The test shows that a stored key is what counts as enrolled, and that name, kiosk and
        // last are reported as stored.
        prefs().edit().putString("key", "k").putString("name", "Van 3")
                .putBoolean("kiosk", true).putString("last", "Checked in").commit();
        assertEquals("{\"managed\":true,\"enrolled\":true,\"kiosk\":true,\"name\":\"Van 3\",\"last\":\"Checked in\"}",
                device("status").toString());
    }

    @Test
    public void checkNowEnrolsAppliesThePolicyAndRunsTheCommands() throws Exception {
        // Installs a game that has a launcher activity, so the policy has an app outside the
        // allowed list to hide.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), game);
        UserManager users = app.getSystemService(UserManager.class);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        owner();
        // The set-up code is stored before launch, so that checkNow can enrol the phone before it
        // checks in.
        new DeviceManager(app).saveEnrolCode(code("VAN-3"));
        launch();

        serve("{\"kiosk\": true}", "[]");
        JSONObject r = device("checkNow");
        assertEquals("Checked in", r.getString("result"));
        assertTrue(r.getBoolean("enrolled") && r.getBoolean("kiosk"));
        assertEquals("Van 3", r.getString("name"));
        assertTrue(dpm.isUninstallBlocked(admin, app.getPackageName()));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());

        // The next policy leaves out kiosk and allows the game and installs. The assertions show
        // that each check-in applies the whole new policy, so anything it leaves out is switched
        // off again.
        serve("{\"allowed_apps\": [\"com.example.game\"], \"block_install\": false}", "[]");
        assertEquals("Checked in", device("checkNow").getString("result"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.game"));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());

        // An unknown command is answered in the log without stopping the rest. release, which runs
        // last, gives up ownership, and the Owner shadow turns that into managed false. It also
        // undoes the restrictions and lock task mode.
        serve("{\"kiosk\": true}", "[{\"id\": 1, \"command\": \"lock\"}, {\"id\": 2, \"command\": \"sync\"},"
                + " {\"id\": 3, \"command\": \"dance\"}, {\"id\": 4, \"command\": \"release\"}]");
        r = device("checkNow");
        assertFalse(r.getBoolean("managed") || r.getBoolean("enrolled"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.game"));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        String log = standInLog();
        assertTrue(log.contains("\"p_command\": 1, \"p_result\": \"ok\""));
        assertTrue(log.contains("\"p_command\": 2, \"p_result\": \"ok\""));
        assertTrue(log.contains("\"p_command\": 3, \"p_result\": \"unknown command\""));
        assertTrue(log.contains("\"p_command\": 4, \"p_result\": \"ok released\""));
    }

    @Test
    public void checkInSaysWhyItCouldNot() throws Exception {
        // The expected answers show the order of checks: device owner first, then a stored code,
        // then the server's answer, which lastResult keeps.
        DeviceManager d = new DeviceManager(app);
        assertEquals("DRADAVIA isn't this phone's manager", d.checkIn());
        owner();
        assertEquals("No set-up code. Set the phone up with the DRADAVIA QR code.", d.checkIn());
        d.saveEnrolCode(code("NOT-A-CODE"));
        assertEquals("Couldn't check in: Unknown set-up code", d.checkIn());
        assertEquals("Couldn't check in: Unknown set-up code", d.lastResult());
        prefs().edit().putString("key", "forgotten").commit();
        assertEquals("This phone isn't in DRADAVIA any more.", d.checkIn());
        assertFalse(d.enrolled());
    }

    @Test
    public void installUpdateWritesTheDownloadIntoAnInstallSession() throws Exception {
        Path apk = Paths.get("target/dradavia.apk");
        launch();
        assertEquals("not the phone's manager", device("installUpdate").getString("result"));
        owner();
        Files.deleteIfExists(apk);
        assertEquals("download failed (404)", device("installUpdate").getString("result"));
        Files.write(apk, new byte[]{'P', 'K', 3, 4});
        assertEquals("ok installing", device("installUpdate").getString("result"));
        Files.delete(apk);
        // The session was committed with InstallResultReceiver as its callback: it checks in again.
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Marking the only session as successful and running the main looper delivers the install
        // result. The extra heartbeat work is the sign of the new check-in.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heartbeats().size() > 1);
    }
}
