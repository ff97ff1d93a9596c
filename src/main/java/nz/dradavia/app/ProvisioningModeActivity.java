package nz.dradavia.app;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/** Provisioning-mode activity. Saves the enrolment code from the admin extras
 * and asks for a fully managed device. */
public class ProvisioningModeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersistableBundle extras = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // The code is saved here before any device mode is chosen, and it is saved again at policy
        // compliance.
        new DeviceManager(this).saveEnrolCode(extras);
        Intent result = new Intent();
        // This asks for a fully managed device, not a work profile.
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        setResult(RESULT_OK, result);
        finish();
    }
}
