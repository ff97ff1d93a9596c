package nz.dradavia.app;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

/** Device-admin receiver. */
public class DradaviaAdminReceiver extends DeviceAdminReceiver {

    /** Runs after provisioning completes. Saves the enrolment code from the
     * admin-extras bundle, runs the first device setup and schedules the
     * device worker. */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        // This is null when provisioning carried no admin extras, and saveEnrolCode gets it as is.
        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        DeviceManager dm = new DeviceManager(context);
        dm.saveEnrolCode(extras);
        // Policy compliance runs the same steps, so both paths may run on one device.
        dm.firstSetup();
        DeviceWorker.schedule(context, true);
    }
}
