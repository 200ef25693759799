/*
 * Runs a login and signup screen whose index, login, forgot-password and three signup forms are
 * sibling views. showForm switches between them, and mCurrentForm records which one is visible so
 * that back presses, keyboard actions and layout passes can act on it. User actions start
 * asynchronous calls through SessionApi, UserApi or ContentManager. Their results come back as
 * local broadcasts to the receiver registered in onCreate and unregistered in onDestroy. Account
 * creation waits until ToCAcceptanceActivity returns RESULT_OK, and Facebook login depends on
 * every activity result being forwarded to the CallbackManager. Successful logins end by fetching
 * the current user, and a USER_CHANGED broadcast with a logged-in user finishes the activity with
 * RESULT_OK.
 */
package com.solrebex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StaySessionManager;
import com.solrebex.ToastUtils;
import com.solrebex.Utils;
import com.solrebex.api.LoginResponseHandler;
import com.solrebex.api.SessionApi;
import com.solrebex.api.UserApi;
import com.solrebex.content.ContentManager;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class LoginSignupActivity extends LoginSignupBaseActivity
		implements View.OnClickListener, TextView.OnEditorActionListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * These layout ids of the form containers double as form identifiers: showForm, goBack,
	 * onEditorAction and onGlobalLayout all compare them with mCurrentForm, so each must be a
	 * distinct id.
	 */
	public static final int
			FORM_INDEX = R.id.form_index,
			FORM_SIGNUP_1 = R.id.form_signup_1,
			FORM_SIGNUP_2 = R.id.form_signup_2,
			FORM_SIGNUP_3 = R.id.form_signup_3,
			FORM_LOGIN = R.id.form_login,
			FORM_PASSWORD = R.id.form_password;


	/**
	 * Checked in submitLoginForm and submitSignupForm with a strict less-than, so a 5-character
	 * password is rejected and a 6-character one passes.
	 */
	public static final int
			PASSWORD_MIN_LENGTH = 6;

	public static final int
			LOGIN_SIGNUP_CODE_DOWNLOAD = 1338,
			LOGIN_SIGNUP_CODE_RATE_PLACE = 1339,
			LOGIN_SIGNUP_CODE_ADD_PLACE = 1340,
			LOGIN_SIGNUP_CODE_ADD_PHOTO = 1341,
			LOGIN_SIGNUP_CODE_CREATE_GUIDE = 1342;

	public static final String
			LOGIN_SIGNUP_ACTION_DOWNLOAD = "com.solrebex.action.login_signup_download",
			LOGIN_SIGNUP_ACTION_REVIEW = "com.solrebex.action.login_signup_review",
			LOGIN_SIGNUP_ACTION_ADD_PHOTO = "com.solrebex.action.login_signup_add_photo",
			LOGIN_SIGNUP_ACTION_ADD_PLACE = "com.solrebex.action.login_signup_add_place",
			LOGIN_SIGNUP_ACTION_CREATE_FIRST_GUIDE = "com.solrebex.action.login_signup_create_first_guide",
			LOGIN_SIGNUP_ACTION_LET_ME_BROWSE = "com.solrebex.action.login_signup_let_me_browse",
			LOGIN_SIGNUP_ACTION_FAVORIT_GUIDE = "com.solrebex.action.login_signup_favorit_guide";

    /**
     * Created lazily by getCallbackManager. The same instance must be used both for registration
     * and in onActivityResult, or Facebook results never reach mCallback.
     */
    private CallbackManager callbackManager;
    /**
     * Kept so that onDestroy can unregister exactly the instance that registerReceiver registered.
     */
    BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Stays null until registerReceiver runs, and onDestroy checks for that before unregistering.
	 */
	LocalBroadcastManager mBroadcastManager = null;
    /**
     * Built once on the first registerFacebookLoginCallback call and reused on later calls.
     */
    protected FacebookCallback<LoginResult> mCallback = null;

    //Listener function definition for Facebook login.
    public void onFacebookStayLoginStart() {
        // Called by loginWithFacebook right after the Facebook flow is started, so the spinner is
        // hidden while the Facebook UI is in front.
        hideProgress();
    }

    /**
     * unauthorised is false when reached from mCallback.onError, and true from the
     * LOGIN_WITH_FACEBOOK_FAILURE broadcast only when the HTTP status was 401.
     */
    public void onFacebookLoginFailed(boolean unauthorised, String message) {
        hideProgress();
        showLoginError(unauthorised, message);
    }

    public void onFacebookLoginCanceled() {
        //Refresh the "add hotel to my guide" choice from the checkbox.
        mAddHotelToMyGuide = addHotelToMyGuide();
        hideProgress();
    }

    //Dialog alert box that shows the login error
    protected void showLoginError(boolean unauthorized, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // unauthorized takes priority over any message. For example, (true, "x") shows the
        // invalid-login text and ignores "x". Otherwise a null message falls back to the generic
        // error string, and a non-null message is shown verbatim.
        if(unauthorized) {
            alertDialog.setTitle(com.solrebex.R.string.login_invalid_title);
            alertDialog.setMessage(getString(com.solrebex.R.string.login_invalid_message));
        } else {
            if (message == null) {
                alertDialog.setTitle(com.solrebex.R.string.login_error_title);
                alertDialog.setMessage(getString(com.solrebex.R.string.login_error_message));
            } else {
                alertDialog.setTitle(com.solrebex.R.string.login_error_title);
                alertDialog.setMessage(message);
            }
        }

        // The handler does nothing itself; pressing an AlertDialog button dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
        // Skips showing the dialog once the activity is finishing, for example when a failure
        // arrives after USER_CHANGED already called finish().
        if(!isFinishing()) {
            alertDialog.show();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Facebook must be initialised before registerFacebookLoginCallback, which uses
		// LoginManager and the CallbackManager.
		StaySessionManager.initializeFacebook(this);

        // Ensure the Facebook callback is registered in a timely fashion.
        registerFacebookLoginCallback();
		// With resize mode, the keyboard shrinks the visible frame that setNevigationYPosition
		// measures, which triggers the layout passes that move the navigation bars.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		StayApplication.mImageDownloader.clearCache();
		hideProgress();
		// The listeners and the receiver are set up before any user action can start an API call
		// whose result is broadcast back.
		initIndex();
		registerReceiver();

		Utils.forceTileMode(findViewById(R.id.root));
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

    /**
     * Registers only when there is no valid Facebook token. With a valid token, loginWithFacebook
     * skips the Facebook UI and uses the stored token directly.
     */
    protected void registerFacebookLoginCallback() {
        if (!StaySessionManager.hasValidFacebookToken()) {
            if(mCallback==null) {
                mCallback = new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Exchanges the Facebook token for an app session. The outcome arrives
                        // later as a LOGIN_WITH_FACEBOOK_SUCCESS or LOGIN_WITH_FACEBOOK_FAILURE
                        // broadcast.
                        LoginSignupActivity.this.showProgress();
                        loginWithFacebookToken();
                    }

                    @Override
                    public void onCancel() {
                        LoginSignupActivity.this.onFacebookLoginCanceled();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // The exception text becomes the dialog message under the generic error
                        // title, because unauthorised is false here.
                        LoginSignupActivity.this.onFacebookLoginFailed(false,e.toString());
                    }
                };
            }
            LoginManager.getInstance().registerCallback(getCallbackManager(), mCallback);
        }
    }

    /**
     * Callers reach this method only after hasValidFacebookToken returned true or Facebook
     * reported success, so a current access token is expected. The activity is passed through a
     * WeakReference, so the pending request does not by itself keep the activity reachable.
     */
    private void loginWithFacebookToken() {
        // Re-reads the checkbox first so the cached choice matches its current state.
        mAddHotelToMyGuide = addHotelToMyGuide();
        AccessToken token = AccessToken.getCurrentAccessToken();
        SessionApi.loginWithFacebookAccessToken(token.getToken(),
                StaySessionManager.getFacebookAppID(), this, new LoginResponseHandler(new WeakReference<Context>(this),
                LoginResponseHandler.Action.LOGIN_WITH_FACEBOOK));
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    protected CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook CallbackManager first. The CallbackManager
        // acts on Facebook's own request codes, and that is how mCallback gets invoked.
        getCallbackManager().onActivityResult(requestCode, resultCode, data);
		// 1440: terms of conditions acceptance request
		if (requestCode == ToCAcceptanceActivity.TOC_ACCEPT_AND_CREATE_ACCOUNT) {
			// Runs after returning from the terms screen, so the fields are re-read and
			// revalidated. If any view is missing or any input is invalid, the spinner that
			// submitSignupForm showed is hidden.
			if (resultCode == RESULT_OK) {
				EditText formSignupFirstName = (EditText) findViewById(R.id.form_signup_first_name);
				EditText formSignupLastName = (EditText) findViewById(R.id.form_signup_last_name);
				EditText formSignupEmail = (EditText) findViewById(R.id.form_signup_email);
				EditText formSignupPassword = (EditText) findViewById(R.id.form_signup_password);

				if (formSignupFirstName != null
						&& formSignupLastName != null
						&& formSignupEmail != null
						&& formSignupPassword != null) {
					if (areValidInputs(formSignupFirstName.getText().toString(),
							formSignupLastName.getText().toString(),
							formSignupEmail.getText().toString(),
							formSignupPassword.getText().toString())) {

                        ContentManager contentManager = ContentManager.getInstance();
                        // The suggested venue id is sent only when the add-hotel checkbox is
                        // checked; otherwise null is passed.
                        String autoAddVenueID = contentManager.getSuggestedBrandVenue("venueid");
                        UserApi.createUser(
								formSignupFirstName.getText().toString(),
								formSignupLastName.getText().toString(),
								formSignupEmail.getText().toString(),
								formSignupPassword.getText().toString(),
                                addHotelToMyGuide()?autoAddVenueID:null, this,
								new LoginResponseHandler(
										new WeakReference<Context>(
												this),
										LoginResponseHandler.Action.CREATE_STAY_ACCOUNT));
					} else {
						hideProgress();
					}
				} else {
					hideProgress();
				}
			}else if(resultCode == RESULT_CANCELED){
				hideProgress();
				Toast.makeText(this,getString(com.solrebex.R.string.toc_error),Toast.LENGTH_LONG).show();
			}
		} else {
			// For any other request code, RESULT_OK refreshes the current user, and the resulting
			// USER_CHANGED broadcast can close this screen.
			if (resultCode == RESULT_OK) {
                ContentManager contentMgr = ContentManager.getInstance();
                contentMgr.fetchCurrentUser();
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The image cache is cleared again on every start, not only in onCreate.
		StayApplication.mImageDownloader.clearCache();
	}

	private void registerReceiver() {
		// Each action string must match the broadcast exactly. An action left out of this filter
		// is never delivered to onReceive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.api.LOGIN_WITH_STAY_SUCCESS");
		filter.addAction("com.solrebex.api.LOGIN_WITH_STAY_FAILURE");
		filter.addAction("com.solrebex.api.LOGIN_SEND_RESET_PASSWORD_LINK_SUCCESS");
		filter.addAction("com.solrebex.api.LOGIN_SEND_RESET_PASSWORD_LINK_FAILURE");
		filter.addAction("com.solrebex.api.LOGIN_CREATE_STAY_ACCOUNT_SUCCESS");
		filter.addAction("com.solrebex.api.LOGIN_CREATE_STAY_ACCOUNT_FAILURE");
		filter.addAction("com.solrebex.api.LOGIN_WITH_FACEBOOK_SUCCESS");
		filter.addAction("com.solrebex.api.LOGIN_WITH_FACEBOOK_FAILURE");

		filter.addAction("com.solrebex.content.USER_CHANGED");
		filter.addAction("com.solrebex.content.USER_FAILED");
		filter.addAction("com.solrebex.content.PLACE_CHANGED");
        filter.addAction("com.solrebex.content.PARTNERS_CHANGED");
		filter.addAction("com.solrebex.content.CONTENT_USER_VALIDATION_FAILED");
		filter.addAction("com.solrebex.content.CONTENT_USER_VALIDATION_SUCCESS");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The status defaults to 0 when the extra is absent, so the branches that require
				// 200 then do nothing.
				int httpStatusCode = intent.getIntExtra(
						"com.solrebex.api.LOGIN_HTTP_STATUS_CODE", 0);
				String message = intent
						.getStringExtra("com.solrebex.api.LOGIN_MESSAGE");
				String id = intent
						.getStringExtra("com.solrebex.content.ID");
				if ("com.solrebex.api.LOGIN_WITH_STAY_SUCCESS".equals(action)) {
					if (httpStatusCode == 200) {
						hideProgress();
						// A successful login only fetches the user; the activity closes later, on
						// USER_CHANGED.
						ContentManager.getInstance().fetchCurrentUser();
					}
				} else if ("com.solrebex.api.LOGIN_WITH_STAY_FAILURE".equals(action)) {
					hideProgress();
					// The server message is formatted into R.string.error_message and shown under
					// the login password field.
					shakeAndShowError(R.id.form_login_password_error,
							getResources().getString(R.string.error_message,
									message));
				} else if ("com.solrebex.api.LOGIN_SEND_RESET_PASSWORD_LINK_SUCCESS"
                        .equals(action)
                        || "com.solrebex.api.LOGIN_SEND_RESET_PASSWORD_LINK_FAILURE"
                        .equals(action)) {
                    // A success action with a non-200 status takes the same error path as the
                    // failure action. The only difference is that it is tracked through the shared
                    // TrackingData built here.
                    EditText formPasswordEmail;
                    if ("com.solrebex.api.LOGIN_SEND_RESET_PASSWORD_LINK_SUCCESS"
                            .equals(action)) {
                        hideProgress();
                        final TrackingData trackingData = new TrackingData(
                                "ForgotPassword");
                        trackingData.setView("ForgotPasswordView");

                        if (httpStatusCode == 200) {
                            LoginSignupActivity.this.setResult(RESULT_OK);
                            // Returns to the login form. Because FORM_PASSWORD also keeps the
                            // login container visible, this hides only the password form.
                            showForm(R.id.form_login);
                            showToast(
                                    "Success: "
                                            + getString(
                                            R.string.forgot_password_toast_success_message),
                                    findViewById(R.id.form_password_submit));

                            trackingData.setProgress("Complete");
                        } else {
                            // The password form is re-shown only if the user moved away meanwhile,
                            // which avoids resetting focus and the keyboard needlessly.
                            if (mCurrentForm != FORM_PASSWORD) {
                                showForm(FORM_PASSWORD);
                            }

							formPasswordEmail = (EditText) findViewById(R.id.form_password_email);
							if (formPasswordEmail != null) {
								shakeAndShowError(
										R.id.form_password_email_error,
										message);
								formPasswordEmail.requestFocus();
							}
							trackingData.setProgress("Error");
						}
						Tracker.track(trackingData);
                    } else if ("com.solrebex.api.LOGIN_SEND_RESET_PASSWORD_LINK_FAILURE"
							.equals(action)) {
						hideProgress();
						if (mCurrentForm != FORM_PASSWORD) {
							showForm(FORM_PASSWORD);
						}
						formPasswordEmail = (EditText) findViewById(R.id.form_password_email);
						if (formPasswordEmail != null) {
							shakeAndShowError(
									R.id.form_password_email_error,
									message);
							formPasswordEmail.requestFocus();
						}
						final TrackingData trackingData = new TrackingData(
								"ForgotPassword");
						trackingData.setView("ForgotPasswordView");
						trackingData.setProgress("Error");
						Tracker.track(trackingData);
					}

				} else if ("com.solrebex.api.LOGIN_CREATE_STAY_ACCOUNT_SUCCESS"
						.equals(action)) {
					if (httpStatusCode == 200) {
						ContentManager cm = ContentManager.getInstance();
						cm.fetchCurrentUser();
						TrackingData trackingData = new TrackingData(
								"SignUp");
						trackingData.setVia("Stay");
						// The suggested venue id is tracked whether or not the checkbox was
						// checked.
						trackingData.setAutoAddVenueID(cm
								.getSuggestedBrandVenue("venueid"));
						Tracker.track(trackingData);
					}
				} else if ("com.solrebex.api.LOGIN_CREATE_STAY_ACCOUNT_FAILURE"
						.equals(action)) {
					hideProgress();
					// showToast silently shows nothing if the signup submit view is not in the
					// layout.
					showToast(
							"Error: "
									+ message,
							findViewById(R.id.form_signup_submit),
							Toast.LENGTH_LONG);
				} else if ("com.solrebex.content.USER_CHANGED"
						.equals(action)) {
					hideProgress();
					ContentManager contentMgr = ContentManager
							.getInstance();
					// Only a logged-in user finishes the screen. finish() merely schedules
					// closing, so the user-name update below still runs, and it falls back to
					// R.string.me when there is no UserModel.
					if (contentMgr.isLoggedIn()) {
						LoginSignupActivity.this.setResult(RESULT_OK);
						finish();

						UserModel user = ContentManager
								.getInstance().getUser();

						ContentManager
								.getInstance()
								.setUserName(
										(user != null) ? user
												.getUserName()
												: getString(R.string.me));
					}
				} else if ("com.solrebex.content.USER_FAILED"
						.equals(action)) {
					hideProgress();
				} else if ("com.solrebex.api.LOGIN_WITH_FACEBOOK_SUCCESS".equals(action)) {
					onFacebookLoginSuccess();
				} else if ("com.solrebex.api.LOGIN_WITH_FACEBOOK_FAILURE"
						.equals(action)) {
                    // A 401 status is treated as unauthorised and shows the invalid-login dialog.
                    // The session is then logged out through StaySessionManager.
                    onFacebookLoginFailed(
						    httpStatusCode==401,
						    message);
                    StaySessionManager.logout(LoginSignupActivity.this);
				} else if ("com.solrebex.content.PLACE_CHANGED"
						.equals(action)) {
					ContentManager contentMgr = ContentManager
							.getInstance();
					// The venue view is refreshed only when a suggested venue exists and the
					// broadcast carries an id.
					if (contentMgr.hasSuggestedBrandVenue()
							&& id != null) {
						updateVenueView();
					}
				} else if ("com.solrebex.content.PARTNERS_CHANGED"
					.equals(action)) {
                    updatePartnerBanner();
				} else if ("com.solrebex.content.CONTENT_USER_VALIDATION_SUCCESS".equals(action)) {
					String validationMessage = intent.getStringExtra("com.solrebex.api.USER_VALIDATION_MESSAGE");
					String field = intent.getStringExtra("com.solrebex.api.USER_VALIDATION_FIELD_NAME");
					intent.getStringExtra("com.solrebex.api.USER_VALIDATION_FIELD_VALUE");

					// Only an Email result with an empty, non-null message counts as valid and
					// advances to signup step two. Any other message leaves the form as it is.
					if ("Email".equals(field)) {
						if (validationMessage != null &&
							validationMessage.length() == 0) {
							hideProgress();
							showForm(FORM_SIGNUP_2);
						}
					}

                }
                else if("com.solrebex.content.CONTENT_USER_VALIDATION_FAILED".equals(action)) {
					hideProgress();
					String field = intent.getStringExtra("com.solrebex.api.USER_VALIDATION_FIELD_NAME");

					// Failure always hides the spinner, but an error is shown only for the Email
					// field when a message is present.
					if (field != null && "Email".equals(field)) {
						if(intent.getStringExtra("com.solrebex.api.USER_VALIDATION_MESSAGE") != null) {
							shakeAndShowError(R.id.form_signup_1_error, intent.getStringExtra("com.solrebex.api.USER_VALIDATION_MESSAGE"));
						}
                    }
                }
				// Tracking is flushed after every broadcast, whichever branch ran.
				Tracker.flush();
			}
		};
		// Local broadcasts are delivered only within this app's process.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	private void initIndex() {
		// The activity is the single click listener for all of these ids. Ids that onClick does
		// not switch on, such as the edit texts, fall through to its default case.
		Utils.registerOnClickListeners(new int[] { R.id.form_signup_button,
				R.id.form_index_login, R.id.login_let_me_browse_button,
				R.id.form_index_facebook_signup,
				R.id.form_index_facebook,

				R.id.form_signup_go_prev_step_1,
				R.id.form_signup_go_next_step_3,

				R.id.form_signup_go_prev_step_2,
				R.id.form_signup_finish,
				R.id.form_signup_go_next_step_2,

				R.id.form_password_back,
				R.id.form_password_email,
				R.id.form_password_submit,

				R.id.form_login_forgot_password,
				R.id.form_login_submit,
				R.id.form_login_password,

                    R.id.add_hotel_to_my_guide }, this,
            this);

		// Each layout pass of these containers, for example when the keyboard opens or closes,
		// calls onGlobalLayout to reposition the current form's navigation bar.
		int[] globalLayoutListener = { R.id.form_signup_1,
				R.id.form_signup_2, R.id.form_signup_3, R.id.form_login };

		for (int id : globalLayoutListener) {
			View v = findViewById(id);
			if (v != null) {
				v.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
		}
		// Action keys on these fields go to onEditorAction, which decides what to do by
		// mCurrentForm rather than by the field.
		int[] editorAction = { R.id.form_signup_email,
				R.id.form_signup_first_name, R.id.form_signup_last_name,
				R.id.form_signup_password,

				R.id.form_login_email, R.id.form_login_password };

		for (int id : editorAction) {
			EditText editView = (EditText) findViewById(id);
			if (editView != null) {
				editView.setOnClickListener(this);
				editView.setOnEditorActionListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.form_index_facebook:
		case R.id.form_index_facebook_signup: {
			final TrackingData trackingData = new TrackingData("Login");
			trackingData.setView("IntroView");
			trackingData.setVia("Facebook");
			Tracker.track(trackingData);

			// Each entry point from the index form proceeds only when
			// Utils.networkConnectionMissing returns false.
			if (!Utils.networkConnectionMissing(this,
					getString(R.string.error_network_missing))) {
				loginWithFacebook();
			}
			break;
		}
		case R.id.form_index_login: {
			final TrackingData trackingData = new TrackingData("Login");
			trackingData.setView("IntroView");
			trackingData.setVia("Stay");
			Tracker.track(trackingData);

			if (!Utils.networkConnectionMissing(this,
					getString(R.string.error_network_missing))) {
				showForm(FORM_LOGIN);
			}
			break;
		}
		case R.id.form_index_let_me_browse:
		case R.id.login_let_me_browse_button: {
			final TrackingData trackingData = new TrackingData("Browse");
			trackingData.setView("IntroView");
			Tracker.track(trackingData);

			if (!Utils.networkConnectionMissing(this,
					getString(R.string.error_network_missing))) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
		case R.id.form_signup_button:
			if (!Utils.networkConnectionMissing(this,
					getString(R.string.error_network_missing))) {
				showForm(FORM_SIGNUP_1);
			}
			break;
		// The prev/next step buttons map as follows: prev_step_1 shows form 1, next_step_2
		// validates step one (it advances later by broadcast), prev_step_2 shows form 2, and
		// next_step_3 validates step two with no view, which advances when both names are filled.
		case R.id.form_signup_go_prev_step_1:
			showForm(FORM_SIGNUP_1);
			break;
		case R.id.form_signup_go_next_step_2:
			validateSignUpStepOne();
			break;
		case R.id.form_signup_go_prev_step_2:
			showForm(FORM_SIGNUP_2);
			break;
		case R.id.form_signup_go_next_step_3:
			validateSignUpStepTwo(null);
			break;

		case R.id.form_signup_finish:
			submitSignupForm();
			break;

		case R.id.form_login_forgot_password:
			showPasswordForm();
			break;
		case R.id.form_login_submit:
			submitLoginForm(true);
			break;

		case R.id.form_password_back:
			goBack();
			break;
		case R.id.form_password_submit:
			submitPasswordForm();
			break;
        case R.id.add_hotel_to_my_guide:
            // A checkbox click caches its state, and other paths refresh it through
            // addHotelToMyGuide.
            mAddHotelToMyGuide = ((CheckBox)v).isChecked();
            break;

		default:
			break;
		}
	}

    protected void loginWithFacebook() {
        // With a valid token, the Facebook UI is skipped. The app login request is sent and
        // onFacebookLoginSuccess fetches the current user right away, without waiting for the
        // broadcast.
        if (StaySessionManager.hasValidFacebookToken()) {
            loginWithFacebookToken();
            onFacebookLoginSuccess();
        }
        else {
            // Otherwise the Facebook login UI starts, and its result reaches mCallback through
            // onActivityResult.
            StaySessionManager.loginWithFacebook(this);
            onFacebookStayLoginStart();
        }
    }

	/**
	 * Returns false once the request has been sent, and true when the user must correct the email.
	 * As the return value of onEditorAction, true consumes the key action.
	 */
	private boolean submitPasswordForm() {
		boolean stayOnForm = true;
		TrackingData trackingData = new TrackingData("ForgotPassword");
		trackingData.setView("ForgotPasswordView");
		trackingData.setProgress("Start");
		Tracker.track(trackingData);
		EditText formPasswordEmail = (EditText) findViewById(R.id.form_password_email);
		if (formPasswordEmail != null && formPasswordEmail.length() > 0
				&& isValidEmail(formPasswordEmail.getText())) {
			Utils.hideSoftKeyboard(this, formPasswordEmail);
			showProgress();
			UserApi.sendResetPasswordLink(formPasswordEmail.getText()
					.toString(), this, new LoginResponseHandler(
					new WeakReference<Context>(this),
					LoginResponseHandler.Action.SEND_RESET_PASSWORD_LINK));
			stayOnForm = false;
		} else {
			shakeAndShowError(R.id.form_password_email_error,
					getString(R.string.error_invalid_email));
			formPasswordEmail.requestFocus();
		}
		return stayOnForm;
	}

	/**
	 * Uses the short toast duration.
	 */
	private void showToast(String text, View view) {
		showToast(text, view, Toast.LENGTH_SHORT);
	}

	/**
	 * Nothing is shown without an anchor view; the toast is positioned relative to it with zero
	 * offsets.
	 */
	private void showToast(String text, View view, int duration) {
		if (view != null) {
			Toast toast = Toast.makeText(this, text, duration);
			ToastUtils.positionToast(toast, view, getWindow(), 0, 0);
			toast.show();
		}
	}

	/**
	 * Checks the fields in order, and only the first failure is toasted. For example, an empty
	 * first name plus a bad email toasts only the first-name error. The password is checked here
	 * only for being non-empty, because its length was already checked in submitSignupForm.
	 */
	private boolean areValidInputs(String firstName, String lastName,
                                   String email, String password) {
        boolean valid = false;

		if (firstName.length() <= 0) {
			showToast(getString(R.string.error_empty_firstname),
					findViewById(R.id.form_signup_submit));
		} else if (lastName.length() <= 0) {
			showToast(getString(R.string.error_empty_lastname),
					findViewById(R.id.form_signup_submit));
		} else if (email.length() <= 0) {
			showToast(getString(R.string.error_empty_email),
					findViewById(R.id.form_signup_submit));
		} else if (!isValidEmail(email)) {
			showToast(getString(R.string.error_invalid_email),
					findViewById(R.id.form_signup_submit));
		} else if (password.length() <= 0) {
			showToast(getString(R.string.error_empty_password),
					findViewById(R.id.form_signup_submit));
		}else
            valid = true;

        return valid;
	}

    /**
     * Shared by the checkbox click handler, the Facebook paths and account creation; it starts
     * false.
     */
    private boolean mAddHotelToMyGuide = false;
    /**
     * Refreshes the cache from the checkbox when that view exists; otherwise it returns the last
     * cached value.
     */
    private boolean addHotelToMyGuide() {
        CheckBox chkBox = (CheckBox)findViewById(R.id.add_hotel_to_my_guide);
        if(chkBox != null) {
            mAddHotelToMyGuide = chkBox.isChecked();
        }
        return mAddHotelToMyGuide;
    }

	/**
	 * Rejects empty input before matching, and requires a full match of
	 * android.util.Patterns.EMAIL_ADDRESS, not a partial match.
	 */
	private boolean isValidEmail(CharSequence target) {
		return (target.length() > 0 && android.util.Patterns.EMAIL_ADDRESS
				.matcher(target).matches());
	}

	/**
	 * Copies the login email into the reset form so the user need not type it again.
	 */
	private void showPasswordForm() {
		EditText formLoginEmail = (EditText) findViewById(R.id.form_login_email);
		EditText formPasswordEmail = (EditText) findViewById(R.id.form_password_email);

		if (formLoginEmail != null && formPasswordEmail != null) {
			formPasswordEmail.setText(formLoginEmail.getText());
		}
		TrackingData trackingData = new TrackingData("ShowForgotPasswordView");
		trackingData.setView("ForgotPasswordView");
		Tracker.track(trackingData);
		showForm(FORM_PASSWORD);
	}

	/**
	 * checkPassword false suppresses the short-password error but still moves focus. For example,
	 * pressing Next on a valid email with an empty password just focuses the password field and
	 * returns true.
	 */
	private boolean submitLoginForm(boolean checkPassword) {
		boolean stayOnForm = true;
		TrackingData trackingData = new TrackingData("Login");
		trackingData.setView("LoginView");
		trackingData.setVia("Stay");
		Tracker.track(trackingData);

		EditText formLoginEmail = (EditText) findViewById(R.id.form_login_email);
		EditText formLoginPassword = (EditText) findViewById(R.id.form_login_password);

		// If either view is missing, nothing happens and the method returns true.
		if (formLoginEmail == null || formLoginPassword == null) {

		} else if (!isValidEmail(formLoginEmail.getText())) {
			shakeAndShowError(R.id.form_login_email_error,
					getString(R.string.error_invalid_email));
			formLoginEmail.requestFocus();
		} else if (formLoginPassword.length() < PASSWORD_MIN_LENGTH) {
			if (checkPassword) {
				shakeAndShowError(R.id.form_login_password_error,
						getString(R.string.error_empty_password));
			}
			formLoginPassword.requestFocus();
		} else {
			Utils.hideSoftKeyboard(this, formLoginPassword);
			showProgress(true);
			SessionApi.loginWithEmail(formLoginEmail.getText().toString(),
					formLoginPassword.getText().toString(), this,
					new LoginResponseHandler(
							new WeakReference<Context>(this),
							LoginResponseHandler.Action.LOGIN_WITH_STAY));
			// Returning false means the request is in flight; the result arrives as a
			// LOGIN_WITH_STAY broadcast.
			stayOnForm = false;
		}

		return stayOnForm;
	}

	/**
	 * Starts at the index form and is changed only by showForm.
	 */
	private int mCurrentForm = FORM_INDEX;

	/**
	 * The chosen form becomes visible and every other form is hidden. FORM_PASSWORD also keeps
	 * FORM_LOGIN visible, so showForm(FORM_PASSWORD) leaves login and password shown and the rest
	 * gone. Focus then moves to the first field of the target form, and FORM_INDEX gets no focus.
	 */
	private void showForm(int id) {
		mCurrentForm = id;
		for (int formID : Arrays
				.asList(FORM_SIGNUP_1, FORM_SIGNUP_2,
						FORM_SIGNUP_3, FORM_LOGIN, FORM_INDEX,
						FORM_PASSWORD)) {
			View form = findViewById(formID);
			if (form != null) {
				form.setVisibility((formID == id || (formID == FORM_LOGIN && id == FORM_PASSWORD)) ? View.VISIBLE : View.GONE);
			}
		}

		switch (id) {
		case FORM_SIGNUP_1:
			requestFocusAndShowSoftKeyPad(R.id.form_signup_email);
			break;
		case FORM_SIGNUP_2:
			requestFocusAndShowSoftKeyPad(R.id.form_signup_first_name);
			break;
		case FORM_SIGNUP_3:
			requestFocusAndShowSoftKeyPad(R.id.form_signup_password);
			break;
		case FORM_LOGIN:
			requestFocusAndShowSoftKeyPad(R.id.form_login_email);
			break;
		case FORM_PASSWORD:
			requestFocusAndShowSoftKeyPad(R.id.form_password_email);
			break;
		default:
        }

	}

	/**
	 * Returns false on the index form or any other unlisted form, so onBackPressed falls through
	 * to the default behaviour. Leaving signup step 1 clears all signup input and error text,
	 * while steps 2 and 3 keep what was typed.
	 */
	private boolean goBack() {
		boolean stayOnForm = true;

		switch (mCurrentForm) {
		case FORM_SIGNUP_1:
			clearAllSignupInputs();
			showForm(FORM_INDEX);
			break;
		case FORM_SIGNUP_2:
			showForm(FORM_SIGNUP_1);
			break;
		case FORM_SIGNUP_3:
			showForm(FORM_SIGNUP_2);
			break;
		case FORM_LOGIN:
			showForm(FORM_INDEX);
            Utils.hideSoftKeyboard(this, R.id.form_login_email);
			break;
		case FORM_PASSWORD:
			showForm(FORM_LOGIN);
            Utils.hideSoftKeyboard(this, R.id.form_login_email);
			break;
		default:
			stayOnForm = false;
			break;
		}
		return stayOnForm;
	}

	public void onFacebookLoginSuccess() {
        ContentManager contentMgr = ContentManager.getInstance();
        contentMgr.fetchCurrentUser();
	}

	@Override
	protected void onDestroy() {
		if (mBroadcastManager != null)
		{
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
		// The receiver is unregistered before teardown so broadcasts no longer reach this
		// activity, and pending tracking is flushed.
		Tracker.flush();
        super.onDestroy();
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the NEXT, GO and DONE actions are handled; any other action returns false.
		if (actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			switch (mCurrentForm) {
			case FORM_SIGNUP_1:
				handled = validateSignUpStepOne();
				break;
			case FORM_SIGNUP_2:
				handled = validateSignUpStepTwo(v);
				break;
			case FORM_SIGNUP_3:
				handled = submitSignupForm();
				break;
			case FORM_LOGIN:
				// On the login form, the email field passes checkPassword false and the password
				// field passes true.
				handled = v.getId() != R.id.form_login_email;
				handled = submitLoginForm(handled);
				break;
			case FORM_PASSWORD:
				handled = submitPasswordForm();
				break;
			default:
			}
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		if (!goBack()) {
			super.onBackPressed();
		}
	}

	private void clearAllSignupInputs() {
		setEditText(R.id.form_signup_email, "");
		setTextView(R.id.form_signup_1_error, "");
		setEditText(R.id.form_signup_first_name, "");
		setTextView(R.id.form_signup_2_first_name_error, "");
		setEditText(R.id.form_signup_last_name, "");
		setTextView(R.id.form_signup_2_last_name_error, "");
		setEditText(R.id.form_signup_password, "");
		setTextView(R.id.form_signup_3_password_name_error, "");

	}

	/**
	 * Always returns true, so the key action is consumed. A valid email starts an asynchronous
	 * server check whose CONTENT_USER_VALIDATION broadcast either advances the form or shows the
	 * error.
	 */
	private boolean validateSignUpStepOne() {
		EditText formSignupEmail = (EditText) findViewById(R.id.form_signup_email);
		if(formSignupEmail != null) {
			if (!isValidEmail(formSignupEmail.getText())) {
				shakeAndShowError(R.id.form_signup_1_error,
						getString(R.string.error_invalid_email));
			} else {
				ContentManager.getInstance().validateUserFields(formSignupEmail.getText().toString());
				hideErrorView(R.id.form_signup_1_error);
				showProgress();
			}
		}

		return true;
	}

	/**
	 * With no view (the button), both names are checked and the form advances to step 3. From the
	 * first-name field with a filled name, for example "Ann", the method returns false so the
	 * default NEXT action moves focus to the following field. From the last-name field, both names
	 * are checked and the form advances.
	 */
	private boolean validateSignUpStepTwo(View currentView) {
		boolean stayOnForm = true;
		EditText formSignupFirstName = (EditText) findViewById(R.id.form_signup_first_name);
		EditText formSignupLastName = (EditText) findViewById(R.id.form_signup_last_name);

		if (formSignupFirstName != null || formSignupLastName != null) {
			hideErrorView(R.id.form_signup_2_last_name_error);
			hideErrorView(R.id.form_signup_2_first_name_error);
			if (formSignupFirstName.getText().toString().trim().length() == 0) {
				shakeAndShowError(R.id.form_signup_2_first_name_error, getString(R.string.error_empty_firstname));
				formSignupFirstName.requestFocus();
			} else if (currentView == null ||
					(currentView != null && currentView.getId() != formSignupFirstName.getId())) {
				if (formSignupLastName.getText().toString().trim().length() == 0) {
					shakeAndShowError(R.id.form_signup_2_last_name_error,
							getString(R.string.error_empty_lastname));
					formSignupLastName.requestFocus();
				} else {
					if (currentView == null || (currentView != null &&
							currentView.getId() == R.id.form_signup_last_name)) {
						showForm(FORM_SIGNUP_3);
					}
					stayOnForm = false;
				}
			} else {
				stayOnForm = false;
			}
		}
		return stayOnForm;
	}

	/**
	 * A short password stays on the form with an error. Otherwise the checkbox choice is stored in
	 * ContentManager and ToCAcceptanceActivity is launched, and the account is created in
	 * onActivityResult. The method returns false only when views are missing or the network is
	 * unavailable.
	 */
	private boolean submitSignupForm() {
		boolean stayOnForm = true;

		EditText formSignupPassword = (EditText) findViewById(R.id.form_signup_password);
		if (formSignupPassword != null && formSignupPassword.getText() != null
				&& formSignupPassword.getText().length() < PASSWORD_MIN_LENGTH) {
			shakeAndShowError(R.id.form_signup_3_password_name_error,
					getString(R.string.error_password));
		} else {
			hideErrorView(R.id.form_signup_3_password_name_error);
            ContentManager.getInstance().setSignUpWithSuggestedVenue(addHotelToMyGuide());
            EditText formSignupFirstName = (EditText) findViewById(R.id.form_signup_first_name);
            EditText formSignupLastName = (EditText) findViewById(R.id.form_signup_last_name);
            EditText formSignupEmail = (EditText) findViewById(R.id.form_signup_email);
            EditText formSignupPassword1 = (EditText) findViewById(R.id.form_signup_password);

            if (formSignupFirstName == null || formSignupLastName == null || formSignupEmail == null || formSignupPassword1 == null) {
                stayOnForm = false;
            } else if (!Utils.networkConnectionMissing(this,
                    getString(R.string.error_network_missing))) {
                Utils.hideSoftKeyboard(this, formSignupPassword1);
                showProgress();
                Intent tocAcceptance = new Intent(getApplication(),
                        ToCAcceptanceActivity.class);
                this.startActivityForResult(tocAcceptance,
                        ToCAcceptanceActivity.TOC_ACCEPT_AND_CREATE_ACCOUNT);

            } else {
                stayOnForm = false;
            }
        }
		return stayOnForm;
	}

	/**
	 * Runs on every layout pass of any registered container, but acts only for the current signup
	 * or login form; the index and password forms are not handled.
	 */
	@Override
	public void onGlobalLayout() {

		switch (mCurrentForm) {
		case FORM_SIGNUP_1:
			setNevigationYPosition(R.id.form_signup_1, R.id.form_signup_nevigation_bar);
			break;
		case FORM_SIGNUP_2:
			setNevigationYPosition(R.id.form_signup_2, R.id.form_signup_2_nevigation_bar);
			break;
		case FORM_SIGNUP_3:
			setNevigationYPosition(R.id.form_signup_3, R.id.form_signup_3_navigation_bar);
			break;
		case FORM_LOGIN:
			setNevigationYPosition(R.id.form_login, R.id.form_login_nevigation_bar);
			break;
		default:
		}
	}

	private int mNevigationBarHeight = 0;

	/**
	 * The bar is placed at the visible frame height minus its own height, which pins it to the
	 * bottom of the visible area above the keyboard. For example, a 1000-pixel visible frame and a
	 * 120-pixel bar give y = 880. It moves only when that position is positive and differs from
	 * the stored field.
	 */
	private void setNevigationYPosition(int form, int layout){
		View formRootView = findViewById(form);
		View formSignupNevigationBar = findViewById(layout);
		if (formRootView != null && formSignupNevigationBar != null) {
			Rect r = new Rect();

			formRootView.getWindowVisibleDisplayFrame(r);
			int nevigationBarHeight = (r.bottom - r.top)
					- formSignupNevigationBar.getHeight();

			if (mNevigationBarHeight != nevigationBarHeight
					&& nevigationBarHeight > 0) {
				mNevigationBarHeight = formSignupNevigationBar.getHeight();
				formSignupNevigationBar.setY(nevigationBarHeight);
			}
		}
	}
}
