/*
 * Builds the whole TV screen in code and keeps it in step with the engine's reported status.
 * onCreate creates the view tree, stores the widgets that change in fields, asks for the
 * notification permission when needed, then calls updateUi once. While the activity is started, a
 * broadcast receiver is registered and a status query goes to EngineService. updateUi draws every
 * changing widget from the single `status` field, and rebuilds the QR bitmap only when the phone
 * URL differs from `lastQrUrl`.
 */
package org.bravatro.server;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Arrays;
import java.util.HashSet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import enginecontrol.AutostartToggleListener;
import enginecontrol.ControlClickListener;
import enginecontrol.EngineStatus;
import enginecontrol.NotificationHelper;
import enginecontrol.StatusReceiver;

/**
 * Main and only Activity for the Bravatro Android TV server shell.
 *
 * It is a 10-foot UI designed for large screens and D-pad remote control navigation.
 * It shows the server status and addresses, asks for the notification permission
 * and queries the engine service for its status.
 */
public final class MainActivity extends Activity {

    /**
     * updateUi reads this field once at its start, so whichever EngineStatus object is assigned
     * here before a call is the one drawn on screen.
     */
    public EngineStatus status = new EngineStatus(false, 0, 511);

    /**
     * Final, so the exact instance registered in onStart is the one unregistered in onStop;
     * passing an instance that was never registered to unregisterReceiver throws
     * IllegalArgumentException.
     */
    public final StatusReceiver statusReceiver = new StatusReceiver(this);

    // UI elements
    public TextView statusBadge;
    public TextView metricsText;
    public TextView localUrlText;
    public TextView lanUrlText;
    public ImageView qrImage;
    public Button toggleButton;
    public Button webButton;
    public Switch autostartSwitch;

    /**
     * Scales by the display density and truncates toward zero, e.g. density 2.0 turns 120 dp into
     * 240 px and density 1.5 turns 28 dp into 42 px.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Re-evaluates current state and updates UI elements.
     */
    public final void updateUi() {
        EngineStatus current = status;
        // A port of zero or below falls back to 8090, so before any real status arrives the badge
        // and both URLs show 8090.
        int port = current.port > 0 ? current.port : EngineService.DEFAULT_PORT;

        // 1. Running status badge
        if (current.running) {
            statusBadge.setText(getString(R.string.status_running, port));
            statusBadge.setTextColor(Color.parseColor("#4ADE80")); // Emerald green
            toggleButton.setText(getString(R.string.action_stop));
        } else {
            statusBadge.setText(getString(R.string.status_stopped));
            statusBadge.setTextColor(Color.parseColor("#94A3B8")); // Slate gray
            toggleButton.setText(getString(R.string.action_start));
        }

        // 2. Runtime metrics (streams, caching)
        long cacheUsed = current.memUsedBytes / (1024 * 1024);
        // Integer division by 1,048,576 truncates, so 52,428,800 bytes shows as 50 MB and anything
        // under 1 MB shows as 0.
        long cacheCap = current.memCapBytes / (1024 * 1024);
        metricsText.setText(
            "Streams: " + current.activeStreams + "  •  " +
            "Cache: " + cacheUsed + "/" + cacheCap + " MB"
        );

        // 3. Addresses
        localUrlText.setText("TV: http://127.0.0.1:" + port);
        
        // Phone URL: first of the two reported URLs that is set, else the loopback URL
        String lanUrl = current.directTlsUrl != null ? current.directTlsUrl :
            (current.lanUrl != null ? current.lanUrl : "http://127.0.0.1:" + port);
        // If neither reported URL is set, the phone line and the QR code both point at loopback,
        // which a phone cannot reach.
        lanUrlText.setText("Phone: " + lanUrl);

        // Objects.equals treats two nulls as equal; together with the lastQrUrl cache this keeps
        // the per-pixel bitmap loop from running on every status update.
        if (!java.util.Objects.equals(lanUrl, lastQrUrl)) {
            lastQrUrl = lanUrl;
            // The bitmap is built at the same 120 dp as qrImage's layout size, so each matrix cell
            // maps to exactly one pixel and no scaling is needed.
            int dim = dpToPx(120);
            Bitmap bmp = null;
            try {
                // The same dimension goes in for width and height, and the loops read the result
                // for x and y in 0..dim-1.
                BitMatrix bitMatrix = new QRCodeWriter().encode(lanUrl, BarcodeFormat.QR_CODE, dim, dim);
                Bitmap qrBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.RGB_565);
                for (int x = 0; x < dim; x++) {
                    for (int y = 0; y < dim; y++) {
                        // RGB_565 has no alpha channel, which is enough for a two-colour image;
                        // true cells become black and all others white.
                        qrBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                bmp = qrBitmap;
            } catch (Exception ignored) {}
            // If encoding throws, bmp is still null and setImageBitmap(null) clears the view
            // instead of keeping the previous URL's code.
            qrImage.setImageBitmap(bmp);
        }
    }

    /**
     * Null at first, so the first updateUi always builds a bitmap. It is set before encoding, so
     * an encode that fails is not tried again until the URL changes.
     */
    public String lastQrUrl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Main root layout: Centered, dark theme, 10-foot view padding
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(Color.parseColor("#0B0F17")); // Deep midnight navy
        root.setFillViewport(true);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(24));
        container.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

