/*
 * Builds the rows of a city guide grid by passing guides through a fixed sequence of sections:
 * favorites, food and coffee, shopping, editor picks, after dark, local experts, then everything
 * left over. Each section takes the guides it claims out of a shared working copy of the input, so
 * later sections only see what earlier ones left. Each row is a GuideItem tagged with a layout
 * resource that also decides its view type. A final local experts section is built from the full
 * input, and getView renders it with LocalExpertsView instead of the base row view.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.ImmutableMap;
import com.solrebex.R;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.views.GuideItemView;
import com.solrebex.views.LocalExpertsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideGridAdapter extends GuideBaseAdapter {

    /**
     * Predicate that decides whether a guide belongs in the section being built by
     * buildGuidesWithFilter.
     */
    private interface GuideFilter {

        boolean canAddGuide(GuideModel guide);
    }

    private static final String TAG = "GuideGridAdapter";

    private static final int LAYOUT_GUIDES_COLUMN_3 = R.layout.guide_grid_3_items_view;
    private static final int LAYOUT_GUIDES_FEATURED = R.layout.guide_grid_feature_item_view;
    private static final int LAYOUT_LOCAL_EXPERTS_SECTION = R.layout.local_experts_section;

    /**
     * Guides per row for each layout. The local experts entry holds -1 because that row is sized
     * from the author count instead, and buildGuidesWithFilter never looks it up.
     */
    private final static Map<Integer, Integer> LAYOUT_GUIDE_COUNT = ImmutableMap.of(
            LAYOUT_GUIDES_COLUMN_3, 3,
            LAYOUT_GUIDES_FEATURED, 2,
            LAYOUT_LOCAL_EXPERTS_SECTION, -1
    );
    private static final int MIN_LOCAL_EXPERTS = 3;
    /**
     * View type ids are positions in this list, so the order of the map's keys fixes which id each
     * layout gets.
     */
    private final static List<Integer> LAYOUTS = new ArrayList<>(LAYOUT_GUIDE_COUNT.keySet());

    private GuideItemView.GuideItemSettings mSettings;
    private CityModel mCity;

    public GuideGridAdapter(Context context, List<GuideModel> data, String cityID, boolean syncAllImages) {
        // The base adapter starts empty, and the rows are only built after mCity and mSettings
        // exist, because buildGridItems needs mCity for its section titles.
        super(context, new ArrayList<GuideItem>());
        mCity = ContentManager.getInstance().getCity(cityID);
        mSettings = new GuideItemView.GuideItemSettings(
                mCity == null ? null : mCity.getSecondaryImage(),
                syncAllImages,
                null);
        // Guide themes are shown only when a city id was given, even if no city was found for it.
        mSettings.setDisplayGuideTheme(cityID != null);
        setGuides(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the local experts row needs its own view; every other layout goes through the base
        // adapter.
        if (getItem(position).layout != LAYOUT_LOCAL_EXPERTS_SECTION) {
            return super.getView(position, convertView, parent);
        } else {
            return getLocalExpertSectionView(position, convertView, parent);
        }
    }

    protected View getLocalExpertSectionView(int position, View convertView, ViewGroup parent) {
        LocalExpertsView view;
        if (convertView == null) {
            view = new LocalExpertsView(getContext(), getItemClickListener(), mCity);
        } else {
            // This cast assumes the list recycles a view only into a row of the same view type,
            // which getItemViewType gives this layout separately.
            view = (LocalExpertsView) convertView;
        }
        view.setGuides(getItem(position).getItems());
        return view;
    }

    public void setGuides(List<GuideModel> guides) {
        set(buildGridItems(guides));
    }

    @Override
    public GuideItemView.GuideItemSettings getItemSettings() {
        return mSettings;
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUTS.size();
    }

    @Override
    public int getItemViewType(int position) {
        return LAYOUTS.indexOf(getItem(position).layout);
    }

    /**
     * The order of these calls sets the section order on screen and which section wins a guide
     * that more than one would accept. Sections later in the list only get guides that earlier
     * ones did not remove.
     */
    protected List<GuideItem> buildGridItems(List<GuideModel> data) {
        // Copy source data
        List<GuideModel> allUnassignedGuides = new ArrayList<>(data);
        List<GuideItem> items = new ArrayList<>();

        buildUserFavoriteGuides(allUnassignedGuides, items);
        buildFoodCoffeeGuides(allUnassignedGuides, items);
        buildShoppingGuides(allUnassignedGuides, items);
        buildStayEditorGuides(allUnassignedGuides, items);
        buildAfterDarkGuides(allUnassignedGuides, items);
        buildLocalExpertGuides(allUnassignedGuides, items);
        buildOthersGuides(allUnassignedGuides, items);
        // Because this section uses the full input, its guides may also appear in the rows built
        // above.
        buildLocalExpertsSection(data, items); // Uses data instead of unassigned guides
        return items;
    }

    /**
     * Editor-choice guides, with at most one full row of three taken per call.
     */
    protected void buildStayEditorGuides(final List<GuideModel> allUnassignedGuides, final List<GuideItem> items) {
        String title = getContext().getString(R.string.recommended_by_stay_editors);
        buildGuidesWithFilter(allUnassignedGuides, items, title, LAYOUT_GUIDES_COLUMN_3, new GuideFilter() {

            public boolean canAddGuide(GuideModel guide) {
                return guide.getEditorChoice();
            }
        });
    }

    protected void buildAfterDarkGuides(final List<GuideModel> allUnassignedGuides, final List<GuideItem> items) {
        final List<String> themes = Arrays.asList("After Dark", "Romance");

        buildGuidesWithThemes(allUnassignedGuides, items, R.string.romance_nightlife_city, themes, LAYOUT_GUIDES_FEATURED);
        // The second pass gets res -1, so its row has an empty title and takes the next two
        // matching guides. If only three After Dark or Romance guides remain, the first pass fills
        // and removes two, and the second cannot fill, so the third guide drops through to the
        // later sections.
        buildGuidesWithThemes(allUnassignedGuides, items, -1, themes, LAYOUT_GUIDES_FEATURED);
    }

    protected void buildShoppingGuides(final List<GuideModel> allUnassignedGuides, final List<GuideItem> items) {
        final List<String> themes = Arrays.asList("Shopping");

        buildGuidesWithThemes(allUnassignedGuides, items, R.string.shopping_city, themes, LAYOUT_GUIDES_COLUMN_3);
    }

    protected void buildFoodCoffeeGuides(final List<GuideModel> allUnassignedGuides, final List<GuideItem> items) {
        final List<String> themes = Arrays.asList("Food", "Coffee");
        buildGuidesWithThemes(allUnassignedGuides, items, R.string.food_coffee_in_city, themes, LAYOUT_GUIDES_FEATURED);
        // The featured row of two is taken first, then a three-column row from the food and coffee
        // guides still left. For example, with six matching guides, two go to the feature and
        // three to the grid, and one is left for later sections.
        buildGuidesWithThemes(allUnassignedGuides, items, -1, themes, LAYOUT_GUIDES_COLUMN_3);
    }

    protected void buildLocalExpertGuides(final List<GuideModel> allUnassignedGuides, final List<GuideItem> items) {
        String title = "";
        if (mCity != null) {
            title = getContext().getString(R.string.local_expert_city, mCity.getName());
        }

        // 3 + 2 = 5 guides per round: one featured pair followed by one row of three.
        int totalGuidePerLoop = LAYOUT_GUIDE_COUNT.get(LAYOUT_GUIDES_COLUMN_3) + LAYOUT_GUIDE_COUNT.get(LAYOUT_GUIDES_FEATURED);
        // The bound is recomputed from the current size each round. For example, with 12 guides
        // left, round 0 runs because 12 / 5 = 2. If that round fills and removes 5 guides, 7 are
        // left, and since 7 / 5 = 1 the loop stops after that round.
        for (int i = 0; i < (allUnassignedGuides.size() / totalGuidePerLoop); i++) {
            // Add a feature
            buildGuidesWithFilter(allUnassignedGuides, items, title, LAYOUT_GUIDES_FEATURED, new GuideFilter() {
                public boolean canAddGuide(GuideModel guide) {
                    return guide.getFeatured();
                }
            });
            // The title is cleared after the first round, even if that round's featured row did
            // not fill and so was never added.
            title = null; // Set title only once

            // Add featured grid
            buildGuidesWithFilter(allUnassignedGuides, items, null, LAYOUT_GUIDES_COLUMN_3, new GuideFilter() {
                public boolean canAddGuide(GuideModel guide) {
                    return guide.getFeatured();
                }
            });
        }
    }

    protected void buildGuidesWithThemes(final List<GuideModel> allUnassignedGuides, final List<GuideItem> items, int res, final List<String> themes, int layout) {
        String title = "";
        // Titles are only looked up for a positive resource id and a known city; otherwise the
        // title stays "".
        if (res > 0 && mCity != null) {
            title = getContext().getString(res, mCity.getName());
        }
        buildGuidesWithFilter(allUnassignedGuides, items, title, layout, new GuideFilter() {
            public boolean canAddGuide(GuideModel guide) {
                return themes.contains(guide.getTheme());
            }
        });
    }

    protected void buildGuidesWithFilter(List<GuideModel> allUnassignedGuides, List<GuideItem> items, String title, int layout, GuideFilter guideFilter) {
        // The layout must have an entry in LAYOUT_GUIDE_COUNT, or unboxing the missing value
        // throws.
        final int max = LAYOUT_GUIDE_COUNT.get(layout);

        GuideItem item = new GuideItem(max);
        item.layout = layout;
        item.setTitle(title);
        for (GuideModel guide : allUnassignedGuides) {
            // A guide that fails the filter is skipped and the scan goes on. The scan stops at the
            // first guide that the item reports it cannot add.
            if (guideFilter.canAddGuide(guide) && item.canAddItem(guide)) {
                item.addItem(guide);
            } else if (!item.canAddItem(guide)) {
                break;
            }
        }

        // A row that is not completely filled is dropped, so its guides stay unassigned for later
        // sections.
        if (item.isFull()) {
            items.add(item);
            // Remove added guide from unassigned list
            for (GuideModel guide : item.getItems()) {
                // Guides are removed only after the loop, because removing from an ArrayList while
                // a for-each is walking it throws ConcurrentModificationException.
                allUnassignedGuides.remove(guide);
            }
        }
    }

    /**
     * Packs every remaining guide, in input order, into rows of three; the last row may be partly
     * filled. These guides are not removed from the list.
     */
    protected void buildOthersGuides(List<GuideModel> allUnassignedGuides, List<GuideItem> items) {
        /*
        Add remaining guides to grid view
         */
        GuideItem item = null;
        int layout = LAYOUT_GUIDES_COLUMN_3;
        int max = LAYOUT_GUIDE_COUNT.get(LAYOUT_GUIDES_COLUMN_3);
        for (GuideModel guide : allUnassignedGuides) {
            if (item == null || !item.canAddItem(guide)) {
                item = new GuideItem(max);
                item.layout = layout;
                items.add(item);
            }
            item.addItem(guide);
        }
    }

    protected void buildLocalExpertsSection(List<GuideModel> allGuides, List<GuideItem> items) {
        /*
         Add the first guide of each author to display
          - guide is featured
          - guide is not owned by the editors
          - section is only shown with at least MIN_LOCAL_EXPERTS different authors
        */
        Map<String, List<GuideModel>> guideSortedByAuthor = new HashMap<>();
        // Guides are grouped by owner id, keeping only featured guides that have an owner and are
        // not from the editors' account.
        for (GuideModel guide : allGuides) {
            if (guide.getFeatured() && guide.getOwnerID() != null && !isStayEditorGuide(guide)) {
                List<GuideModel> guidesForAuthor = guideSortedByAuthor.get(guide.getOwnerID());
                if (guidesForAuthor == null) {
                    guidesForAuthor = new ArrayList<>();
                    guideSortedByAuthor.put(guide.getOwnerID(), guidesForAuthor);
                }
                guidesForAuthor.add(guide);
            }
        }
        if (guideSortedByAuthor.size() >= MIN_LOCAL_EXPERTS) {
            // The row is sized to hold one guide per author. HashMap iteration order is
            // unspecified, so authors do not appear in input order, but each author's entry is
            // that author's first qualifying guide in the input.
            GuideItem item = new GuideItem(guideSortedByAuthor.size());
            item.layout = LAYOUT_LOCAL_EXPERTS_SECTION;
            items.add(item);
            for (List<GuideModel> guidesForAuthor : guideSortedByAuthor.values()) {
                if (guidesForAuthor.size() > 0) {
                    item.addItem(guidesForAuthor.get(0));
                }
            }
        }
    }

    /**
     * Favorites are laid out in rows but not removed from the working list, so they can appear
     * again in later sections.
     */
    protected void buildUserFavoriteGuides(List<GuideModel> allUnassignedGuides, List<GuideItem> items) {
        /*
        Add guide favorited by user
         */
        String title = "";
        if (mCity != null) {
            title = getContext().getString(R.string.user_favorite_guide_in_city, mCity.getName());
        }
        buildGuidesWithFavorites(allUnassignedGuides, items, title, LAYOUT_GUIDES_COLUMN_3);
    }

    protected void buildGuidesWithFavorites(List<GuideModel> allGuides, List<GuideItem> items, String title, int layout) {
        GuideItem item = null;
        int max = LAYOUT_GUIDE_COUNT.get(layout);
        boolean isTitleSet = false;
        for (GuideModel guide : allGuides) {
            // Whether a guide is a favorite is looked up in ContentManager for each guide, not
            // read from the model.
            if (ContentManager.getInstance().isFavoriteGuide(guide.getID())) {
                if (item == null || !item.canAddItem(guide)) {
                    item = new GuideItem(max);
                    item.layout = layout;
                    items.add(item);

                    // Only the first row of the section carries the title.
                    if (!isTitleSet) {
                        item.setTitle(title);
                        isTitleSet = true;
                    }
                }
                item.addItem(guide);
            }
        }
    }

    protected boolean isStayEditorGuide(GuideModel guide) {
        // Compares the owner id to this fixed id. Putting the constant first means a null owner id
        // gives false instead of throwing.
        return "44921".equals(guide.getOwnerID());
    }
}
