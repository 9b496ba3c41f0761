package com.ixdavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixdavo.mcu.McuLabel;
import com.ixdavo.mcu.McuText;
import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of the start (not a test; RunApp runs it): the manifest's Application, the services it starts,
 * the launcher activity and each activity started after it, the main looper kept running, the visible texts printed
 * when they change, and stdin lines as input: tap ID|TEXT, type ID TEXT, clear ID, wheel N VALUE, key K (0-9 * # A-D).
 * Stops at quit or the end of stdin (exec:exec does not pass the end of a piped stdin on, so a piped session ends
 * with quit).
 */
@RunWith(RobolectricTestRunner.class)
// the TF card slot (TfCardShadow.CARD); the touch models' screen, 720x1280 px at density 2
@org.robolectric.annotation.Config(shadows = TfCardShadow.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<String> services = new HashSet<>();
    private Application app;
    private String shown = "";

    @Test
    public void run() throws Exception {
        new File("/ixdavo/cfg").mkdirs();
        new File("/ixdavo/data").mkdirs();
        new File("/sdcard/Download").mkdirs();
        // the device's settings folder is also /sdcard/http/ixdavo (where SysBackup's factory reset writes)
        File link = new File("/sdcard/http/ixdavo");
        link.getParentFile().mkdirs();
        if (!link.exists()) java.nio.file.Files.createSymbolicLink(link.toPath(), new File("/ixdavo").toPath());
        File emulated = new File("/storage/emulated/0"); // Android's other name of /sdcard (where a wallpaper upload is kept)
        emulated.getParentFile().mkdirs();
        if (!emulated.exists()) java.nio.file.Files.createSymbolicLink(emulated.toPath(), new File("/sdcard").toPath());
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // the device's free storage, as Android's StatFs tells it
        app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // what Android does on bindService: the cloud's MQTT client gets the MqttService's binder
        Service mqtt = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
        startService(new Intent(app, Class.forName("com.ixdavo.misc.SysTalk")));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = System.getenv().getOrDefault("LAUNCHER", // e.g. com.ixdavo.mcu.McuMain, an MCU model's home
                app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        startActivity(new Intent(main).setClassName(app, launcher));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        for (long last = System.nanoTime(), now; ; last = now) {
            now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) startService(i);
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) startActivity(i);
            // as Android does, a finishing activity beneath the top one is destroyed too (the tamper alarm, after it starts the home)
            for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> c = it.next();
                if (c != stack.peek() && c.get().isFinishing()) {
                    it.remove();
                    c.destroy();
                }
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                Activity done = stack.pop().pause().stop().destroy().get();
                if (stack.isEmpty()) continue;
                Intent result = shadowOf(done).getResultIntent(); // a screen started for a result hands it back
                if (result != null) shadowOf(stack.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), result);
                stack.peek().restart().resume();
            }
            print();
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            if (line.equals("\u0004") || line.trim().equals("quit")) break;
            System.out.println("> " + line);
            try {
                input(line.trim().split("\\s+", 3));
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
    }

    private void startService(Intent i) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        if (services.add(c.getName())) Robolectric.buildService(c, i).create().startCommand(0, services.size());
    }

    private void startActivity(Intent i) throws Exception {
        if (i.getComponent() == null) return;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(c, i).setup());
    }

    private View root() {
        ListPopupWindow p = ShadowListPopupWindow.getLatestListPopupWindow(); // a spinner's list
        if (p != null && p.isShowing()) return p.getListView().getRootView();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return stack.isEmpty() ? null : stack.peek().get().getWindow().getDecorView();
    }

    private void input(String[] w) {
        View root = root();
        if (w[0].equals("key")) {
            char k = w[1].charAt(0);
            int code = Character.isDigit(k) ? KeyEvent.KEYCODE_0 + (k - '0') : k == '*' ? KeyEvent.KEYCODE_STAR
                    : k == '#' ? KeyEvent.KEYCODE_POUND : KeyEvent.KEYCODE_A + (k - 'A');
            Activity a = stack.peek().get();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return;
        }
        if (w[0].equals("wheel")) { // the Nth shown wheel (1 = the first printed) turned to the value, as by a finger
            List<NumberPicker> wheels = new ArrayList<>();
            find(root, null, wheels);
            ReflectionHelpers.callInstanceMethod(wheels.get(Integer.parseInt(w[1]) - 1), "setValueInternal",
                    ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(w[2])),
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            return;
        }
        String name = w[0].equals("tap") && w.length > 2 ? w[1] + " " + w[2] : w[1];
        View v = root.findViewById(app.getResources().getIdentifier(app.getPackageName() + ":id/" + name, null, null));
        if (v == null) v = find(root, name, null); // by its shown text
        ListPopupWindow p = ShadowListPopupWindow.getLatestListPopupWindow();
        if (v == null && p != null && p.isShowing()) { // a spinner's list, scrolled to the entry as a finger does
            for (int i = 0; i < p.getListView().getCount(); i++)
                if (name.equals(String.valueOf(p.getListView().getItemAtPosition(i)))) p.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            v = find(root, name, null);
        }
        if (v == null) throw new IllegalArgumentException("no view " + name);
        if (w[0].equals("tap")) tap(v);
        else if (w[0].equals("type")) ((TextView) v).append(w.length > 2 ? w[2] : "");
        else if (w[0].equals("clear")) ((TextView) v).setText("");
        else throw new IllegalArgumentException("tap ID|TEXT | type ID TEXT | clear ID | wheel N VALUE | key K");
    }

    /** The first shown text view with that text, or (text null) each shown wheel in wheels. */
    private View find(View v, String text, List<NumberPicker> wheels) {
        if (!v.isShown()) return null;
        if (v instanceof NumberPicker && wheels != null) wheels.add((NumberPicker) v);
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, wheels);
                if (found != null) return found;
            }
        return null;
    }

    /** A finger's tap: the view scrolled into sight, then a touch down and up on its middle, through its window. */
    private void tap(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            v.getRootView().dispatchTouchEvent(e); // the window's callback (the activity or dialog) gets it first
            e.recycle();
        }
    }

    private void print() {
        View root = root();
        if (root == null) return;
        StringBuilder sb = new StringBuilder("== " + stack.peek().get().getClass().getSimpleName() + "\n");
        collect(root, sb);
        if (stack.peek().get() instanceof McuLabel) // the small LCD's texts, as McuFB draws them
            for (Object o : (List<?>) ReflectionHelpers.getField(stack.peek().get(), "mObjs"))
                if (o instanceof McuText && ((McuText) o).visible == View.VISIBLE && !((McuText) o).text.isEmpty())
                    sb.append("  lcd: ").append(((McuText) o).text).append('\n');
        if (sb.toString().equals(shown)) return;
        shown = sb.toString();
        System.out.print(shown);
    }

    private void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            if (v.getId() != View.NO_ID) try {
                id = app.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
            }
            sb.append("  ").append(id).append(": ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
