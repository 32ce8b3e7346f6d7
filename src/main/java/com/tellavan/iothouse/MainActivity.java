/*
 * Runs the main screen that watches a robot over TCP while the phone is on one of three known
 * Wi-Fi networks. A Timer thread posts a tick to the main-thread handler every 2 s. Each tick
 * checks the current SSID, opens the link through the TCPManager singleton if needed, and sends a
 * handshake. The timer also counts silent ticks and declares a timeout after five in a row.
 * Received text comes back as MSG_RECV_DATA, and handleRecv splits it into CMD|...|$ frames that
 * drive the icons and the four-digit display. Switch toggles and the color picker send CMD frames
 * back, and the flags getRecv and recvCnt are shared between the timer and UI threads under the
 * activity's lock.
 */
package com.tellavan.iothouse;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellavan.iothouse.communicate.Constants;
import com.tellavan.iothouse.communicate.TCPManager;
import com.tellavan.iothouse.dialogs.AboutUsDialog;
import com.tellavan.iothouse.dialogs.CustomActionDialog;
import com.suke.widget.SwitchButton;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds all screen and link state; every handler message, switch callback and frame parser below
 * runs on the main thread, and only the TimerTask runs elsewhere.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /**
     * Set once in onCreate from the locale tag: 0 for simplified Chinese tags, 1 for the listed
     * Hong Kong and Taiwan tags, 2 for anything else; being public static, it can be read without
     * an activity reference.
     */
    public static int languageType;
    /**
     * These are compared with the upper-cased current SSID, so a network name in any letter case
     * still matches.
     */
    private final String MECHDOG_WIFI_NAME = "IOT_MECHDOG";
    private final String MINIHEXA_WIFI_NAME = "IOT_MINIHEXA";
    private final String TONYBOT_WIFI_NAME = "IOT_TONYBOT";
    private Handler handler;
    private Vibrator mVibrator;
    private ImageButton wifiBtn;
    /**
     * Keeps its default of 3 until a tick sees a matching SSID; it is read only in onClick to pick
     * the action dialog's title and height.
     */
    private int deviceType = 3;         //1、mechdog   2、minihexa  3、tonybot
    /**
     * isConnect is written by the tick and timeout messages; prevConnectStatus holds the last
     * value given to setWifiAnima, so toasts and the handshake burst fire only when the state
     * flips.
     */
    private boolean isConnect = false, prevConnectStatus = false;
    private ImageView faceIv, objIv, hitIv, warnIv, colorIv;

    /**
     * Runs the 2 s tick on its own thread and is cancelled in onDestroy.
     */
    Timer timer = new Timer();
    /**
     * getRecv and recvCnt are read and written by both the timer thread and handleRecv, always
     * inside synchronized blocks on this activity.
     */
    boolean getRecv = false;
    int recvCnt = 0;
    /**
     * Updated by incoming frames of type 7; while true, the color switch is refused, and while
     * false, turning on the face switch is refused.
     */
    boolean faceMode = true;
    /**
     * The four digit images of the distance display, most significant first.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];

    /**
     * Order matters: indexes 0 to 5 are the face, object, hit, color, distance and warn switches,
     * and both the listener and handleRecv address them by these positions.
     */
    ArrayList<SwitchButton> ibuttons = new ArrayList<>();
    private SwitchButton rgbSwitch;
    private RectangleColorPicker rectangleColorPicker;

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static SecureRandom random = new SecureRandom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Built on the main thread in onCreate, so every message from TCPManager and from the
        // timer is handled on the UI thread by MsgCallBack.
        handler = new Handler(new MsgCallBack());
        // The handler is registered before setTimeRun starts ticking, so the first connection
        // attempt already has somewhere to report to.
        TCPManager.getInstance().setHandler(handler);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        wifiBtn = findViewById(R.id.connect_button);
        faceIv = findViewById(R.id.face_picture);
        objIv = findViewById(R.id.obj_picture);
        hitIv = findViewById(R.id.hit_picture);
        warnIv = findViewById(R.id.warn_picture);
        colorIv = findViewById(R.id.color_picture);

        images_ultrasonic[0] = findViewById(R.id.num1_imag);
        images_ultrasonic[1] = findViewById(R.id.num2_imag);
        images_ultrasonic[2] = findViewById(R.id.num3_imag);
        images_ultrasonic[3] = findViewById(R.id.num4_imag);

        ibuttons.add(findViewById(R.id.face_button));
        ibuttons.add(findViewById(R.id.object_button));
        ibuttons.add(findViewById(R.id.hit_button));
        ibuttons.add(findViewById(R.id.color_button));
        ibuttons.add(findViewById(R.id.distance_button));
        ibuttons.add(findViewById(R.id.warn_button));

        // All six switches share one listener, which tells them apart by their layout tag.
        for (SwitchButton button : ibuttons) {
            button.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    String tag = view.getTag().toString();
                    // When a switch goes off while the color switch is also off, the color icon is
                    // reset to grey.
                    if (!isChecked && !ibuttons.get(3).isChecked())
                        colorIv.setImageResource(R.drawable.grey);
                    // Tags 0 and 1 share one frame that always carries the states of the first
                    // three switches together.
                    if (tag.equals("0") || tag.equals("1")) {
                        // If the face switch is turned on while the robot is not in face mode, the
                        // switch is unchecked through a posted message and a toast is shown; no
                        // frame is sent. Posting runs the uncheck only after this callback has
                        // returned.
                        if (tag.equals("0") && !faceMode && isChecked && ibuttons.get(0).isChecked()) {
                            Message message = new Message();
                            message.what = Constants.MessageID.MSG_FACE_DETECT_CLOSE;
                            handler.sendMessage(message);
                            Toast.makeText(MainActivity.this, R.string.color_detect_program, Toast.LENGTH_LONG).show();
                            return;
                        }
                        StringBuilder cmd = new StringBuilder("CMD|1|");
                        // For example, face on, object off and hit on builds "CMD|1|1|0|1|$".
                        for (int i = 0; i < 3; i++) cmd.append(ibuttons.get(i).isChecked() ? "1" : "0").append("|");
                        cmd.append("$");
                        TCPManager.getInstance().writeMsg(cmd.toString());
                    } else if (tag.equals("2")) {
                        // In face mode, the color switch never sends anything. If it was being
                        // turned on, it is unchecked through a posted message and a toast is
                        // shown.
                        if (faceMode) {
                            if (isChecked) {
                                Message message = new Message();
                                message.what = Constants.MessageID.MSG_COLOR_DETECT_CLOSE;
                                handler.sendMessage(message);
                                Toast.makeText(MainActivity.this, R.string.face_detect_program, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        StringBuilder cmd = new StringBuilder("CMD|2|");
                        // For example, the color switch turned on gives "CMD|2|1|$".
                        cmd.append(ibuttons.get(3).isChecked() ? "1" : "0").append("|").append("$");
                        TCPManager.getInstance().writeMsg(cmd.toString());
                    } else if (tag.equals("3")) {
                        StringBuilder cmd = new StringBuilder("CMD|3|");
                        cmd.append(ibuttons.get(4).isChecked() ? "1" : "0").append("|").append("$");
                        TCPManager.getInstance().writeMsg(cmd.toString());
                    } else if (tag.equals("5")) {
                        StringBuilder cmd = new StringBuilder("CMD|5|");
                        cmd.append(ibuttons.get(5).isChecked() ? "1" : "0").append("|").append("$");
                        TCPManager.getInstance().writeMsg(cmd.toString());
                        // The buzzer icon follows the switch right away rather than waiting for
                        // the robot.
                        if (isChecked) warnIv.setImageResource(R.drawable.buzzer_on);
                        else warnIv.setImageResource(R.drawable.buzzer);
                    }
                }
            });
        }
        rgbSwitch = findViewById(R.id.rgb_button);
        rgbSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning the switch on resends the picker's current color; turning it off sends
                // all three channels as 0.
                if (isChecked) onColorChange(rectangleColorPicker.getColor());
                else TCPManager.getInstance().writeMsg("CMD|4|0|0|0|$");
            }
        });
        // The picker is assigned after the switch listener above is set, but that listener only
        // reads it later, when the user toggles the switch.
        rectangleColorPicker = findViewById(R.id.rect_color_picker);
        rectangleColorPicker.setColorListener(new RectangleColorPicker.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                onColorChange(color);
            }
        });

        // On finger lift, the switch is turned on only while connected. Turning it on fires the
        // switch listener above, which sends the current color again.
        rectangleColorPicker.setColorUpListener(new RectangleColorPicker.ColorUpListener() {
            @Override
            public void onColorUp() {
                if (TCPManager.getInstance().isConnected()) rgbSwitch.setChecked(true);
            }
        });

        // From API 24 the first locale of the locale list is used, and before that the single
        // configuration locale.
        String langType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0).toLanguageTag() : getResources().getConfiguration().locale.toLanguageTag();

        // For example, "zh-Hans-CN" gives 0, "zh-TW" gives 1 and "en-US" gives 2; "zh-HK" and
        // "zh-Hant-HK" also give 1.
        if (langType.contains("zh-Hans") || langType.equals("zh-CN")) languageType = 0;
        else if (langType.equals("zh-HK") || langType.equals("zh-Hant-HK") || langType.equals("zh-TW") || langType.equals("zh-Hant-TW")) {
            languageType = 1;
        } else languageType = 2;
        // Started last, once the handler, views and listeners exist; the first tick fires
        // immediately.
        setTimeRun();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped first so no new ticks are queued, then pending messages are
        // dropped, then the link is closed.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        TCPManager.getInstance().closeConnection();
        super.onDestroy();
    }

    public int screenWidth, screenHigh;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The screen size is stored on every focus change and is zero until the first one; onClick
        // uses it to size the action dialog.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHigh = metric.heightPixels;
    }

    private void onColorChange(int color) {
        // The color is an ARGB int; masking and shifting pull out the three 0–255 channels and
        // drop alpha. For example, 0xFF3366CC gives 51, 102 and 204.
        int red = (color & 0x00FF0000) >> 16;
        int green = (color & 0x0000FF00) >> 8;
        int blue = color & 0x000000FF;
        // A picked color of exactly (255, 0, 15) is sent as (255, 0, 0).
        if (red == 0xff && green == 0 && blue == 15) {
            blue = 0;
        }
        Log.d("colorpicker", "red:" + red + "    green:" + green + "     blue:" + blue);
        // For example, "CMD|4|51|102|204|$".
        String cmd = "CMD|4|" + red + "|" + green + "|" + blue + "|$";
        TCPManager.getInstance().writeMsg(cmd);
    }

    public void setCurrentDistance(int distance) {
        // Splits the value into four decimal digits, high to low. For example, 1234 shows 1, 2, 3,
        // 4 and 57 shows 0, 0, 5, 7. Values of 11000 or more are ignored, and a first digit of 10
        // leaves that image unchanged.
        int hundreds = distance / 1000;
        int tens = (distance % 1000) / 100;
        int units_num = ((distance % 1000) % 100) / 10;
        int decimal_num = ((distance % 1000) % 100) % 10;
        if (hundreds > 10) return;
        setUltrasonicImag(0, hundreds);
        setUltrasonicImag(1, tens);
        setUltrasonicImag(2, units_num);
        setUltrasonicImag(3, decimal_num);
    }

    /**
     * Only digits 0–9 change an image; any other num leaves it as it was. index must be 0–3.
     */
    public void setUltrasonicImag(int index, int num) {
        switch (num) {
            case 0:
                images_ultrasonic[index].setImageResource(R.drawable.seg_0);
                break;
            case 1:
                images_ultrasonic[index].setImageResource(R.drawable.seg_1);
                break;
            case 2:
                images_ultrasonic[index].setImageResource(R.drawable.seg_2);
                break;
            case 3:
                images_ultrasonic[index].setImageResource(R.drawable.seg_3);
                break;
            case 4:
                images_ultrasonic[index].setImageResource(R.drawable.seg_4);
                break;
            case 5:
                images_ultrasonic[index].setImageResource(R.drawable.seg_5);
                break;
            case 6:
                images_ultrasonic[index].setImageResource(R.drawable.seg_6);
                break;
            case 7:
                images_ultrasonic[index].setImageResource(R.drawable.seg_7);
                break;
            case 8:
                images_ultrasonic[index].setImageResource(R.drawable.seg_8);
                break;
            case 9:
                images_ultrasonic[index].setImageResource(R.drawable.seg_9);
                break;
        }
    }

    /**
     * The toast and the handshake run only when the state differs from the previous call. The
     * animation part below runs on every call.
     */
    public void setWifiAnima(boolean bnConnected) {
        if (prevConnectStatus != bnConnected) {
            prevConnectStatus = bnConnected;
            if (!bnConnected) {
                Toast.makeText(MainActivity.this, R.string.disconnected, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, R.string.connected, Toast.LENGTH_SHORT).show();

                // Runs off the UI thread so the sleeps do not block the screen. It sends three
                // pairs of frames with 200 ms between the two frames of each pair. Any exception
                // stops the loop early.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            for (int i = 0; i < 3; i++) {
                                TCPManager.getInstance().writeMsg("CMD|FF|$");
                                Thread.sleep(200);
                                TCPManager.getInstance().writeMsg("CMD|7|$");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        }
        // While disconnected, the blink animation is restarted on every call, which is every tick;
        // connecting clears it.
        if (!bnConnected) {
            Animation wifiAnim = AnimationUtils.loadAnimation(this, R.anim.wifi_anim);
            wifiBtn.startAnimation(wifiAnim);
        } else {
            wifiBtn.clearAnimation();
        }
    }

    /**
     * Picks the action by the clicked view's id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_btn:
                // For example, on a 1080×2340 screen the dialog is 945×1130, and deviceType 2
                // makes the height 780.
                int width = screenWidth * 7 / 8;
                int height = screenHigh / 2 - 40;
                String deviceName = "Mechdog";
                if (deviceType == 2) {
                    deviceName = "MiniHexa";
                    height = screenHigh / 3;
                } else if (deviceType == 3) {
                    deviceName = "Tonybot";
                }
                CustomActionDialog.createDialog(this, deviceName, 0, width, height, new CustomActionDialog.OnCustomDialogtClickListener() {
                    @Override
                    public void onCustomDialogClick(String content, int type) {
                        // For example, "CMD|6|<type>|<content>|" plus five random letters or
                        // digits and "$". This frame ends in "$" without a bar before it.
                        String cmd = "CMD|6|" + type + "|" + content + "|" + generateRandomString(5) + "$";
                        TCPManager.getInstance().writeMsg(cmd);
                    }
                }).showDialog();
                break;
            case R.id.left_button:
                AboutUsDialog.createDialog(getFragmentManager(), getVersionName());
                break;
            case R.id.connect_button:
                // The Wi-Fi tip is shown only when either the socket or the tick's own connected
                // flag is down.
                if (!TCPManager.getInstance().isConnected() || !isConnect) showWifiConnectTip();
                break;

            case R.id.testbtn:
                TCPManager.getInstance().writeMsg("CMD|7|$");
                break;
        }
    }

    private String getVersionName() {
        PackageManager packageManager = getPackageManager();
        // Falls back to "1.0.0" if the package lookup fails.
        String versionName = "1.0.0";
        try {
            versionName = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void showWifiConnectTip() {
        Context context = MainActivity.this;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.connect_tip_layout, null);
        // The dialog's single button opens the system Wi-Fi picker and then closes the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(v).create();
        Button connWifiBtn = v.findViewById(R.id.connect_wifi);

        connWifiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
                dialog.dismiss();
            }
        });

        // The window is sized after show(): 4/5 of the screen width and 2/5 of its height, for
        // example 864×936 on a 1080×2340 screen.
        dialog.show();

        Window dialogWin = dialog.getWindow();
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        dialogWin.setLayout(screenWidth * 4 / 5, screenHeight * 2 / 5);
    }

    /**
     * Reused by every handleRecv call, which clears it first; it is only touched on the UI thread.
     */
    ArrayList<String> msgList = new ArrayList<>();

    public void handleRecv(String cmd) {
        // Marks that data arrived and resets the silence count, so the timer's next check does not
        // count this period as silent.
        synchronized (this) {
            getRecv = true;
            recvCnt = 0;
        }
        Log.i("tellavan123", cmd);
        msgList.clear();
        int fromInd = 0;
        // Pulls out every span from "CMD|" to the next "|$". Leading junk and a trailing
        // unfinished frame are dropped, so "xCMD|2|1|$CMD|3|1234|$CMD|1" yields two frames.
        while (true) {
            int startInd = cmd.indexOf("CMD|", fromInd);
            if (startInd == -1) break;
            int endInd = cmd.indexOf("|$", startInd);
            if (endInd == -1) break;
            fromInd = endInd + 2;
            msgList.add(cmd.substring(startInd, fromInd));
        }
        // Nothing on screen changes when no complete frame was found.
        if (msgList.isEmpty()) return;
        for (String s : msgList) {
            if (s.startsWith("CMD|") && s.endsWith("|$")) {
                // Removing the markers and splitting on "|" turns "CMD|1|1|0|0|$" into
                // ["1","1","0","0"]; params[0] is the frame type.
                s = s.replace("CMD|", "");
                s = s.replace("|$", "");
                String[] params = s.split("\\|");
                // Type 1 carries the face, object and hit flags. A non-zero flag lights its icon
                // and vibrates only if its switch is on, and a switch that is off always shows the
                // plain icon.
                if (params[0].equals("1")) {
                    if (ibuttons.get(0).isChecked()) {
                        if (params[1].equals("0")) {
                            faceIv.setImageResource(R.drawable.face);
                        } else {
                            faceIv.setImageResource(R.drawable.face_on);
                            playVibrator();
                        }
                    } else {
                        faceIv.setImageResource(R.drawable.face);
                    }
                    if (ibuttons.get(1).isChecked()) {
                        if (params[2].equals("0")) {
                            objIv.setImageResource(R.drawable.obj);
                        } else {
                            objIv.setImageResource(R.drawable.obj_on);
                            playVibrator();
                        }
                    } else {
                        objIv.setImageResource(R.drawable.obj);
                    }
                    if (ibuttons.get(2).isChecked()) {
                        if (params[3].equals("0")) {
                            hitIv.setImageResource(R.drawable.hit);
                        } else {
                            hitIv.setImageResource(R.drawable.hit_on);
                            playVibrator();
                        }
                    } else {
                        hitIv.setImageResource(R.drawable.hit);
                    }
                } else if (params[0].equals("2")) {
                    if (ibuttons.get(3).isChecked()) {
                        if (params[1].equals("0")) {
                            colorIv.setImageResource(R.drawable.grey);
                        } else if (params[1].equals("1")) {
                            colorIv.setImageResource(R.drawable.red);
                        } else if (params[1].equals("2")) {
                            colorIv.setImageResource(R.drawable.green);
                        } else if (params[1].equals("3")) {
                            colorIv.setImageResource(R.drawable.blue);
                        }
                    } else {
                        colorIv.setImageResource(R.drawable.grey);
                    }
                } else if (params[0].equals("3")) {
                    if (ibuttons.get(4).isChecked()) {
                        setCurrentDistance(Integer.parseInt(params[1]));
                    } else {
                        setCurrentDistance(0);
                    }
                } else if (params[0].equals("7")) {
                    if (params[1].equals("1")) faceMode = true;
                    else faceMode = false;
                }
            }
        }
    }

    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(1000);//振动时间，单位毫秒
        }
    }

    /**
     * Message codes: 1 connected, 2 disconnected, 3 received text in obj, 5 timer Wi-Fi check, 6
     * receive timeout or link closed by the robot, 7 face switch off, 8 color switch off.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Each case matches a Constants.MessageID value posted by TCPManager, the timer or the
            // switch listener.
            Log.d("mHandler", "msg.what : =" + msg.what);
            switch (msg.what) {
                case Constants.MessageID.MSG_CONNECT_SUCCEED:
                    Toast.makeText(getBaseContext(), R.string.connected, Toast.LENGTH_SHORT).show();
                    break;
                case Constants.MessageID.MSG_CONNECT_FAILURE:
                    Toast.makeText(getBaseContext(), R.string.disconnected, Toast.LENGTH_SHORT).show();
                    break;
                case Constants.MessageID.MSG_RECV_DATA:
                    handleRecv(msg.obj.toString());
                    break;
                case Constants.MessageID.MSG_TWO_SECOND:
                    // Asks for fine location on every tick until it is granted; on recent Android
                    // the SSID reads as unknown without it, and getWifiName turns that into an
                    // empty string.
                    grantPermission();
                    String currwifi = getWifiName(getApplicationContext());
                    // Any of the three names counts as the robot network, and the matched name
                    // also sets deviceType.
                    if (currwifi.toUpperCase().equals(MECHDOG_WIFI_NAME) || currwifi.toUpperCase().equals(MINIHEXA_WIFI_NAME) || currwifi.toUpperCase().equals(TONYBOT_WIFI_NAME)) {
                        if (currwifi.toUpperCase().equals(MECHDOG_WIFI_NAME)) deviceType = 1;
                        else if (currwifi.toUpperCase().equals(MINIHEXA_WIFI_NAME)) deviceType = 2;
                        else if (currwifi.toUpperCase().equals(TONYBOT_WIFI_NAME)) deviceType = 3;
                        //判断当前使用的是否是需要的wifi
                        if (!TCPManager.getInstance().isConnected() || !isConnect) {
                            // The robot's address is a setting whose default is the robot's own.
                            TCPManager.getInstance().init(getSharedPreferences("robot", MODE_PRIVATE).getString("address", "192.168.4.1"), 3333);
                        }
                        // The handshake is sent and isConnect is set on every matching tick, even
                        // when the link is already up. The link is re-opened with init only when
                        // it is down.
                        TCPManager.getInstance().writeMsg("H0$");
                        isConnect = true;
                        setWifiAnima(isConnect);
                    } else {
                        // Any other network, or no SSID at all, marks the link as down and closes
                        // it on every tick.
                        isConnect = false;
                        setWifiAnima(isConnect);
                        TCPManager.getInstance().closeConnection();
                    }
                    break;
                case Constants.MessageID.MSG_HEARTBEAT_TIMEOUT:
                    // Posted by the timer after five silent ticks. Clearing isConnect makes the
                    // next tick on a matching SSID call init again.
                    isConnect = false;
                    setWifiAnima(isConnect);
                    TCPManager.getInstance().closeConnection();
                    break;
                case Constants.MessageID.MSG_FACE_DETECT_CLOSE:
                    // Posted from the switch listener so the refused switch is unchecked after its
                    // callback has returned.
                    ibuttons.get(0).setChecked(false);
                    break;
                case Constants.MessageID.MSG_COLOR_DETECT_CLOSE:
                    ibuttons.get(3).setChecked(false);
                    break;
            }
            // Returning true tells Handler that the message is consumed.
            return true;
        }
    }

    /**
     * Schedules a fixed-delay tick every 2000 ms, starting at once. Each tick posts MSG_TWO_SECOND
     * and then updates the silence counter. After data arrives, the next tick only clears getRecv;
     * the five ticks after that count 1 to 5, so a timeout is posted roughly 10 to 12 s after the
     * last data.
     */
    private void setTimeRun() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = Constants.MessageID.MSG_TWO_SECOND;
                handler.sendMessage(msg);
                synchronized (MainActivity.this) {
                    if (isConnect && !getRecv) {
                        recvCnt++;
                        if (recvCnt >= 5) {       //10秒没收到数据可以断定已断开连接
                            recvCnt = 0;
                            Message message = new Message();
                            message.what = Constants.MessageID.MSG_HEARTBEAT_TIMEOUT;
                            handler.sendMessage(message);
                        }
                    } else {
                        getRecv = false;
                        recvCnt = 0;
                    }
                }
            }
        }, 0, 2000);
    }

    /**
     * Returns the current SSID with its quotes stripped. It returns "" and shows a toast when
     * Wi-Fi is off, not associated or has no info, or when an exception occurs; because it is
     * called on every tick, those toasts repeat every 2 s.
     */
    public static String getWifiName(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm.isWifiEnabled()) {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo != null) {
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                    // Both a completed connection and one still obtaining an IP address count as
                    // connected.
                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        String ssidStr = wifiInfo.getSSID();
                        // The platform's placeholder for a hidden SSID is turned into an empty
                        // string, which matches no robot name.
                        if (ssidStr.equalsIgnoreCase("<unknown ssid>")) {
                            ssidStr = "";
                        }
                        return ssidStr.replace("\"", "");
                    } else {
                        Toast.makeText(context, "WIFI not connected", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "No WIFI Information", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "WIFI not enabled", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
        return "";
    }

    private void grantPermission() {
        try {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            // Requests only when the permission is not yet granted, using request code 101; any
            // exception is swallowed so the tick can go on.
            if (ContextCompat.checkSelfPermission(MainActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, permissions, 101);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds length characters, each drawn uniformly with SecureRandom from the 62 letters and
     * digits; a length of 0 gives "".
     */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
