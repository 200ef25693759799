/*
 * Shows one category filter as a checkbox, with an optional title above it. setItem binds a filter
 * model to the row. Checking the box writes the new state back into that model, then calls the
 * click listener given to the constructor, passing the checkbox as the view.
 */
package com.solrebex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.adapters.CategoryFilterAdapter;

public class CategoryFilterItemView extends FrameLayout implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "CategoryFilterItemView";
    private static final int LAYOUT = R.layout.category_filter_item_view;
    private CategoryFilterAdapter.CategoryFilter item;
    private View.OnClickListener mListener;
    private TextView title;
    private CheckBox checkbox;

    public CategoryFilterItemView(Context context, View.OnClickListener listener) {
        super(context);
        this.mListener = listener;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);
        title = (TextView)findViewById(R.id.title);
        checkbox = (CheckBox)findViewById(R.id.filter);
    }

    /**
     * The checked-change listener is removed while the model's state is applied, so binding a
     * reused row neither writes back to the model nor fires the outer listener; it is attached
     * again afterwards. item must be non-null. The title hides only when it is null, so an empty
     * string stays visible.
     */
    public void setItem(CategoryFilterAdapter.CategoryFilter item) {
        this.item = item;
        if (checkbox != null) {
            checkbox.setText(this.item.getName());
            checkbox.setOnCheckedChangeListener(null);
            updateCheckbox(this.item.isChecked());
            checkbox.setOnCheckedChangeListener(this);
        }
        if (title != null) {
            title.setText(this.item.getTitle());
            title.setVisibility(this.item.getTitle() == null?GONE:VISIBLE);
        }
    }

    /**
     * Stores the state in the bound item before notifying, so the listener already sees the
     * updated model; setting the checkbox to the value it already has changes nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        item.setChecked(isChecked);
        updateCheckbox(isChecked);
        if (mListener != null) {
            mListener.onClick(buttonView);
        }
    }

    private void updateCheckbox(boolean check) {
        if (checkbox != null)
            checkbox.setChecked(check);
    }
}
