/*
 * Two helpers prepare and drive the simulated phone: joinWifi must run before an activity is
 * built, and runFor advances time once it runs. Both tests and the run method here use them.
 * Robolectric's main looper clock moves only when told, so any wait on the app goes through
 * runFor. runFor also prints each new toast as it appears.
 */
package com.tellavan.iothouse;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the host's part under Robolectric. It puts the phone on the Wi-Fi network named by
 * -Dwifi (IOT_TONYBOT by default), grants location permission, points the robot address setting
 * at 127.0.0.1, starts MainActivity as Android would, keeps its main looper and clock going for
 * -Dseconds (30 by default) while printing the app's log, then writes the screen to
 * target/screen.png. Its name keeps it out of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Count of toasts already printed. It is static, so it carries over between runFor calls in
     * one JVM, including those from MainActivityTest.
     */
    private static int toasts;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        joinWifi(app, System.getProperty("wifi", "IOT_TONYBOT"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runFor(Duration.ofSeconds(Integer.getInteger("seconds", 30)));
        View content = controller.get().getWindow().getDecorView();
        // Sized from the decor view, which setup() has already measured and laid out; createBitmap
        // throws if a side is 0.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        // Relative to the working directory, which is the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
    }

    /**
     * Connects the phone to the network ssid, grants location permission and sets the robot's
     * address to this machine.
     */
    static void joinWifi(Application app, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports SSIDs inside double quotes, so the quotes are added the way the app
        // would see them.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        // COMPLETED marks the association as finished, as on a connected phone.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit() writes synchronously, so the address is stored before the activity starts and
        // reads it.
        app.getSharedPreferences("robot", Context.MODE_PRIVATE).edit().putString("address", "127.0.0.1").commit();
    }

    /**
     * Lets real threads run and moves the main looper's clock along with them; prints each toast.
     */
    static void runFor(Duration duration) throws InterruptedException {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            // Sleeping gives the app's real threads time. The looper is then advanced by the same
            // 20 ms so posted and delayed tasks keep pace, which makes each step take at least 20
            // ms of wall time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Compares counts, so if two toasts appear within one step only the latest is printed.
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
