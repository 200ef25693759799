package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.api.SessionApi;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

public class LoginSignupActivityTest extends ServerTest {
    /**
     * The login screen as the launcher opens it when nobody is signed in, once its splash is over. The captions under
     * the buttons rotate without end (each fade starts the next). Robolectric runs a view's animation whether it is
     * drawn or not and moves its clock at each frame, so the looper would never go idle: frames are paused here, and
     * come only as waitFor advances the clock.
     */
    private LoginSignupActivity open() {
        ShadowChoreographer.setPaused(true);
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        LoginSignupActivity login = Robolectric.buildActivity(LoginSignupActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor("the end of the splash", () -> login.findViewById(R.id.splash_root).getVisibility() == View.GONE);
        return login;
    }

    /** The log-in form shows its buttons on screen; the e-mail log-in reaches the server, keeps its session cookie, and closes the screen once the user arrives. */
    @Test
    public void emailLoginClosesTheScreen() {
        LoginSignupActivity login = open();
        login.findViewById(R.id.form_index_login).performClick();
        View submit = login.findViewById(R.id.form_login_submit);
        Rect shown = new Rect();
        waitFor("the log-in button on screen", () -> submit.getGlobalVisibleRect(shown) && shown.height() == submit.getHeight());
        ((EditText) login.findViewById(R.id.form_login_email)).setText("traveler@example.com");
        ((EditText) login.findViewById(R.id.form_login_password)).setText("secret");
        submit.performClick();
        waitFor("the screen to close", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(SessionApi.isLoggedIn(login));
        assertEquals("traveler@example.com", ContentManager.getInstance().getUser().getEmail());
    }

    /** Sign-up step one refuses a malformed e-mail at once, and a registered one with the server's messag; a new one leads to step two, whose Back returns to step one. */
    @Test
    public void signUpValidatesTheEmail() {
        LoginSignupActivity login = open();
        login.findViewById(R.id.form_signup_button).performClick();
        EditText email = (EditText) login.findViewById(R.id.form_signup_email);
        TextView error = (TextView) login.findViewById(R.id.form_signup_1_error);
        email.setText("traveler@example");
        login.findViewById(R.id.form_signup_go_next_step_2).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Please enter a valid email", error.getText().toString());
        email.setText("traveler@example.com");
        login.findViewById(R.id.form_signup_go_next_step_2).performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());
        waitFor("the server's answer", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("This e-mail address is already registered", error.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
        email.setText("newcomer@example.com");
        login.findViewById(R.id.form_signup_go_next_step_2).performClick();
        View step2 = login.findViewById(R.id.form_signup_2);
        waitFor("step two", () -> step2.getVisibility() == View.VISIBLE);
        Screen.find(step2, "Back").performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.form_signup_1).getVisibility());
    }
}
