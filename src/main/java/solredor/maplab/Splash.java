/*
 * Shows a splash screen with a panning background and a seconds countdown, then finishes with a
 * result saying whether the register-key button was pressed. Each launch adds 1000 ms to the
 * splashCount stored in shared preferences, which sets both the display length and the animation
 * duration. The first launch lasts 4000 ms (default 3000 plus 1000) and the next 5000 ms. A
 * delayed handler calls onBackPressed after splashCount ms. onBackPressed refuses to finish while
 * the countdown field t is still positive.
 */
package solredor.maplab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity {

    private final int SPLASH_DISPLAY_LENGTH = 3000;

    private SharedPreferences preferences;
    Animation _translateAnimation;
    int splashCount;
    int t = 0;
    static Timer countdownTimer = new Timer();

    private Runnable updateStatus = new Runnable() {
        @Override
        public void run() {
            TextView generalStatusMsg = (TextView) findViewById(R.id.splashText);
            generalStatusMsg.setText("[" + t / 1000 + "]");
        }
    };
    boolean startReg = false;

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences(MainActivity.PREF_FILE_NAME, MODE_PRIVATE);
        preferences.getString("proKey", "");
        // The stored value is read, increased and written back before the layout loads, so the
        // current launch already uses the longer length.
        splashCount = preferences.getInt("splashCount", 3000);
        splashCount += 1000;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("splashCount", splashCount);
        editor.apply();
        setContentView(R.layout.splash_screen);
        DisplayMetrics displaymetrics = Resources.getSystem().getDisplayMetrics();
        float density = displaymetrics.density;
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

        ImageView backImage = findViewById(R.id.main_backgroundImage);
        ViewGroup.LayoutParams params = backImage.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            params.width = 1920;
            backImage.setLayoutParams(params);

            // The image is widened to 1920 px and starts shifted left by its overflow, then slides
            // back to 0. On a 1080 px screen it starts at -840. INFINITE with REVERSE makes it pan
            // back and forth, one leg per splashCount ms.
            float fromXDelta = -(params.width - screenWidth);
            float fromYDelta = 0;
            float toXDelta = 0;
            float toYDelta = 0;
            _translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, fromXDelta, Animation.ABSOLUTE, toXDelta,
                    Animation.ABSOLUTE, fromYDelta, Animation.ABSOLUTE,
                    toYDelta);
            _translateAnimation.setDuration(splashCount);
            _translateAnimation.setRepeatCount(Animation.INFINITE);
            _translateAnimation.setRepeatMode(Animation.REVERSE);
            _translateAnimation.setInterpolator(new LinearInterpolator());
            backImage.startAnimation(_translateAnimation);
        } else {
            backImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        }, splashCount);
        // With splashCount 4000, the ticks at 0, 1000, 2000, 3000 and 4000 ms leave t at 3000,
        // 2000, 1000, 0 and -1000. The text shows [3] down to [0], and t has reached 0 by the time
        // the handler calls onBackPressed.
        t = splashCount;
        final Activity me = this;
        // The Timer is static, so the task cancels itself once t drops below zero. The text is
        // updated, on the UI thread, only while t >= 0.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                t -= 1000;
                if (t >= 0) {
                    me.runOnUiThread(updateStatus);
                } else cancel();
            }
        }, 0, 1000L);

    }

    @Override
    public void onBackPressed() {
        // The back key does nothing while time remains, so the splash cannot be skipped.
        if (t > 0) return;

        Intent last = new Intent();
        last.putExtra("startReg", startReg);
        setResult(RESULT_OK, last);

        finish();
    }

    /**
     * This only sets the flag. The flag reaches the caller when the activity finishes.
     */
    public void onSetRegisterKey(View view) {
        startReg = true;
    }

}
