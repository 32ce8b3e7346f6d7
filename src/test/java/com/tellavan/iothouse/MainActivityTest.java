/*
 * Robolectric tests that drive MainActivity on a simulated Wi-Fi network. A socket server inside
 * the test plays the robot and records every byte the app sends. Each test binds the server in
 * listen, calls start with a network name, acts on views, then checks the recorded frames, images,
 * toasts or popups. await advances real time and the main looper together through StartApp.runFor,
 * so the app's socket threads and its posted work both move. close tears down the activity before
 * the server.
 */
package com.tellavan.iothouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.suke.widget.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs MainActivity as the start does; the test's own server on 127.0.0.1:3333 plays the robot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Bound anew for every test. setReuseAddress lets the next test take port 3333 again right
     * after this one closed it.
     */
    private ServerSocket server;
    /**
     * Set and read on different threads (server thread and test thread), hence the volatile fields
     * and the synchronized StringBuffer.
     */
    private volatile Socket robot;
    private volatile boolean linkClosed;
    private final StringBuffer received = new StringBuffer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void listen() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 3333));
        // Serves one connection only; a second connect from the app would never be accepted.
        // linkClosed becomes true when the app closes the link, the socket fails, or close() shuts
        // the server before any connect.
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                robot = socket;
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[256];
                for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                    received.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
            linkClosed = true;
        });
        // Daemon, so a thread still blocked in accept or read does not keep the JVM alive after
        // the tests.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void close() throws IOException {
        // The activity goes first so the app drops its link while the server still exists.
        // controller is null if the test failed before setup.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    /** Starts the app on the network ssid and, on a robot's network, waits for the start-up frames. */
    private void start(String ssid) throws Exception {
        StartApp.joinWifi(RuntimeEnvironment.getApplication(), ssid);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Only names starting with IOT_ are treated as a robot's network here. For those, three
        // CMD|7|$ queries must arrive before the test acts, so later counts of that frame start at
        // 3.
        if (ssid.startsWith("IOT_")) await(() -> count("CMD|7|$") == 3);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s. The failed assertion's message is everything received, which shows
        // what the app did send.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) StartApp.runFor(Duration.ofMillis(20));
        assertTrue(received.toString(), condition.getAsBoolean());
    }

    private int count(String frame) {
        // Counts occurrences. The -1 limit keeps trailing empty parts: "aXbX" split on X gives a,
        // b and an empty string, three parts, so 2.
        return received.toString().split(java.util.regex.Pattern.quote(frame), -1).length - 1;
    }

    private void robotSends(String text, BooleanSupplier handled) throws Exception {
        // robot is set only after accept, so this needs a test that started on a robot network.
        robot.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        await(handled);
    }

    /** Switches and lets the switch's animation end, when its listener fires. */
    private void switchTo(int id, boolean on) {
        ((SwitchButton) activity.findViewById(id)).setChecked(on);
        // Advances only the main looper, with no real time passing, so frames sent by the listener
        // are checked afterwards with awaitFrame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private boolean isOn(int id) {
        return ((SwitchButton) activity.findViewById(id)).isChecked();
    }

    private int image(int id) {
        // Robolectric records the resource a drawable was created from, so images compare as
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void awaitFrame(String frame) throws InterruptedException {
        await(() -> received.toString().contains(frame));
    }

    @Test
    public void onTheRobotsWifiTheLinkOpensAndStartsUp() throws Exception {
        start("IOT_MECHDOG");
        // Expected start-up order: one heartbeat, then CMD|FF|$, which is sent three times in all.
        // A second H0$ must follow while the link stays open.
        assertTrue(received.toString().startsWith("H0$CMD|FF|$"));
        assertEquals(3, count("CMD|FF|$"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.connected)));
        assertFalse(linkClosed);
        await(() -> count("H0$") == 2);

        // Once the robot drops the link, the disconnected toast must appear within 4 s of real
        // time.
        long closed = System.currentTimeMillis();
        robot.close();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.disconnected)));
        assertTrue(System.currentTimeMillis() - closed < 4000);
    }

    @Test
    public void leavingTheRobotsWifiClosesTheLinkAndAsksForLocation() throws Exception {
        start("IOT_MECHDOG");
        StartApp.joinWifi(RuntimeEnvironment.getApplication(), "HOME");
        // Denied after joinWifi, which grants it. The app must then request the permission again
        // once it leaves the robot's network.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        await(() -> linkClosed);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.disconnected)));
        assertNotNull(activity.findViewById(R.id.connect_button).getAnimation());
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aSilentLinkIsMarkedLostAfterTenSeconds() throws Exception {
        start("IOT_TONYBOT");
        // The server never answers, so the app itself has to give up on the silent link within
        // await's 15 s.
        await(() -> linkClosed);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.disconnected)));
        assertNotNull(activity.findViewById(R.id.connect_button).getAnimation());
    }

    @Test
    public void theWifiButtonShowsTheTipThatOpensTheWifiPicker() throws Exception {
        start("HOME");
        activity.findViewById(R.id.connect_button).performClick();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.connect_wifi).performClick();
        // The tip's button must open the system Wi-Fi picker and close the tip.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(tip.isShowing());
    }

    @Test
    public void detectionSwitchesSendTheirStates() throws Exception {
        start("IOT_TONYBOT");
        // Each switch adds its field, which shows the order face, object, hit: face gives 1|0|0,
        // hit 1|0|1, object 1|1|1.
        switchTo(R.id.face_button, true);
        awaitFrame("CMD|1|1|0|0|$");
        switchTo(R.id.hit_button, true);
        awaitFrame("CMD|1|1|0|1|$");
        switchTo(R.id.object_button, true);
        awaitFrame("CMD|1|1|1|1|$");
    }

    @Test
    public void faceAndColourDetectionFollowTheRobotsMode() throws Exception {
        start("IOT_TONYBOT");
        switchTo(R.id.color_button, true);
        // The app starts in face mode, so colour detection is refused. The switch snaps back and
        // no CMD|2| frame is sent.
        assertEquals(activity.getString(R.string.face_detect_program), ShadowToast.getTextOfLatestToast());
        assertFalse(isOn(R.id.color_button));
        assertFalse(received.toString().contains("CMD|2|"));

        // CMD|7|0|$ from the robot leaves face mode; after that colour detection works and face
        // detection is refused instead.
        robotSends("CMD|7|0|$", () -> !activity.faceMode);
        switchTo(R.id.color_button, true);
        awaitFrame("CMD|2|1|$");
        switchTo(R.id.face_button, true);
        assertEquals(activity.getString(R.string.color_detect_program), ShadowToast.getTextOfLatestToast());
        assertFalse(isOn(R.id.face_button));
    }

    @Test
    public void distanceSwitchSendsItsState() throws Exception {
        start("IOT_TONYBOT");
        switchTo(R.id.distance_button, true);
        awaitFrame("CMD|3|1|$");
    }

    @Test
    public void buzzerSwitchSendsItsStateAndShowsIt() throws Exception {
        start("IOT_TONYBOT");
        switchTo(R.id.warn_button, true);
        awaitFrame("CMD|5|1|$");
        assertEquals(R.drawable.buzzer_on, image(R.id.warn_picture));
        switchTo(R.id.warn_button, false);
        awaitFrame("CMD|5|0|$");
        assertEquals(R.drawable.buzzer, image(R.id.warn_picture));
    }

    @Test
    public void touchingTheStripSendsTheColourAndTurnsTheLightOn() throws Exception {
        start("IOT_TONYBOT");
        View strip = activity.findViewById(R.id.rect_color_picker);
        long now = SystemClock.uptimeMillis();
        // Down at x 20 must send pure red. The move and the up at mid-width each send 0|255|255,
        // so three frames in that order.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, strip.getWidth() / 2f, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, strip.getWidth() / 2f, 10, 0));
        awaitFrame("CMD|4|255|0|0|$CMD|4|0|255|255|$CMD|4|0|255|255|$");
        assertTrue(isOn(R.id.rgb_button));
        switchTo(R.id.rgb_button, false);
        awaitFrame("CMD|4|0|0|0|$");

        // Laid out again 2000 px wide so that a touch at 1990 lands near the right end. The test
        // expects white there, right after the off frame.
        strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(strip.getHeight(), View.MeasureSpec.EXACTLY));
        strip.layout(0, strip.getTop(), 2000, strip.getBottom());
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1990, 10, 0));
        awaitFrame("CMD|4|0|0|0|$CMD|4|255|255|255|$");

        // A picker built in code rather than from a layout; the test only requires that layout,
        // focus change and drawing do not throw.
        RectangleColorPicker inCode = new RectangleColorPicker(activity);
        activity.addContentView(inCode, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        inCode.onWindowFocusChanged(true);
        inCode.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void robotReportsShowInTheImages() throws Exception {
        start("IOT_TONYBOT");
        switchTo(R.id.face_button, true);
        switchTo(R.id.object_button, true);
        switchTo(R.id.distance_button, true);
        // Two whole frames sit between leading junk and an unfinished CMD|2| at the end. The app
        // must still apply face 1, object 0 and hit 1, and show distance 1234 digit by digit. The
        // hit also makes the phone vibrate.
        robotSends("xxCMD|1|1|0|1|$CMD|3|1234|$CMD|2|", () -> image(R.id.num4_imag) == R.drawable.seg_4);
        assertEquals(R.drawable.face_on, image(R.id.face_picture));
        assertEquals(R.drawable.obj, image(R.id.obj_picture));
        assertEquals(R.drawable.hit, image(R.id.hit_picture));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(R.drawable.seg_1, image(R.id.num1_imag));

        robotSends("CMD|7|0|$", () -> !activity.faceMode);
        switchTo(R.id.color_button, true);
        // In colour mode, a colour report of 3 shows the blue image.
        robotSends("CMD|2|3|$", () -> image(R.id.color_picture) == R.drawable.blue);
    }

    private ListView openActions() {
        activity.findViewById(R.id.action_btn).performClick();
        // The action list lives in a popup, found through the application's latest popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.dance_list);
    }

    private PopupWindow longPress(ListView list, int position) {
        // Calls the listener directly with a null view; it must return true, meaning the long
        // press was consumed.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void save(String title, String action) {
        // Fills whichever popup is latest, so it must follow the click that opened AddDanceDialog.
        View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) dialog.findViewById(R.id.dance_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.dance_action)).setText(action);
        dialog.findViewById(R.id.dance_save).performClick();
    }

    @Test
    public void aStoredActionIsSentFromThePopup() throws Exception {
        start("IOT_MINIHEXA");
        ListView list = openActions();
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.add_layout).getVisibility());
        // The second seeded row. Its English title shows because Robolectric runs in an English
        // locale by default.
        assertEquals("Action 2", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        // Expects 1 and action 2, then five letters or digits and $. The (?s) flag lets .* span
        // any other frames.
        await(() -> received.toString().matches("(?s).*CMD\\|6\\|1\\|2\\|[A-Za-z0-9]{5}\\$.*"));
    }

    @Test
    public void userActionsAreAddedEditedAndDeleted() throws Exception {
        start("IOT_MECHDOG");
        ListView list = openActions();
        // Number of seeded Mechdog rows, so the first user row lands at this index.
        int fixed = list.getCount();
        longPress(list, 0);
        // Seeded rows are not editable, so a long press only shows this toast.
        assertEquals(activity.getString(R.string.dialog_dance_add_can_edit), ShadowToast.getTextOfLatestToast());

        ((View) list.getParent()).findViewById(R.id.dance_add).performClick();
        // An empty action is refused and the popup stays open, so the next save fills the same
        // popup.
        save("Wave", "");
        assertEquals(activity.getString(R.string.dance_empty), ShadowToast.getTextOfLatestToast());
        save("Wave", "42");
        list = openActions();
        assertEquals("Wave", list.getAdapter().getItem(fixed));
        list.performItemClick(null, fixed, fixed);
        // A user action must go out as CMD|6|2| followed by its action number.
        await(() -> received.toString().contains("CMD|6|2|42|"));

        longPress(openActions(), fixed).getContentView().findViewById(R.id.choose_edit).performClick();
        View editor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Edit must reopen AddDanceDialog prefilled with the stored action.
        assertEquals("42", ((EditText) editor.findViewById(R.id.dance_action)).getText().toString());
        save("Bow", "43");
        list = openActions();
        // The count is unchanged, so the edit updated the row instead of adding one.
        assertEquals(fixed + 1, list.getCount());
        assertEquals("Bow", list.getAdapter().getItem(fixed));

        longPress(list, fixed).getContentView().findViewById(R.id.choose_delete).performClick();
        assertEquals(fixed, openActions().getCount());
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        start("HOME");
        activity.findViewById(R.id.left_button).performClick();
        // Runs the pending fragment transaction so the about dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains("1.1.0"));
    }

    @Test
    public void theModeButtonAsksTheMode() throws Exception {
        start("IOT_TONYBOT");
        activity.findViewById(R.id.testbtn).performClick();
        // One more mode query on top of the three that start waited for.
        await(() -> count("CMD|7|$") == 4);
    }
}
