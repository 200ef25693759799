/*
 * Binds a CategoryModel to a category row in a RecyclerView: newInstance caches the row's icon and
 * title views in the row's tag, and setItem fills them and routes row clicks to the listener.
 */
package com.solrebex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.CategoryModel;

public class CategoryItemRecyclerViewHolder extends RecyclerView.ViewHolder {

    public static class CategoryViewHolder {
        TextView fontIcon;
        TextView title;
    }

    /**
     * Static, so every holder uses the listener passed to the most recent newInstance call.
     */
    private static OnItemClickListener<CategoryModel> mOnClickListener;

    public CategoryItemRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public static CategoryItemRecyclerViewHolder newInstance(View parent, final OnItemClickListener<CategoryModel> onItemClickListener) {
        CategoryItemRecyclerViewHolder.mOnClickListener = onItemClickListener;

        CategoryViewHolder viewHolder = new CategoryViewHolder();
        viewHolder.fontIcon = (TextView) parent.findViewById(R.id.categories_item_icon);
        viewHolder.title = (TextView) parent.findViewById(R.id.categories_item_title);
        // The tag holds the looked-up views so setItem reads them instead of searching the row
        // again.
        parent.setTag(viewHolder);
        return new CategoryItemRecyclerViewHolder(parent);
    }

    public void setItem(final CategoryModel category) {

        if (itemView == null) {
            return;
        }

        //Retrieve the Holder
        CategoryViewHolder viewHolder = (CategoryViewHolder) itemView.getTag();

        //Update values
        if (viewHolder != null) {
            // With a null category or id the row keeps its previous text, but the click listener
            // below is still replaced.
            if (category != null && category.getID() != null) {
                if (viewHolder.title != null) {
                    viewHolder.title.setText(category.getPluralName());
                }

                if (viewHolder.fontIcon != null) {
                    // The icon is font text looked up from the category id, not a drawable.
                    viewHolder.fontIcon.setText(CategoryModel.getCategoryFontIconString(itemView.getContext(), category.getID()));
                }
            }
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the clicked view and the category given to this setItem call.
                mOnClickListener.onItemClick(view, category);
            }
        });
    }
}
