package com.solrebex.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import com.solrebex.models.SearchSuggestionModel;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchFragmentTest extends ServerTest {
    /** Job 6: the city search; typed text brings suggestions, the search key the places found. */
    @Test
    public void citySearchFindsPlaces() {
        CitiesActivity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        StayHandlers.onSearchClicked(launcher.getSupportFragmentManager().findFragmentById(android.R.id.content), "1");
        Activity search = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View root = search.getWindow().getDecorView();
        AutoCompleteTextView editor = (AutoCompleteTextView) search.findViewById(R.id.editor);
        editor.setText("Beer");
        waitFor("a suggestion", () -> {
            for (int i = 0; editor.getAdapter() != null && i < editor.getAdapter().getCount(); i++) {
                if ("Brugs Beertje".equals(((SearchSuggestionModel) editor.getAdapter().getItem(i)).getName())) return true;
            }
            return false;
        });
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the place found", () -> Screen.texts(root).contains("Three hundred Belgian beers"));
    }
}
