/*
 * Runs the app under Robolectric, its Android host, the way a driver and Android run it: starts the
 * dispatch stand-in on the port the city resource names, launches QuanoTecActivity from the
 * launcher, answers the permission screens as a driver does, picks the city and logs in. It also
 * does what Android's service manager does with the services the app starts and stops, and lists
 * the running ones for ActivityManager.getRunningServices. Used by StartDriverApp and the tests.
 */
package com.quanotec.driver.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.quanotec.driver.QuanoTecActivity;
import com.quanotec.driver.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

public class DriverApp {

    public final DispatchServer server;
    public ActivityController<QuanoTecActivity> controller;
    public QuanoTecActivity activity;
    /** The running services, by class, as Android's service manager keeps them. */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Every intent the app started a service with, in order. */
    public final List<Intent> startedServices = new ArrayList<>();

    /** Starts the dispatch stand-in with stubs/dispatch-data.txt. */
    public DriverApp() throws IOException {
        server = DispatchServer.start(port());
    }

    /** Starts the dispatch stand-in with the given data. */
    public DriverApp(String data) throws IOException {
        server = DispatchServer.start(port(), data);
    }

    /** The port of the dispatch server the city resource names. */
    public static int port() {
        Context context = RuntimeEnvironment.getApplication();
        return Uri.parse(context.getResources().getStringArray(R.array.city_urls)[0]).getPort();
    }

    /** Starts the app from the launcher; a driver allows what the permission screens ask. */
    public QuanoTecActivity launch() {
        controller = Robolectric.buildActivity(QuanoTecActivity.class).setup();
        activity = controller.get();
        settle();
        ShadowActivity shadowActivity = shadowOf(activity);
        if (!Settings.canDrawOverlays(activity)) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            ShadowActivity.IntentForResult overlaySettings = shadowActivity.getNextStartedActivityForResult();
            ShadowSettings.setCanDrawOverlays(true);
            shadowActivity.receiveResult(overlaySettings.intent, Activity.RESULT_OK, null);
        }
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        settle();
        return activity;
    }

    /** Picks the city in the city choice. */
    public void pickCity(String city) {
        ShadowAlertDialog cities = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < cities.getItems().length; i++) {
            if (cities.getItems()[i].toString().equals(city)) {
                cities.clickOnItem(i);
            }
        }
        settle();
    }

    /** Types the login and password into the login dialog and presses its login button. */
    public void logIn(String login, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUsername)).setText(login);
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        settle();
    }

    /** The driver switches to another app: QuanoTecActivity goes to the background. */
    public void toBackground() {
        controller.pause().stop();
        settle();
    }

    /**
     * Delivers an intent that starts QuanoTecActivity as Android does for the singleTask activity
     * in the background: to onNewIntent, then the activity comes to the front.
     */
    public void toFront(Intent intent) {
        controller.newIntent(intent).restart().resume();
        settle();
    }

    /**
     * Runs what the app has queued on its main thread and waits for its background work (server
     * requests, page loads, started services) until nothing has changed for a while.
     */
    public void settle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        int requests = -1;
        for (long end = System.currentTimeMillis() + 10000; quiet < 6 && System.currentTimeMillis() < end; ) {
            boolean servicesChanged = runServices();
            // As on a device, a service the app starts is created before its later messages run.
            while (!mainLooper.isIdle()) {
                mainLooper.runOneTask();
                servicesChanged |= runServices();
            }
            int now = server.requests.size();
            quiet = mainLooper.isIdle() && !servicesChanged && now == requests ? quiet + 1 : 0;
            requests = now;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Creates and starts the services the app started, destroys the ones it stopped. */
    public boolean runServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = false;
        Intent intent;
        while ((intent = application.getNextStoppedService()) != null) {
            // A stopped service is destroyed here at once, even while something is bound to it,
            // unlike Android, which keeps a bound service until its last client unbinds.
            changed |= destroy(serviceClass(intent));
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> running : new ArrayList<>(services.entrySet())) {
            if (shadowOf(running.getValue().get()).isStoppedBySelf()) {
                changed |= destroy(running.getKey());
            }
        }
        while ((intent = application.getNextStartedService()) != null) {
            startedServices.add(intent);
            Class<? extends Service> serviceClass = serviceClass(intent);
            ServiceController<? extends Service> service = services.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create();
                services.put(serviceClass, service);
            }
            // Every start goes in with flags 0 and start ID 1, and what onStartCommand returns is
            // dropped, unlike Android, which gives each start of a service a new, rising start ID.
            service.withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> serviceClass : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // Only the component is filled in; the process, start time and other fields stay at
            // their defaults, unlike the list Android returns.
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
            infos.add(info);
        }
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(infos);
        return changed;
    }

    private boolean destroy(Class<?> serviceClass) {
        ServiceController<? extends Service> service = services.remove(serviceClass);
        if (service != null) {
            service.destroy();
        }
        return service != null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the services and the dispatch stand-in; QuanoTecActivity is left, as its onDestroy exits. */
    public void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        server.stop();
    }

    /** Grants the permissions the app asks for, without the permission screen. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
    }
}
