/*
 * Turns a flat list of guides into list rows, using the DisplayMode strategy picked at
 * construction. Each mode groups guides into GuideItems with a fixed size and a layout resource.
 * The layout's index in LAYOUTS becomes the row's view type. setGuides rebuilds the rows with the
 * same mode, so the mode cannot change after construction.
 */
package com.solrebex.adapters;

import android.content.Context;

import com.solrebex.R;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.views.GuideItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GuideListAdapter extends GuideBaseAdapter {

    private static final String TAG = "GuideListAdapter";

    private static final int LAYOUT_GUIDES_COLUMN_2 = R.layout.guide_list_2_items_view;
    private static final int LAYOUT_GUIDES_COLUMN_3 = R.layout.guide_grid_3_items_view;
    private static final int LAYOUT_GUIDES_FEATURED = R.layout.guide_list_feature_item_view;
    private static final int LAYOUT_GUIDES_FEATURED_LEFT = R.layout.guide_grid_feature_item_view;
    private static final int LAYOUT_GUIDES_MY_GUIDES = R.layout.guide_list_my_guide_item_view;
    /**
     * The order of this list fixes the view type id of each layout, and its size is the view type
     * count. Every layout a DisplayMode assigns must be in this list.
     */
    private final static List<Integer> LAYOUTS = new ArrayList<>(Arrays.asList(
            LAYOUT_GUIDES_COLUMN_2,
            LAYOUT_GUIDES_FEATURED,
            LAYOUT_GUIDES_COLUMN_3,
            LAYOUT_GUIDES_FEATURED_LEFT,
            LAYOUT_GUIDES_MY_GUIDES)
    );

    private DisplayMode mode;
    private GuideItemView.GuideItemSettings mSettings;

    public GuideListAdapter(Context context, List<GuideModel> data, String cityId,
                            boolean syncAllImages, DisplayMode displayMode, boolean displayGuideExtraInfo) {
        // The rows can be built before the fields are set because every builder is static and uses
        // only its arguments.
        super(context, displayMode.buildItems(data));
        mode = displayMode;
        CityModel city = ContentManager.getInstance().getCity(cityId);
        mSettings = new GuideItemView.GuideItemSettings(city == null ? null : city.getSecondaryImage(),
                syncAllImages, null);
        mSettings.setDisplayGuideExtraInfo(displayGuideExtraInfo);
        // This mode lays out rows exactly like ALL_LARGE_SINGLE; the overlay set here is the only
        // difference.
        mSettings.setShowGuideOverlay(displayMode.equals(DisplayMode.ALL_LARGE_SINGLE_WITH_OVERLAY));
        mSettings.setDisplayGuideTheme(city != null);
    }

    public void setGuides(List<GuideModel> guides) {
        set(mode.buildItems(guides));
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUTS.size();
    }

    @Override
    public int getItemViewType(int position) {
        return LAYOUTS.indexOf(getItem(position).layout);
    }

    @Override
    public GuideItemView.GuideItemSettings getItemSettings() {
        return mSettings;
    }

    /**
     * Each constant is a row-building strategy. The constructor passes the guides through the
     * chosen strategy, and setGuides passes them through it again.
     */
    public enum DisplayMode implements GuideItemBuilder {
        ALL_SMALL {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                return buildAllWithLayout(guides, LAYOUT_GUIDES_COLUMN_2, 2);
            }
        },
        ALL_LARGE {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                return buildAllWithLayout(guides, LAYOUT_GUIDES_FEATURED, 2);
            }
        },
        ALL_LARGE_SINGLE {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                return buildAllWithLayout(guides, LAYOUT_GUIDES_MY_GUIDES, 1);
            }
        },
        ALL_LARGE_SINGLE_WITH_OVERLAY {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                return ALL_LARGE_SINGLE.buildItems(guides);
            }
        },
        LARGE_IF_LESS_THAN_4 {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                // For example, three guides give two large rows holding 2 and 1 guides, while four
                // guides give two small rows holding 2 each.
                return guides.size() < 4 ? ALL_LARGE.buildItems(guides) : ALL_SMALL.buildItems(guides);
            }
        },
        USE_MODEL_HINT {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                return buildUsingModelHints(guides);
            }
        },
        FOUR_SMALL_ONE_LARGE {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                return build4Small1Large(guides);
            }
        },
        GRID {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                return buildGrid(guides);
            }
        };
    }

    /**
     * Rows are filled in input order, and a new row starts whenever the current one cannot take
     * the guide, so only the last row may be short.
     */
    protected static List<GuideItem> buildAllWithLayout(List<GuideModel> guides, int layout, int max) {
        List<GuideItem> items = new ArrayList<>();
        GuideItem item = null;
        for (GuideModel guide : guides) {
            if (item == null || !item.canAddItem(guide)) {
                item = new GuideItem(max);
                item.layout = layout;
                items.add(item);
            }
            item.addItem(guide);
        }
        return items;
    }

    protected static List<GuideItem> build4Small1Large(List<GuideModel> guides) {
        List<GuideItem> items = new ArrayList<>();
        GuideItem item = null;
        int i = 0;
        for (GuideModel guide : guides) {
            if (item == null || !item.canAddItem(guide)) {
                i++;
                // Every third row is a single large feature. For example, seven guides give rows
                // of 2, 2, 1 and 2, so four small guides come before each large one.
                boolean small = i % 3 != 0;
                item = new GuideItem(small ? 2 : 1);
                item.layout = small ? LAYOUT_GUIDES_COLUMN_2 : LAYOUT_GUIDES_FEATURED;
                items.add(item);
            }
            item.addItem(guide);
        }
        return items;
    }

    protected static List<GuideItem> buildUsingModelHints(List<GuideModel> guides) {
        List<GuideItem> items = new ArrayList<>();
        GuideItem item = null;
        for (GuideModel guide : guides) {
            // A highlighted guide always gets a featured row of its own. The open pair row is
            // kept, so with A, highlighted B and C in that order, the rows are [A, C] followed by
            // [B].
            if (guide.getHighlighted()) {
                GuideItem feature = new GuideItem(1);
                feature.layout = LAYOUT_GUIDES_FEATURED;
                feature.addItem(guide);
                items.add(feature);
            } else {
                if (item == null || !item.canAddItem(guide)) {
                    item = new GuideItem(2);
                    item.layout = LAYOUT_GUIDES_COLUMN_2;
                    items.add(item);
                }
                item.addItem(guide);
            }
        }
        return items;
    }

    protected static List<GuideItem> buildGrid(List<GuideModel> guides) {
        List<GuideItem> items = new ArrayList<>();
        GuideItem item = null;
        int i = 0;
        for (GuideModel guide : guides) {
            if (item == null || !item.canAddItem(guide)) {
                item = new GuideItem(3);
                // Rows 1, 4, 7 and so on use the featured-left layout and the rest use three
                // columns; every row holds three guides.
                item.layout = i++ % 3 == 0 ? LAYOUT_GUIDES_FEATURED_LEFT : LAYOUT_GUIDES_COLUMN_3;
                items.add(item);
            }
            item.addItem(guide);
        }
        return items;
    }

    private interface GuideItemBuilder {

        List<GuideItem> buildItems(List<GuideModel> guides);
    }
}
