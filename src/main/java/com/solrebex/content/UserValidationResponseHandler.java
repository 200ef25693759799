package com.solrebex.content;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrebex.models.Parser;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

/**
 * Broadcast a message indicating a user field validation (e.g. email address)
 * has succeeded or failed.
 * 
 */
public class UserValidationResponseHandler extends ContentResponseHandler {

  public static final String USER_VALIDATION_FIELD_NAME = "com.solrebex.api.USER_VALIDATION_FIELD_NAME";
  public static final String USER_VALIDATION_FIELD_VALUE = "com.solrebex.api.USER_VALIDATION_FIELD_VALUE";
  public static final String USER_VALIDATION_MESSAGE = "com.solrebex.api.USER_VALIDATION_MESSAGE";

  /**
   * The validated email; every broadcast carries it as the field value, and when it is null or
   * empty a parsed response sends no broadcast.
   */
  final String mEmail;

  UserValidationResponseHandler(WeakReference<ContentManager> r, String email) {
    super(r);
    mEmail = email;
  }

  @Override
  public void onSuccess(String content) {
    parseValidationDetails(content);
  }

  @Override
  public void onFailure(Throwable e, String content) {
    super.onFailure(e, content);

    // Post the error
    mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.CONTENT_USER_VALIDATION_FAILED", mEmail + ":" + e.getMessage());
    // The failure goes out twice: through the cache manager as "email:message", and as a local
    // broadcast for the "Email" field.
    broadcast("com.solrebex.content.CONTENT_USER_VALIDATION_FAILED", "Email", e.getMessage());
  }

  /**
   * Parses the validation response and broadcasts success, or failure with the first message for the email field.
   */
  private void parseValidationDetails(String content) {
    Parser p = new Parser(new Parser.StructureHandler() {
      @Override
      public Object onMapComplete(Stack<Parser.State> parseStack,
          Map<String, Object> map) {

        // With a non-empty email, a response that lacks the "Email" key counts as success and
        // carries an empty message.
        if (mEmail != null && mEmail.length() > 0) {
          List<String> emailMessages = (List<String>)map.get("Email");
  
          // Failure depends only on the "Email" list being present, so an empty list still sends
          // FAILED, with "" as the message.
          broadcast(emailMessages != null ? "com.solrebex.content.CONTENT_USER_VALIDATION_FAILED" : "com.solrebex.content.CONTENT_USER_VALIDATION_SUCCESS",
              "Email",
              emailMessages != null && emailMessages.size() > 0 ? emailMessages.get(0) : "");
          
        } 

        return super.onMapComplete(parseStack, map);
      }
    });
    // If the parser cannot be queued, the response is dropped and no broadcast is sent.
    try {
      p.execute(new String[] { content });
    } catch (RejectedExecutionException e) {
    }
  }

  /**
   * Create a notification for a success or error on field.
   * @param action the broadcast action
   * @param name the validated field name
   * @param value the validation message
   */
  private void broadcast(String action, String name, String value) {
    // The content manager is held weakly; once it is collected, nothing is broadcast.
    if (mContentManager.get() != null) {
      LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(mContentManager.get().getContext()); 
      if (localManager != null) {
        Intent local = new Intent(action);
        local.putExtra(USER_VALIDATION_FIELD_NAME, name);
        // The field value is always mEmail; the value argument goes into the message extra.
        local.putExtra(USER_VALIDATION_FIELD_VALUE, mEmail);
        local.putExtra(USER_VALIDATION_MESSAGE, value);
        localManager.sendBroadcast(local);
      }
    }
  }

}
