/*
 * STAND-IN for the Android device that hosts the app: Robolectric plays Android, with the
 * stand-in backend and calling cloud of stubs/. It opens the launcher activity named by the
 * manifest's MAIN/LAUNCHER entry and does the host's part that Robolectric leaves out: it starts
 * and binds the services the app asks for and opens the screens the app starts. It prints what
 * each screen shows. With a phone number as argument it also agrees, types the number, ticks the
 * box, allows the permissions and logs in, as a parent would.
 *   mvn -q test-compile exec:exec@start [-Dstart.args=13800138000]
 */
package com.norvera.videocall.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvera.backend.Backend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndroidHost {
    public static void main(String[] args) {
        // A system property, since Robolectric loads the device's classes anew.
        if (args.length > 0) System.setProperty("host.phone", args[0]);
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private final Set<String> created = new HashSet<>();
        private Activity screen;

        @Test
        public void run() throws Exception {
            Backend.start(Backend.readData());
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
            launcher.setClassName(app, info.activityInfo.name);
            prepareServices(app);
            open(launcher);
            host(app);
            String phone = System.getProperty("host.phone");
            if (phone != null) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.findViewById(app.getResources().getIdentifier("tvAgree", "id", app.getPackageName())).performClick();
                    host(app);
                }
                ((EditText) find("etPhone")).setText(phone);
                find("viewCb").performClick();
                // The parent allows what the app asks for.
                shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions);
                find("btnLogin").performClick();
                host(app);
            }
        }

        /** Each service's binder is there before anyone binds, as Android would provide it. */
        private void prepareServices(Application app) throws Exception {
            for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
                Intent intent = new Intent(app, type);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
                services.put(service.name, controller);
                // The binder comes from onBind on an instance not yet created, since create() runs
                // only when the service is first started; Android calls onCreate before onBind.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), controller.get().onBind(intent));
            }
        }

        /** Runs the app until it waits for nothing more, starting what it asks for. */
        private void host(Application app) throws Exception {
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 2000) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent service = shadowOf(app).getNextStartedService();
                Intent activity = shadowOf(app).getNextStartedActivity();
                if (service != null) {
                    ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
                    if (created.add(service.getComponent().getClassName())) {
                        controller.create();
                        System.out.println("[service started: " + service.getComponent().getShortClassName() + "]");
                    }
                    // Every start passes startId 1, while Android gives each start of a service a
                    // new, higher startId.
                    controller.withIntent(service).startCommand(0, 1);
                } else if (activity != null && activity.getComponent() != null) {
                    open(activity);
                } else if (activity != null) {
                    // An intent without a component is only printed, not resolved; Android would
                    // open a matching activity or settings page.
                    System.out.println("[system page: " + activity.getAction() + "]");
                } else {
                    Thread.sleep(50);
                    continue;
                }
                quietSince = System.currentTimeMillis();
            }
            print();
        }

        private void open(Intent intent) throws Exception {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The previous screen is left resumed, unlike Android, which pauses it when a new
            // activity comes to the front.
            screen = Robolectric.buildActivity(type, intent).setup().get();
        }

        private View find(String id) {
            return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
        }

        private void print() {
            System.out.println("=== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closing)" : "") + " ===");
            print(screen.getWindow().getDecorView(), "  ");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                System.out.println("  --- dialog ---");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            }
        }

        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                CharSequence hint = ((TextView) view).getHint();
                if (text.length() > 0) System.out.println(indent + text);
                else if (hint != null) System.out.println(indent + "(" + hint + ")");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
