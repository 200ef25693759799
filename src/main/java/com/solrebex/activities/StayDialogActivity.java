package com.solrebex.activities;

/**
 * Base for the activities shown as dialogs (a floating dialog theme in the manifest). Subclasses
 * request FEATURE_NO_TITLE before setting their content.
 */
public class StayDialogActivity extends StayActivity {
}
