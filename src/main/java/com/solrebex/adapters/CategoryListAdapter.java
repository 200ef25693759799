/*
 * Shows CategoryModel items with a given row layout, using plural or singular names, and an icon
 * that is an ImageView drawable or a TextView font glyph depending on the type of the layout's
 * icon view. Font icons are sized from the item width delivered through onParentMeasure. Rows
 * built before that width is known cannot be sized, so the icon of a freshly inflated row 0 is
 * remembered and resized when the measure arrives.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.Dimensions;
import com.solrebex.R;
import com.solrebex.models.CategoryModel;

import java.util.List;

/**
 * CategoryListAdapter.
 */
public class CategoryListAdapter extends ArrayAdapter<CategoryModel> implements Dimensions.OnParentMeasure {

    private static final String TAG = "CategoryListAdapter";

    private final LayoutInflater mLayoutInflater;
    /**
     * Screen density, used to turn the pixel item width into a text size.
     */
    private final float displayDensity;
    /**
     * Zero until onParentMeasure runs; while zero, updateFontIconSize leaves icons unchanged.
     */
    private int mItemWidth;
    private int mViewResourceId;
    private boolean mUsePlural;
    /**
     * Font icon of a freshly inflated row 0, kept only until the next onParentMeasure.
     */
    private TextView firstItemView;

    /**
     * Constructor. Draws the category list view item based
     * on the value of mUsePlural.
     *
     * @param context        Context
     * @param textViewResourceId int
     * @param objects            List
     * @param usePlural          boolean
     */
    public CategoryListAdapter(Context context,
                               int textViewResourceId,
                               List<CategoryModel> objects,
                               boolean usePlural) {
        super(context, textViewResourceId, objects);
        mLayoutInflater = LayoutInflater.from(context);
        mUsePlural = usePlural;
        mViewResourceId = textViewResourceId;

        // Density is read once from the default display and stays fixed for this adapter.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        displayDensity = metrics.density;
    }

    @Override
    public void onParentMeasure(Dimensions dimensions) {
        // Recomputes the width for the current column count and resizes the remembered icon;
        // clearing it means a later measure resizes that row only if row 0 is inflated again.
        mItemWidth = dimensions.calculateItemWidth(dimensions.columns);
        updateFontIconSize(firstItemView);
        firstItemView = null;
    }

    /**
     * Sets the items.
     *
     * @param items List
     */
    public void set(List<CategoryModel> items) {
        // Notification is switched off while refilling so observers get one change notice instead
        // of one per add; notifyDataSetChanged turns automatic notification back on.
        setNotifyOnChange(false);
        clear();
        for (CategoryModel item : items) {
            this.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        CategoryModel category;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mViewResourceId, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.categories_item_title);
            // The layout decides the icon kind: an ImageView gets a drawable from
            // getCategoryResId, a TextView gets a font glyph, and only the matching holder field
            // is set.
            View icon = convertView.findViewById(R.id.categories_item_icon);
            if (icon instanceof ImageView) {
                holder.image = (ImageView) icon;
            }
            if (icon instanceof TextView) {
                holder.fontIcon = (TextView) icon;
                updateFontIconSize(holder.fontIcon);
                // Only a freshly inflated row 0 is remembered, since its icon may have been built
                // before any width was known.
                if (position == 0) firstItemView = holder.fontIcon;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        category = getItem(position);
        // With a null category or id the row keeps whatever the recycled view showed.
        if ((category != null) && (category.getID() != null)) {
            holder.title
                    .setText((mUsePlural) ? category.getPluralName() : category.getSingularName());
            if (holder.image != null) {
                holder.image
                        .setImageResource(getCategoryResId(category.getID()));
            }
            if (holder.fontIcon != null) {
                holder.fontIcon.setText(CategoryModel.getCategoryFontIconString(getContext(), category.getID()));
            }
        }
        return convertView;
    }

    private void updateFontIconSize(TextView fontIcon) {
        final float divisor = 2.0F;
        if (mItemWidth > 0 && fontIcon != null) {
            // setTextSize(float) takes scaled pixels, so the pixel width is divided by density; an
            // item width of 300 px at density 2.0 gives 300 / 2 / 2 = 75.
            fontIcon.setTextSize(mItemWidth / divisor / displayDensity);
        }
    }

    /**
     * ViewHolder.
     */
    static class ViewHolder {
        TextView fontIcon;
        ImageView image;
        TextView title;
    }

    /**
     * Returns drawable resource depending on category id.
     *
     * @param categoryID String
     * @return int
     */
    public static int getCategoryResId(String categoryID) {
        int id;
        int category = 0;
        // A null or non-numeric id leaves category at 0, which falls to the default drawable; "07"
        // parses to 7 and picks cat07, while "x" picks the other drawable.
        try {
            category = Integer.parseInt(categoryID);
        } catch (NumberFormatException ignored) {
        }
        switch(category) {
            case 1:
                id = R.drawable.categories_scaled_cat01;
                break;
            case 2:
                id = R.drawable.categories_scaled_cat02;
                break;
            case 3:
                id = R.drawable.categories_scaled_cat03;
                break;
            case 4:
                id = R.drawable.categories_scaled_cat04;
                break;
            case 5:
                id = R.drawable.categories_scaled_cat05;
                break;
            case 6:
                id = R.drawable.categories_scaled_cat06;
                break;
            case 7:
                id = R.drawable.categories_scaled_cat07;
                break;
            case 8:
                id = R.drawable.categories_scaled_cat08;
                break;
            case 9:
                id = R.drawable.categories_scaled_cat09;
                break;
            case 10:
                id = R.drawable.categories_scaled_cat10;
                break;
            case 11:
                id = R.drawable.categories_scaled_cat11;
                break;
            case 12:
                id = R.drawable.categories_scaled_cat12;
                break;
            // A CategoryModel constant; as a case label it must be a compile-time constant
            // distinct from 1 to 12.
            case CategoryModel.LocalCategoryFacebookInt:
                id = R.drawable.categories_scaled_facebook;
                break;
            default:
                id = R.drawable.categories_scaled_other;
        }
        return id;
    }
}
