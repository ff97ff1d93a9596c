/*
 * Connects the web app to DeviceManager, making a fresh manager from the plugin context for each
 * call. status answers at once from local state. checkNow and installUpdate do network work, so
 * they run on a new thread, and checkNow hops back to the UI thread before resolving.
 */
package nz.dradavia.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Exposes status, checkNow and installUpdate to the web app.
@CapacitorPlugin(name = "DradaviaDevice")
public class DevicePlugin extends Plugin {

    /**
     * Reads only local preferences and owner status. checkNow calls it after checkIn, so the name,
     * kiosk flag and last result are the ones just saved.
     */
    private JSObject state(DeviceManager d) {
        JSObject r = new JSObject();
        r.put("managed", d.isOwner());
        r.put("enrolled", d.enrolled());
        r.put("kiosk", d.kiosk());
        r.put("name", d.deviceName());
        r.put("last", d.lastResult());
        return r;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state(new DeviceManager(getContext())));
    }

    @PluginMethod
    public void checkNow(PluginCall call) {
        // Network call off the bridge thread.
        new Thread(() -> {
            DeviceManager d = new DeviceManager(getContext());
            String result = d.checkIn();
            JSObject r = state(d);
            r.put("result", result);
            // Apply any kiosk change on the UI thread.
            getActivity().runOnUiThread(() -> {
                ((MainActivity) getActivity()).applyKiosk();
                // Resolves only after applyKiosk runs, so the reply follows the kiosk change.
                call.resolve(r);
            });
        }).start();
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        new Thread(() -> {
            String result = new DeviceManager(getContext()).installUpdate();
            JSObject r = new JSObject();
            r.put("result", result);
            // "ok installing" means the session was committed. The install outcome reaches
            // InstallResultReceiver later, not this reply.
            call.resolve(r);
        }).start();
    }
}
