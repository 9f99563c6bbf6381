/*
 * Reads the order from string extras, fills the inflated card, wires its three click handlers and
 * adds the card to the window manager as a non-focusable window at the top of the screen. The card
 * view and the window manager are kept in fields because onDestroy removes the card. Every way of
 * leaving the card ends in stopSelf, so removal happens in that one place. Accept makes its
 * request on a new thread and only then opens the activity, so the app opens on the order even
 * when the request fails.
 */
package com.quanotec.driver;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Started by ForegroundService for a new order close to the driver: shows the order as a card over
 * other apps. Accept takes the order on the server and opens the app on it, a tap on the card opens
 * the order in the app, and close only removes the card. Each ends the service.
 */
public class OverlayOrderService extends Service {

    private WindowManager windowManager;
    private View overlayOrder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These three are final because the click handlers below read them after this method has
        // returned.
        final String strServerUrl = intent.getStringExtra("extra_overlay_url");
        final String strCookies = intent.getStringExtra("extra_overlay_cookies");
        final String strOrderId = intent.getStringExtra("extra_overlay_order_id");
        // The service name is put before the remark with nothing between them, so any separator
        // must already be in the extra itself.
        String strService = intent.getStringExtra("extra_overlay_service");
        // A sector is shown in parentheses before its street only when it is non-empty: sector
        // "Центр" and street "Сумская 12" give "(Центр) Сумская 12", while an empty sector leaves
        // the street alone.
        String strSectorFrom = intent.getStringExtra("extra_overlay_sectorfrom");
        String strSectorTo = intent.getStringExtra("extra_overlay_sectorto");

        // The view is inflated with no parent because the window manager, not a layout, holds it.
        // The БН mark is set for a special order not paid in cash ("1" and "0"), or for any
        // discount other than "0"; for example, discount "10" alone sets it.
        overlayOrder = LayoutInflater.from(this).inflate(R.layout.overlay_order, null);
        ((TextView) overlayOrder.findViewById(R.id.executetime)).setText(intent.getStringExtra("extra_overlay_executetime"));
        ((TextView) overlayOrder.findViewById(R.id.streetfrom)).setText((strSectorFrom.equals("") ? "" : "(" + strSectorFrom + ") ") + intent.getStringExtra("extra_overlay_streetfrom"));
        ((TextView) overlayOrder.findViewById(R.id.streetto)).setText((strSectorTo.equals("") ? "" : "(" + strSectorTo + ") ") + intent.getStringExtra("extra_overlay_streetto"));
        ((TextView) overlayOrder.findViewById(R.id.ordersumm)).setText(intent.getStringExtra("extra_overlay_ordersumm") + " грн");
        ((TextView) overlayOrder.findViewById(R.id.ldistance)).setText(intent.getStringExtra("extra_overlay_ldistance") + " км");
        ((TextView) overlayOrder.findViewById(R.id.distance)).setText(intent.getStringExtra("extra_overlay_distance") + " км");
        ((TextView) overlayOrder.findViewById(R.id.orderremark)).setText(strService + intent.getStringExtra("extra_overlay_orderremark"));
        // The same rule as an order row of the list.
        if ((intent.getStringExtra("extra_overlay_isspecorder").equals("1") && intent.getStringExtra("extra_overlay_specworkbynal").equals("0"))
                || !intent.getStringExtra("extra_overlay_discount").equals("0")) {
            ((TextView) overlayOrder.findViewById(R.id.beznalorder)).setText("БН");
        }

        // The request runs off the main thread. A failure is only printed, and openOrder runs
        // afterwards either way.
        overlayOrder.findViewById(R.id.btnOverlayAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        try {
                            // The query starts with "?&", giving for example
                            // accept.php?&order=505.
                            ForegroundService.sendGet(strServerUrl + "/driver/accept.php?&order=" + strOrderId, strCookies);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs on the worker thread, so startActivity and stopSelf are called from
                        // there.
                        openOrder("extra_accept_order_id", strOrderId);
                    }
                }.start();
            }
        });
        // A tap on the card body opens the order without accepting it, because the two buttons
        // take their own clicks.
        overlayOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrder("extra_open_order_id", strOrderId);
            }
        });
        overlayOrder.findViewById(R.id.btnOverlayClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No activity is started; stopSelf leads to onDestroy, which takes the card off
                // the screen.
                stopSelf();
            }
        });

        // The card spans the full width and only its content's height. TYPE_APPLICATION_OVERLAY is
        // used from API 26 onward and TYPE_PHONE before that. FLAG_NOT_FOCUSABLE leaves key input
        // to the app underneath while touches on the card still reach it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayOrder, params);
        // Not sticky, so a killed process does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * NEW_TASK is required because the activity is started from a service context. The extra name
     * tells the activity what to do: with extra_accept_order_id it loads index.php, and with
     * extra_open_order_id it loads confirm.php for that order.
     */
    private void openOrder(String extraName, String strOrderId) {
        startActivity(new Intent(this, QuanoTecActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(extraName, strOrderId));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The card exists only once onStartCommand has inflated it.
        if (overlayOrder != null) {
            windowManager.removeView(overlayOrder);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
