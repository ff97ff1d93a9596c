/*
 * Launching MainActivity as device owner registers both plugins and queues the heartbeat work. The
 * activity then follows the stored kiosk flag each time it resumes.
 */
package nz.dradavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.ActivityManager;

import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends Phone {

    @Test
    public void launchRegistersPluginsSchedulesHeartbeatAndFollowsKiosk() throws Exception {
        owner();
        MainActivity activity = launch();
        assertNotNull(activity.getBridge().getPlugin("DradaviaDevice"));
        assertNotNull(activity.getBridge().getPlugin("VinReader"));
        // The unique name holds one work, while two works carry the DeviceWorker tag.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("dradavia-device").get().size());
        assertEquals(2, heartbeats().size());

        ActivityManager am = app.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        new DeviceManager(app).apply(new JSONObject("{\"kiosk\": true}"));
        // The kiosk flag set through apply shows up in lock task mode once the activity goes
        // through pause and resume.
        main.pause().resume();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        new DeviceManager(app).apply(new JSONObject("{\"kiosk\": false}"));
        main.pause().resume();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
    }
}
