/*
 * Layout that inflates a progress spinner and sets its visibility from a load state, which starts
 * as LOADING when the view is built.
 */
package com.solrebex.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solrebex.R;

public class ProgressWheel extends RelativeLayout {
    private LoadState state;

    /**
     * The states differ only in how updateView treats the spinner's visibility.
     */
    public static enum LoadState {
        LOADING, FAILURE,
        SUCCESS, EMPTY, DONE
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = LoadState.LOADING;

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wheel_item, this);
        // Runs after inflation because updateView looks up the spinner inside the inflated layout.
        updateView();
    }

    private LoadState getLoadState() {
        return state;
    }

    private void updateView() {

        final ProgressBar progress = (ProgressBar)findViewById(R.id.wheel_item_progress);

        final LoadState state = getLoadState();
        // LOADING shows the spinner; FAILURE, SUCCESS and EMPTY hide it but keep its space; DONE
        // removes it from layout entirely.
        switch (state) {
            case LOADING:
                progress.setVisibility(View.VISIBLE);
                break;
            case FAILURE:
                progress.setVisibility(View.INVISIBLE);
                break;
            case SUCCESS:
                progress.setVisibility(View.INVISIBLE);
                break;
            case EMPTY:
                progress.setVisibility(View.INVISIBLE);
                break;
            case DONE:
                progress.setVisibility(View.GONE);
                break;
        }

    }
}
