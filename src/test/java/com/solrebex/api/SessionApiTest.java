/*
 * Exercises the session and user APIs against the test server: e-mail login with a wrong and then
 * a right password, logout, a server-side logout that shows up as a 401, sign-up with field
 * validation, password reset links and Facebook login. Each call carries a LoginResponseHandler
 * for one Action, and the outcome is read from the broadcast that handler sends, with the HTTP
 * status and message as extras. The session is the stay cookie kept in a PersistentCookieStore,
 * which cookie() reads so the 401 test can reuse it from outside the app.
 */
package com.solrebex.api;

import static com.solrebex.api.LoginResponseHandler.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.PersistentCookieStore;
import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.StaySessionManager;
import com.solrebex.content.ContentManager;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Log in with e-mail or Facebook, log out (also forced by a 401), sign up and reset the password. */
public class SessionApiTest extends ServerTest {
    /**
     * The Robolectric application serves as the context and as the weakly referenced target of
     * every handler here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private String cookie() {
        // Reads the value of the first stored cookie; it throws if the store is empty, so it is
        // only called after a login.
        return new PersistentCookieStore(app).getCookies().get(0).getValue();
    }

    @Test
    public void emailLoginKeepsTheCookieAndLogoutDropsIt() throws Exception {
        // Each recorder is created before its call, so a broadcast sent before await is not lost.
        AppData rec = AppData.record(LOGIN_WITH_STAY_FAILURE);
        SessionApi.loginWithEmail("traveler@example.com", "wrong", app,
                new LoginResponseHandler(new WeakReference<>(app), Action.LOGIN_WITH_STAY));
        Intent failed = rec.await(LOGIN_WITH_STAY_FAILURE);
        // The failure broadcast carries the server's status and message; 0 is the default if the
        // extra is absent, which would fail the assertion.
        assertEquals(401, failed.getIntExtra(LOGIN_HTTP_STATUS_CODE, 0));
        assertEquals("Wrong e-mail or password", failed.getStringExtra(LOGIN_MESSAGE));
        assertFalse(SessionApi.isLoggedIn(app));

        ContentManager cm = AppData.login("traveler@example.com");
        assertTrue(cm.isLoggedIn());
        assertEquals("11", cm.getUser().getID());
        // The user id is checked both in memory and in preferences, so the login also persisted
        // it.
        assertEquals("11", cm.fetchUserIDFromPreferences());
        assertTrue(AppData.get("user").contains("traveler@example.com")); // the kept cookie is the session

        // StaySessionManager.logout ends the session and clears the in-memory user, as the next
        // two asserts check.
        StaySessionManager.logout(app);
        assertFalse(SessionApi.isLoggedIn(app));
        assertNull(cm.getUser());
    }

    @Test
    public void a401ForcesLogout() throws Exception {
        ContentManager cm = AppData.login("traveler@example.com");
        // the server forgets the session (e.g. it expired) while the app keeps its cookie
        HttpURLConnection c = (HttpURLConnection) new URL(StayApiBase.STAY_API_SESSION_URL).openConnection();
        c.setRequestProperty("Cookie", "stay=" + cookie());
        c.setDoOutput(true);
        c.getOutputStream().write("Action=Logout".getBytes());
        // getResponseCode sends the request; the 200 confirms the server ended the session before
        // the app is tested.
        assertEquals(200, c.getResponseCode());
        AppData rec = AppData.record("com.solrebex.content.UNAUTHORIZED_ACCESS", ContentManager.CONTENT_USER_FAILED);
        // Fetching with the dead cookie gets a 401, which must broadcast UNAUTHORIZED_ACCESS, fail
        // the user fetch, log the app out and start the sign-in screen from the application.
        cm.fetchCurrentUser();
        rec.await("com.solrebex.content.UNAUTHORIZED_ACCESS");
        assertNotNull(rec.last(ContentManager.CONTENT_USER_FAILED));
        assertFalse(SessionApi.isLoggedIn(app));
        assertNull(cm.getUser());
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals("com.solrebex.action.signin", signIn.getAction());
        assertEquals("com.solrebex.activities.CitiesActivity", signIn.getComponent().getClassName());
    }

    @Test
    public void signUpWithValidationAndResetPassword() {
        ContentManager cm = ContentManager.getInstance();
        AppData rec = AppData.record(ContentManager.CONTENT_USER_VALIDATION_FAILED,
                ContentManager.CONTENT_USER_VALIDATION_SUCCESS, LOGIN_CREATE_STAY_ACCOUNT_SUCCESS,
                LOGIN_CREATE_STAY_ACCOUNT_FAILURE, LOGIN_SEND_RESET_PASSWORD_LINK_SUCCESS,
                LOGIN_SEND_RESET_PASSWORD_LINK_FAILURE, ContentManager.CONTENT_USER_CHANGED);
        // This address is already known to the server, so validation fails on the Email field with
        // a non-empty message, while a free address succeeds with an empty message.
        cm.validateUserFields("mia@example.com");
        Intent taken = rec.await(ContentManager.CONTENT_USER_VALIDATION_FAILED);
        assertEquals("Email", taken.getStringExtra("com.solrebex.api.USER_VALIDATION_FIELD_NAME"));
        assertFalse(taken.getStringExtra("com.solrebex.api.USER_VALIDATION_MESSAGE").isEmpty());
        cm.validateUserFields("new@example.com");
        assertEquals("", rec.await(ContentManager.CONTENT_USER_VALIDATION_SUCCESS)
                .getStringExtra("com.solrebex.api.USER_VALIDATION_MESSAGE"));

        WeakReference<Application> ref = new WeakReference<>(app);
        // The password abc is refused with a 400 and secret1 is accepted; a successful sign-up
        // also leaves the new user logged in.
        UserApi.createUser("Nina", "New", "new@example.com", "abc", null, app,
                new LoginResponseHandler(ref, Action.CREATE_STAY_ACCOUNT));
        assertEquals(400, rec.await(LOGIN_CREATE_STAY_ACCOUNT_FAILURE).getIntExtra(LOGIN_HTTP_STATUS_CODE, 0));
        UserApi.createUser("Nina", "New", "new@example.com", "secret1", null, app,
                new LoginResponseHandler(ref, Action.CREATE_STAY_ACCOUNT));
        assertEquals(200, rec.await(LOGIN_CREATE_STAY_ACCOUNT_SUCCESS).getIntExtra(LOGIN_HTTP_STATUS_CODE, 0));
        assertTrue(SessionApi.isLoggedIn(app));
        cm.fetchCurrentUser();
        rec.await(ContentManager.CONTENT_USER_CHANGED);
        assertEquals("Nina New", cm.getUser().getFullName());

        // An unknown address gets a 404 failure broadcast and a known one a 200 success.
        UserApi.sendResetPasswordLink("nobody@example.com", app,
                new LoginResponseHandler(ref, Action.SEND_RESET_PASSWORD_LINK));
        assertEquals(404, rec.await(LOGIN_SEND_RESET_PASSWORD_LINK_FAILURE).getIntExtra(LOGIN_HTTP_STATUS_CODE, 0));
        UserApi.sendResetPasswordLink("new@example.com", app,
                new LoginResponseHandler(ref, Action.SEND_RESET_PASSWORD_LINK));
        assertEquals(200, rec.await(LOGIN_SEND_RESET_PASSWORD_LINK_SUCCESS).getIntExtra(LOGIN_HTTP_STATUS_CODE, 0));
    }

    @Test
    public void facebookLogin() {
        // the login screen's callback: the sign-in's token goes to the session API (LoginSignupActivity:160-194)
        StaySessionManager.initializeFacebook(app);
        // On success the callback passes the current Facebook access token and the app id to the
        // session API; a cancel or an error fails the test.
        LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) {
                SessionApi.loginWithFacebookAccessToken(AccessToken.getCurrentAccessToken().getToken(),
                        StaySessionManager.getFacebookAppID(), app,
                        new LoginResponseHandler(new WeakReference<>(app), Action.LOGIN_WITH_FACEBOOK));
            }

            public void onCancel() {
                fail("cancelled");
            }

            public void onError(FacebookException e) {
                throw new AssertionError(e);
            }
        });
        AppData rec = AppData.record(LOGIN_WITH_FACEBOOK_SUCCESS, ContentManager.CONTENT_USER_CHANGED);
        // An empty Robolectric activity is enough to start the Facebook login that fires the
        // callback above.
        StaySessionManager.loginWithFacebook(Robolectric.buildActivity(Activity.class).get());
        assertEquals(200, rec.await(LOGIN_WITH_FACEBOOK_SUCCESS).getIntExtra(LOGIN_HTTP_STATUS_CODE, 0));
        assertTrue(StaySessionManager.hasValidFacebookToken());
        assertTrue(SessionApi.isLoggedIn(app));
        ContentManager.getInstance().fetchCurrentUser();
        rec.await(ContentManager.CONTENT_USER_CHANGED);
        assertEquals("11", ContentManager.getInstance().getUser().getID());
        // The Facebook sign-in yields user id 11, the same id as the e-mail login, and getSocial
        // marks the user as social.
        assertTrue(ContentManager.getInstance().getUser().getSocial());
        // Logout must also drop the Facebook token, not only the stay session.
        StaySessionManager.logout(app);
        assertFalse(StaySessionManager.hasValidFacebookToken());
    }
}