        // Max width constraints for large screen displays
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int maxW = dpToPx(640);
        // widthPixels is the full display width in pixels, and the 32 dp subtracted below leaves
        // room for the margin.
        int screenW = contentLayout.getResources().getDisplayMetrics().widthPixels;
        // Takes the smaller of 640 dp and screen width minus 32 dp, e.g. at density 1.0 on a 600
        // px screen: 640 > 568, so the width is 568 px.
        int finalW = maxW > screenW - dpToPx(32) ? screenW - dpToPx(32) : maxW;
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
            finalW,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Title text
        TextView title = new TextView(this);
        title.setText(getString(R.string.app_name));
        title.setTextSize(28);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#F8FAFC"));
        contentLayout.addView(title);

        // Status Badge
        statusBadge = new TextView(this);
        statusBadge.setTextSize(16);
        statusBadge.setTypeface(Typeface.DEFAULT_BOLD);
        statusBadge.setPadding(0, dpToPx(6), 0, dpToPx(2));
        contentLayout.addView(statusBadge);

        // Metrics display
        metricsText = new TextView(this);
        metricsText.setTextSize(13);
        metricsText.setTextColor(Color.parseColor("#94A3B8"));
        metricsText.setPadding(0, 0, 0, dpToPx(16));
        contentLayout.addView(metricsText);

        // Main Toggle Button
        toggleButton = new Button(this);
        toggleButton.setAllCaps(false);
        toggleButton.setTextSize(16);
        toggleButton.setTextColor(Color.parseColor("#F8FAFC"));
        toggleButton.setBackgroundResource(R.drawable.focus_button);
        toggleButton.setPadding(dpToPx(20), dpToPx(14), dpToPx(20), dpToPx(14));
        toggleButton.setFocusable(true);
        toggleButton.setFocusableInTouchMode(false); // Keep touch/cursor separate vs D-pad focus
        // Both buttons share one listener class, and the integer argument (0 here, 1 for the web
        // button) is the only difference between them.
        toggleButton.setOnClickListener(new ControlClickListener(this, 0));
        contentLayout.addView(toggleButton);

