/*
 * Covers two search paths. On a phone, StayHandlers.onSearchClicked opens the city search in a
 * StaySingleFragmentActivity, and the editor's search action and back key are driven by hand. On a
 * tablet layout, the global search field of CitiesActivity's top-level fragment is used, and the
 * search is repeated after that fragment is detached and attached again.
 */
package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import com.solrebex.models.SearchSuggestionModel;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class SearchFragmentTest extends ServerTest {
    /** The city search; typed text brings suggestions, the search key the places found. */
    @Test
    public void citySearchFindsPlaces() {
        CitiesActivity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        // The fragment at android.R.id.content is the top-level fragment of the cities screen, and
        // the handler starts the search screen for city 1 from it.
        StayHandlers.onSearchClicked(launcher.getSupportFragmentManager().findFragmentById(android.R.id.content), "1");
        Activity search = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View root = search.getWindow().getDecorView();
        AutoCompleteTextView editor = (AutoCompleteTextView) search.findViewById(R.id.editor);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the search key on the empty field: the help stays
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_help_text_views).getVisibility());
        editor.setText("Beer");
        waitFor("a suggestion", () -> {
            // The adapter may still be null before the first suggestions arrive, so the loop
            // checks it on each pass and casts each item to SearchSuggestionModel.
            for (int i = 0; editor.getAdapter() != null && i < editor.getAdapter().getCount(); i++) {
                if ("Brugs Beertje".equals(((SearchSuggestionModel) editor.getAdapter().getItem(i)).getName())) return true;
            }
            return false;
        });
        // With text in the field, the same search action now runs the search instead of leaving
        // the help shown.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the place found", () -> Screen.texts(root).contains("Three hundred Belgian beers"));
        editor.requestFocus(); // back on the editor (keyboard hidden) leaves once: on the down, not again on the up
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(search.isFinishing());
        // This clears the finishing flag the down set, so the next assertion shows only what the
        // up does.
        shadowOf(search).resetIsFinishing();
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(search.isFinishing());
    }

    /** The search on a tablet: the top level's global search lists the guides found under Guides; so again once the top level's view is made again (as a host's detach and attach do). */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletGlobalSearchFindsGuides() {
        // Signs in before the launcher is built, so the top level starts as a signed-in user.
        AppData.login("traveler@example.com");
        CitiesActivity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        View root = launcher.getWindow().getDecorView();
        waitFor("a hot-list guide", () -> Screen.texts(root).contains("Altstadt food walk"));
        EditText search = (EditText) launcher.findViewById(R.id.search_field);
        search.setText("beer");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The expected text assumes Screen.texts puts the Guides header and each guide title on
        // lines of their own.
        waitFor("the guide found", () -> Screen.texts(root).contains("Guides\nBeer and chocolate\n"));
        FragmentManager fm = launcher.getSupportFragmentManager();
        Fragment topLevel = fm.findFragmentById(android.R.id.content);
        // Detaching with commitNow destroys the fragment's view at once, and attaching makes a new
        // one.
        fm.beginTransaction().detach(topLevel).commitNow();
        fm.beginTransaction().attach(topLevel).commitNow();
        // The field found earlier belonged to the destroyed view, so it is looked up again in the
        // new one.
        search = (EditText) launcher.findViewById(R.id.search_field);
        search.setText("altstadt");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the other guide found", () -> Screen.texts(root).contains("Guides\nAltstadt food walk\n"));
    }
}
