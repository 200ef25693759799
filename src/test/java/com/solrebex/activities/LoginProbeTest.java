package com.solrebex.activities;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.os.SystemClock;
import java.lang.reflect.Field;
import java.time.Duration;
import com.solrebex.ServerTest;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginProbeTest extends ServerTest {
    @Test
    public void probe() throws Exception {
        LoginSignupActivity a = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        Field f = LoginSignupBaseActivity.class.getDeclaredField("mTaskID");
        f.setAccessible(true);
        for (int i = 0; i < 100; i++) {
            System.err.println("PROBE t=" + SystemClock.uptimeMillis() + " task=" + f.get(a) + " infoAnim=" + a.findViewById(com.solrebex.R.id.info_text).getAnimation()
                + " buttonsAnim=" + a.findViewById(com.solrebex.R.id.button_layout).getAnimation() + " middleAnim=" + a.findViewById(com.solrebex.R.id.splash_middle).getAnimation());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
