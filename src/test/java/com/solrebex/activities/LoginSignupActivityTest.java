package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.solrebex.R;
import com.solrebex.ServerTest;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginSignupActivityTest extends ServerTest {
    private static String text(LoginSignupActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Sign-up field rules: each step shows its own message (bad e-mail, taken e-mail from the server, names, short password). */
    @Test
    public void signUpStepsShowTheirFieldMessages() {
        LoginSignupActivity screen = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        screen.findViewById(R.id.form_signup_button).performClick();
        EditText email = (EditText) screen.findViewById(R.id.form_signup_email);
        email.setText("traveler.example.com");
        screen.findViewById(R.id.form_signup_go_next_step_2).performClick();
        assertEquals(screen.getString(R.string.error_invalid_email), text(screen, R.id.form_signup_1_error));
        email.setText("traveler@example.com");
        screen.findViewById(R.id.form_signup_go_next_step_2).performClick();
        waitFor("the server's message", () -> !text(screen, R.id.form_signup_1_error).isEmpty()
                && !text(screen, R.id.form_signup_1_error).equals(screen.getString(R.string.error_invalid_email)));
        email.setText("new.traveler@example.com");
        screen.findViewById(R.id.form_signup_go_next_step_2).performClick();
        waitFor("step 2", () -> screen.findViewById(R.id.form_signup_2).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.form_signup_go_next_step_3).performClick();
        assertEquals(screen.getString(R.string.error_empty_firstname), text(screen, R.id.form_signup_2_first_name_error));
        ((EditText) screen.findViewById(R.id.form_signup_first_name)).setText("Nora");
        screen.findViewById(R.id.form_signup_go_next_step_3).performClick();
        assertEquals(screen.getString(R.string.error_empty_lastname), text(screen, R.id.form_signup_2_last_name_error));
        ((EditText) screen.findViewById(R.id.form_signup_last_name)).setText("Neu");
        screen.findViewById(R.id.form_signup_go_next_step_3).performClick();
        assertTrue(screen.findViewById(R.id.form_signup_3).getVisibility() == View.VISIBLE);

        ((EditText) screen.findViewById(R.id.form_signup_password)).setText("abc");
        screen.findViewById(R.id.form_signup_finish).performClick();
        assertEquals(screen.getString(R.string.error_password), text(screen, R.id.form_signup_3_password_name_error));
    }
}
