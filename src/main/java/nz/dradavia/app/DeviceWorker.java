package nz.dradavia.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

// The background heartbeat for a managed phone: a check-in with DRADAVIA
// whenever the network is up, every 15 minutes.
public class DeviceWorker extends Worker {

    public DeviceWorker(Context c, WorkerParameters p) {
        super(c, p);
    }

    @Override
    public Result doWork() {
        new DeviceManager(getApplicationContext()).checkIn();
        return Result.success();
    }

    // Schedule the periodic heartbeat (kept if already scheduled) and, when
    // "expedite" is true, also one check-in as soon as the network allows.
    public static void schedule(Context c, boolean expedite) {
        if (!new DeviceManager(c).isOwner()) return; // free
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager wm = WorkManager.getInstance(c.getApplicationContext());
        wm.enqueueUniquePeriodicWork("dradavia-device",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(DeviceWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(net).build());
        // One immediate check-in, without waiting for the first 15-minute window.
        if (expedite) {
            wm.enqueue(new OneTimeWorkRequest.Builder(DeviceWorker.class)
                    .setConstraints(net).build());
        }
    }
}
