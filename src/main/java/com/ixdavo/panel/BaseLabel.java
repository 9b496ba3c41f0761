package com.ixdavo.panel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixdavo.base.language.LangManager;
import com.ixdavo.base.language.LanguageLayoutInflaterFactory;
import com.ixdavo.base.utils.TimeUtil;
import com.ixdavo.misc.SysTalk;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.eDhcp;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

import java.io.File;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Base of the app's screens. It turns hardware keys and the keys SysTalk queues into
 * onKey("0".."9", "*", "#", "A".."D"), ticks onTimer() once a second while started (clock, network
 * and SIP icons of the title bar), calls onFinish() after IDLE_MS without a key or touch, and, when
 * openBroadcast is set before onCreate, delivers the actions of setIntentFilter() to
 * handleBroadcastReceiver().
 */
public class BaseLabel extends AppCompatActivity {
    private static final long IDLE_MS = 30000L;
    private static final long TICK_MS = 1000L;
    private static final long KEY_POLL_MS = 100L;

    protected String LOG_TAG = getClass().getSimpleName();
    protected boolean openBroadcast = false;
    protected boolean mAutoFinish = true;
    protected ImageView mIvBg;
    protected long timeTs = 0L;
    protected TextView tvTimeLan;
    protected TextView tvDate;
    protected TextView tvPM;
    protected ImageView ivNet;
    protected ImageView ivSip;
    protected ImageView ivSip2;
    protected int hasNet = 0;
    protected int sipState = 0;
    protected int sip2State = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mKeyTs = System.currentTimeMillis();
    private BroadcastReceiver mReceiver;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            onTimer();
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable mKeyPoll = new Runnable() {
        @Override
        public void run() {
            String key;
            while ((key = SysTalk.Keys.poll()) != null) {
                // The queue holds a key's character or its ASCII code, e.g. "49" for "1".
                if (key.length() > 1 && TextUtils.isDigitsOnly(key)) key = String.valueOf((char) Integer.parseInt(key));
                mKeyTs = System.currentTimeMillis();
                onKey(key);
            }
            mHandler.postDelayed(this, KEY_POLL_MS);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        LangManager.getInstance().replaceResources(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // before AppCompat's own factory: texts given in layout XML go through the language pack
        getLayoutInflater().setFactory2(new LanguageLayoutInflaterFactory(this));
        super.onCreate(savedInstanceState);
        if (openBroadcast) {
            IntentFilter filter = new IntentFilter();
            setIntentFilter(filter);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcastReceiver(intent);
                }
            };
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mKeyTs = System.currentTimeMillis();
        findTitleBar();
        if (mIvBg != null) setBackground(true);
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.removeCallbacks(mKeyPoll);
        mHandler.postDelayed(mKeyPoll, KEY_POLL_MS);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mKeyPoll);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mHandler.removeCallbacks(mTick);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    /** The actions every screen handles; subclasses add theirs after calling super. */
    protected void setIntentFilter(IntentFilter filter) {
        if (filter == null) return;
        filter.addAction(Constants.BROADCAST.ACTION_SET_DEVICE_PREFERENCE);
        filter.addAction(Constants.BROADCAST.ACTION_SET_DESKTOP_BG);
        filter.addAction(Constants.BROADCAST.ACTION_UI_SET_TIME_EVENT);
        filter.addAction(Constants.BROADCAST.ACTION_TALK_STOP_EVENT);
    }

    protected void handleBroadcastReceiver(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case Constants.BROADCAST.ACTION_SET_DESKTOP_BG:
                if (mIvBg != null) setBackground(true);
                break;
            case Constants.BROADCAST.ACTION_UI_SET_TIME_EVENT:
                // The clock was set: redraw now, not at the next 10 s redraw.
                timeTs = 0L;
                break;
            default:
                break;
        }
    }

    /** One key: "0".."9", "*", "#", "A".."D", or "" for a touch that only restarts the idle time. */
    public void onKey(String key) {
        mKeyTs = System.currentTimeMillis();
    }

    /** Restarts the idle time after which the screen goes back (onFinish). */
    public void updateAutoToMainStart() {
        mKeyTs = System.currentTimeMillis();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String key = keyOf(keyCode);
        if (key != null) {
            mKeyTs = System.currentTimeMillis();
            onKey(key);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static String keyOf(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            return String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
            return String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_NUMPAD_0));
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_D)
            return String.valueOf((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
        if (keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY) return "*";
        if (keyCode == KeyEvent.KEYCODE_POUND) return "#";
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) mKeyTs = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
    }

