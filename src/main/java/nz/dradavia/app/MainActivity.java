package nz.dradavia.app;

import android.app.ActivityManager;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Registers VinReaderPlugin and DevicePlugin, schedules the device worker and
// applies / releases the Lock-Task kiosk each time the screen is shown.
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the Capacitor bridge is built there
        // and only sees plugins registered by then.
        registerPlugin(VinReaderPlugin.class);
        registerPlugin(DevicePlugin.class);
        super.onCreate(savedInstanceState);
        DeviceWorker.schedule(this, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the screen, so the kiosk follows changes to the managed
        // state.
        applyKiosk();
    }

    /** Turn Lock-Task kiosk on/off to match the managed state; failures are ignored. */
    public void applyKiosk() {
        try {
            DeviceManager dm = new DeviceManager(this);
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Both pinned and locked states count as locked, so startLockTask is not called twice.
            boolean locked = am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
            if (dm.kiosk() && !locked) startLockTask();
            else if (!dm.kiosk() && locked) stopLockTask();
        } catch (Exception ignored) {}
    }
}
