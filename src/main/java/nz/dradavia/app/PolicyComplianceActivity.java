package nz.dradavia.app;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.os.PersistableBundle;

/** Run after provisioning at the policy-compliance step: save the enrolment
 * code, run the first device setup and schedule the device worker. */
public class PolicyComplianceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when no admin extras were sent, and it is passed on unchecked.
        PersistableBundle extras = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        DeviceManager dm = new DeviceManager(this);
        dm.saveEnrolCode(extras);
        dm.firstSetup();
        DeviceWorker.schedule(this, true);
        // RESULT_OK reports that the compliance step passed, and finish hands control back to
        // setup.
        setResult(RESULT_OK);
        finish();
    }
}