    public void onTimer() {
        showTimeText();
        checkNet();
        checkSip(false);
        checkSip2(false);
        if (TimeUtil.INSTANCE.timeout(mKeyTs, IDLE_MS)) {
            // Once per idle period: the next call comes IDLE_MS later if still idle.
            mKeyTs = System.currentTimeMillis();
            onFinish();
        }
    }

    /** The idle time ran out. */
    public void onFinish() {
        if (mAutoFinish) finish();
    }

    private void findTitleBar() {
        if (tvTimeLan == null) tvTimeLan = findViewById(R.id.tvTimeLan);
        if (tvDate == null) tvDate = findViewById(R.id.tvDate);
        if (tvPM == null) tvPM = findViewById(R.id.tvPM);
        if (ivNet == null) ivNet = findViewById(R.id.ivNet);
        if (ivSip == null) ivSip = findViewById(R.id.ivSip);
        if (ivSip2 == null) ivSip2 = findViewById(R.id.ivSip2);
    }

    public void showTimeText() {
        // Redraws at most once every 10 s.
        if (!TimeUtil.INSTANCE.timeout(timeTs, 10000L)) return;
        timeTs = System.currentTimeMillis();
        boolean h24 = utils.getTime_12_24();
        if (tvTimeLan != null)
            tvTimeLan.setText(h24 ? Constants.INSTANCE.getTime24HHMM() : Constants.INSTANCE.getTime12HHMM());
        if (tvPM != null) tvPM.setText(h24 ? "" : Constants.INSTANCE.getAM_PM());
        // a touch model's date ends with the weekday's index (for callers naming the day): left off
        if (tvDate != null) tvDate.setText(Constants.INSTANCE.getUITime_day_is_number().replaceFirst("\\s+\\d$", ""));
    }

    protected void checkNet() {
        int carrier = eDhcp.getLanCarrier(hasNet);
        if (carrier != hasNet) {
            hasNet = carrier;
            if (ivNet != null) ivNet.setImageResource(hasNet == 1 ? R.drawable.ic_net : R.drawable.ic_net_off);
        }
    }

    /** The SIP icon shows while the line is registered (state 1) and the LAN is up. */
    protected void checkSip(boolean force) {
        int state = Constants.INSTANCE.getSipState();
        if (force || state != sipState) {
            sipState = state;
        }
        if (ivSip != null) ivSip.setVisibility(sipState == 1 && hasNet == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    protected void checkSip2(boolean force) {
        int state = Constants.INSTANCE.getSip2State();
        if (force || state != sip2State) {
            sip2State = state;
        }
        if (ivSip2 != null) ivSip2.setVisibility(sip2State == 1 && hasNet == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setBackgroundOnCreate() {
        setBackground(false);
    }

    /** The wallpaper (sys.background), blurred on the screens other than home. */
    protected void setBackground(boolean blur) {
        setBackground(blur, sys.background.file_path);
    }

    private CustomTarget<Drawable> mBgTarget;

    /**
     * Paints the image file, or the built-in wallpaper when there is none, into mIvBg, or into the
     * window when the screen has no mIvBg; there only the latest load is painted.
     */
    protected void setBackground(boolean blur, String path) {
        if (isFinishing() || isDestroyed()) return;
        Object model = !TextUtils.isEmpty(path) && new File(path).exists() ? new File(path)
                : (Object) (blur ? R.drawable.bg_light_new_home2 : R.drawable.bg_light_new_home3);
        RequestBuilder<Drawable> request = Glide.with(this).load(model);
        if (blur) request = request.apply(new RequestOptions().transform(new CenterCrop(), new BlurTransformation(18)));
        if (mIvBg != null) {
            request.into(mIvBg);
        } else {
            mBgTarget = request.into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    if (this != mBgTarget) return;
                    getWindow().setBackgroundDrawable(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
    }

    /** Brings the activity back to the front (home screens destroyed while they are the top app). */
    protected void setTopApp(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.getApplicationContext().startActivity(intent);
    }

    /** Text size from a theme attribute. */
    protected void changeTextSize(TextView view, int attr) {
        if (view != null) view.setTextSize(utils.getDimensionFromTheme(this, attr));
    }

    /** Width and height from two theme attributes. */
    protected void changeViewSize(View view, int widthAttr, int heightAttr) {
        if (view != null)
            utils.setViewSize(view, utils.getDimensionFromTheme(this, widthAttr), utils.getDimensionFromTheme(this, heightAttr));
    }
}