        // Pairing card (URLs and QR code)
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16));
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.topMargin = dpToPx(16);
        card.setLayoutParams(cardParams);

        LinearLayout urlsLayout = new LinearLayout(this);
        urlsLayout.setOrientation(LinearLayout.VERTICAL);
        urlsLayout.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
        ));

        localUrlText = new TextView(this);
        localUrlText.setTextSize(15);
        localUrlText.setTypeface(Typeface.MONOSPACE);
        localUrlText.setTextColor(Color.parseColor("#F8FAFC"));

        lanUrlText = new TextView(this);
        lanUrlText.setTextSize(13);
        lanUrlText.setTypeface(Typeface.MONOSPACE);
        lanUrlText.setTextColor(Color.parseColor("#38BDF8")); // Soft cyan accent
        lanUrlText.setPadding(0, dpToPx(6), 0, 0);

        urlsLayout.addView(localUrlText);
        urlsLayout.addView(lanUrlText);

        qrImage = new ImageView(this);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
            dpToPx(120),
            dpToPx(120)
        );
        qrParams.setMarginStart(dpToPx(16));
        qrImage.setLayoutParams(qrParams);
        // White background and padding around the QR code
        qrImage.setBackgroundColor(Color.WHITE);
        qrImage.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));

        card.addView(urlsLayout);
        card.addView(qrImage);
        contentLayout.addView(card);

        // Autostart Row (Setting toggle)
        SharedPreferences prefs = getSharedPreferences("bravatro_prefs", MODE_PRIVATE);
        LinearLayout autostartRow = new LinearLayout(this);
        autostartRow.setOrientation(LinearLayout.HORIZONTAL);
        autostartRow.setBackgroundResource(R.drawable.focus_row);
        autostartRow.setPadding(dpToPx(18), dpToPx(14), dpToPx(18), dpToPx(14));
        autostartRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        autostartRow.setFocusable(true);
        autostartRow.setClickable(true);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rowParams.topMargin = dpToPx(14);
        autostartRow.setLayoutParams(rowParams);

        TextView autostartLabel = new TextView(this);
        autostartLabel.setText(getString(R.string.toggle_autostart));
        autostartLabel.setTextSize(15);
        autostartLabel.setTextColor(Color.parseColor("#F8FAFC"));
        autostartLabel.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
        ));

        autostartSwitch = new Switch(this);
        // The switch only shows the stored "autostart" value, which is false when none has been
        // saved; the row's listener receives the same prefs object.
        autostartSwitch.setChecked(prefs.getBoolean("autostart", false));
        autostartSwitch.setFocusable(false);
        autostartSwitch.setClickable(false); // Pass through row click

        // Clicks and D-pad focus land on the row, because the switch itself was made non-focusable
        // and non-clickable above.
        autostartRow.setOnClickListener(new AutostartToggleListener(this, prefs));
        autostartRow.addView(autostartLabel);
        autostartRow.addView(autostartSwitch);
        contentLayout.addView(autostartRow);

        // Open-web button
        webButton = new Button(this);
        webButton.setText(getString(R.string.action_open_web));
        webButton.setAllCaps(false);
        webButton.setTextSize(15);
        webButton.setTextColor(Color.parseColor("#F8FAFC"));
        webButton.setBackgroundResource(R.drawable.focus_button);
        webButton.setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(12));
        webButton.setFocusable(true);
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        webParams.topMargin = dpToPx(12);
        webButton.setLayoutParams(webParams);
        // The web button differs from the toggle button's listener only in the integer argument 1.
        webButton.setOnClickListener(new ControlClickListener(this, 1));
        contentLayout.addView(webButton);

        // Add container to root
        container.addView(contentLayout);
        root.addView(container);

        // Request initial focus on layout setup for D-pad
        toggleButton.requestFocus();

        // The widget fields are assigned before this point, which updateUi at the end of onCreate
        // relies on, since it dereferences all of them.
        setContentView(root);

        // Ask for the notification permission on Android 13 and newer
        int sdk = Build.VERSION.SDK_INT;
        // Starts at PERMISSION_DENIED, so the request below runs unless the check reports the
        // permission granted.
        int permissionState = PackageManager.PERMISSION_DENIED;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.POST_NOTIFICATIONS)) {
                if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    permissionState = PackageManager.PERMISSION_GRANTED;
                }
            } else {
                // checkPermission returns 0 (PERMISSION_GRANTED) for a granted permission and -1
                // (PERMISSION_DENIED) otherwise, checked for this process's pid and uid.
                permissionState = checkPermission(Manifest.permission.POST_NOTIFICATIONS,
                        android.os.Process.myPid(), android.os.Process.myUid());
            }
            // Only a result other than granted leads on to the request below.
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
                HashSet<Integer> skipped = new HashSet<>();
                if (TextUtils.isEmpty(permissions[0])) {
                    throw new IllegalArgumentException("Permission request for permissions "
                            + Arrays.toString(permissions) + " must not contain null or empty values");
                }
                if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[0], Manifest.permission.POST_NOTIFICATIONS)) {
                    skipped.add(0);
                }
                int skippedCount = skipped.size();
                String[] remaining = skippedCount > 0 ? new String[1 - skippedCount] : permissions;
                if (skippedCount > 0) {
                    if (skippedCount != 1) {
                        if (!skipped.contains(0)) {
                            remaining[0] = permissions[0];
                        }
                        ActivityCompat.requestPermissions(this, permissions, 100);
                    }
                } else {
                    ActivityCompat.requestPermissions(this, permissions, 100);
                }
            }
        }

        // Initialize UI state
        updateUi();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The filter's action must match the action on the broadcasts meant for statusReceiver; a
        // broadcast with any other action is not delivered to it.
        IntentFilter filter = new IntentFilter("org.bravatro.server.ACTION_STATUS_UPDATE");
        // TIRAMISU is API 33; on that level and above the registration goes through
        // NotificationHelper, and below it uses plain registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerStatusReceiver(this, statusReceiver, filter);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        // Query latest status immediately
        startService(new Intent(this, EngineService.class)
                .setAction("org.bravatro.server.ACTION_QUERY_STATUS"));
    }

    @Override
    public final void onStop() {
        // Balances the registration made in onStart, so the receiver is attached only while the
        // activity is between onStart and onStop.
        unregisterReceiver(statusReceiver);
        super.onStop();
    }
}
