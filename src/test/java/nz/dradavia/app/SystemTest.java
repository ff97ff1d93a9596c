package nz.dradavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.UserManager;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import java.util.List;

import org.junit.Test;

/** The jobs that Android starts: provisioning, the heartbeat and the update result. */
public class SystemTest extends Phone {

    /** A setup step, with or without admin extras, that passes and hands control back. */
    Activity passedStep(String action, boolean extras) throws Exception {
        // Passing null instead of code("VAN-3") starts the step with no admin extras bundle at
        // all.
        Activity a = setupStep(action, extras ? code("VAN-3") : null);
        // A passed step finishes with RESULT_OK, so that Android's setup can carry on.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return a;
    }

    /**
     * The compliance activity and the provisioning-complete broadcast must leave the same state.
     * That state is the code under enrol, uninstall blocked, no adding of users, and two heartbeat
     * works.
     */
    void assertFirstLockdown() throws Exception {
        assertEquals("VAN-3", prefs().getString("enrol", null));
        assertTrue(dpm.isUninstallBlocked(admin, app.getPackageName()));
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_ADD_USER));
        assertEquals(2, heartbeats().size());
    }

    @Test
    public void provisioningModeKeepsTheCodeAndAsksForAFullyManagedDevice() throws Exception {
        // Without extras the step still answers fully managed but stores nothing. The default of
        // -1 makes a missing mode extra fail the check.
        Activity a = passedStep(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, false);
        assertTrue(a instanceof ProvisioningModeActivity);
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                shadowOf(a).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        assertTrue(prefs().getAll().isEmpty());
        passedStep(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, true);
        assertEquals("VAN-3", prefs().getString("enrol", null));
    }

    @Test
    public void policyComplianceLocksDownAndSchedulesTheHeartbeat() throws Exception {
        owner();
        assertTrue(passedStep(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, true) instanceof PolicyComplianceActivity);
        assertFirstLockdown();
    }

    @Test
    public void provisioningCompleteLocksDownAndSchedulesTheHeartbeat() throws Exception {
        owner();
        provisioningComplete(code("VAN-3"));
        assertFirstLockdown();
    }

    @Test
    public void heartbeatChecksInOnceTheNetworkIsUp() throws Exception {
        // Scheduling before the app is device owner queues nothing.
        DeviceWorker.schedule(app, true);
        assertTrue(heartbeats().isEmpty());
        owner();
        new DeviceManager(app).saveEnrolCode(code("VAN-3"));
        networkUp();
        // The log file lasts the whole run, so only text after this offset is counted.
        int before = standInLog().length();
        DeviceWorker.schedule(app, true);
        List<WorkInfo> work = heartbeats();
        assertEquals(2, work.size());
        // Each work waits for a connected network, which networkUp provides.
        for (WorkInfo w : work) assertEquals(NetworkType.CONNECTED, w.getConstraints().getRequiredNetworkType());
        // Both ran, one after the other: the phone enrolled once.
        until(() -> standInLog().substring(before).split("dradavia_device_checkin").length > 2);
        String log = standInLog().substring(before);
        // split gives one more piece than there are matches when the text does not end in one. Two
        // check-ins give 3 pieces, and the single enrolment gives 2.
        assertEquals(3, log.split("dradavia_device_checkin").length);
        assertEquals(2, log.split("dradavia_device_enrol").length);
        assertTrue(prefs().getString("last", "").startsWith("Checked in"));
    }

    @Test
    public void updateResultAsksTheUserOrChecksInAgain() throws Exception {
        // A pending confirmation starts the installer's intent from the application context.
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallResultReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        owner();
        // With the app as device owner, a failed install schedules the heartbeat works again.
        new InstallResultReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals(2, heartbeats().size());
    }
}
