/*
 * Shows guides in a RecyclerView as rows, where each row is a GuideItem holding one to three
 * GuideModels plus a layout id. A DisplayMode turns a flat guide list into rows using the static
 * builders below, and the caller passes those rows to the constructor or to setGuides. The row's
 * layout id is its view type. onCreateViewHolder turns that id into a GuideGridItemView, using the
 * subclass's settings and the click listeners present at that moment. onBindViewHolder hands each
 * row the selected guide id. Optional footer positions after the last row are inflated as plain
 * text views and never bound.
 */
package com.solrebex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.fragments.OnItemLongClickListener;
import com.solrebex.models.GuideModel;
import com.solrebex.views.GuideGridItemView;
import com.solrebex.views.GuideItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BaseAdapter class for all guide lists
 */
public abstract class GuideRecyclerBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows to show, held by reference; when it is null the item count is 0.
     */
    private List<GuideItem> mItemList;
    /**
     * Passed to every row on bind; changing it does not refresh rows already bound.
     */
    private String mSelectedGuideID;
    /**
     * Extra trailing positions after the rows, either 0 or 2, that are drawn as footers.
     */
    private int mFooterCount = 0;
    private OnItemClickListener<GuideModel> mOnClick;
    private OnItemLongClickListener<GuideModel> mOnLongClick;

    /**
     * These layout resource ids also serve as view types, so getItemViewType and
     * onCreateViewHolder switch on the same values. FOOTER_VIEW (-1) marks footer positions apart
     * from them.
     */
    protected static final int LAYOUT_GUIDES_COLUMN_2 = R.layout.guide_list_2_items_view;
    protected static final int LAYOUT_GUIDES_COLUMN_2_WITH_CREATE_MYGUIDE = R.layout.create_my_guide_list_2_items_view;
    protected static final int LAYOUT_GUIDES_FEATURED = R.layout.guide_list_feature_item_view;
    protected static final int LAYOUT_GUIDES_MY_GUIDES = R.layout.guide_list_my_guide_item_view;
    protected static final int LAYOUT_GUIDES_COLUMN_3 = R.layout.guide_grid_3_items_view;
    protected static final int LAYOUT_GUIDES_FEATURED_LEFT = R.layout.guide_grid_feature_item_view;
    protected static final int FOOTER_VIEW = -1;

    protected static final List<Integer> LAYOUTS = new ArrayList<>(Arrays.asList(
            LAYOUT_GUIDES_COLUMN_2,
            LAYOUT_GUIDES_FEATURED,
            LAYOUT_GUIDES_COLUMN_3,
            LAYOUT_GUIDES_FEATURED_LEFT,
            LAYOUT_GUIDES_MY_GUIDES,
            LAYOUT_GUIDES_COLUMN_2_WITH_CREATE_MYGUIDE));

    /**
     * Contract each DisplayMode implements: turn a flat guide list into layout-tagged rows.
     */
    private interface GuideItemBuilder {
        List<GuideItem> buildItems(List<GuideModel> guides);
    }


    /**
     * strategies for creating items to display
     */
    public enum DisplayMode implements GuideItemBuilder {
        ALL_SMALL {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                // Pairs guides in two-column rows; for example, 5 guides give rows of 2, 2 and 1.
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
                // Builds exactly the same rows as ALL_LARGE_SINGLE, one guide per row.
                return ALL_LARGE_SINGLE.buildItems(guides);
            }
        },
        LARGE_IF_LESS_THAN_4 {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                // Below 4 guides the rows use the featured layout, otherwise the small one; both
                // put 2 guides per row, so 3 guides give 2 featured rows and 4 guides give 2 small
                // rows.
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
        },
        ALL_SMALL_MY_GUIDE {
            @Override
            public List<GuideItem> buildItems(List<GuideModel> guides) {
                return buildMyGuides(guides);
            }
        }
    }

    /**
     * constructor for list adapter
     * @param guides list of items to display
     */
    public GuideRecyclerBaseAdapter(List<GuideItem> guides) {
        mItemList = guides;
        notifyDataSetChanged();
    }

    /**
     * update list of items to display
     * @param guides list of items to display
     */
    public void setGuides(List<GuideItem> guides) {
        mItemList = guides;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the new footer count shows only after the next
     * refresh.
     */
    public void setFooterMargins(boolean setFooterSpace) {
        if (setFooterSpace) {
            mFooterCount = 2;
        } else {
            mFooterCount = 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the number of rows is a footer. For example, 3 rows with footers
        // on give a count of 5, and positions 3 and 4 return FOOTER_VIEW.
        return position < getItemCount() - mFooterCount ? mItemList.get(position).layout : FOOTER_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int layout;
        // Settings are built from the subclass's settings on every call. The tag line is then
        // shown for every layout except the explicit two-column case.
        GuideItemView.GuideItemSettings settings =
                new GuideItemView.GuideItemSettings(getItemSettings());
        settings.setShowUserTagLine(true);
        /**
         *  this switch must be updated anytime a new layout is added
         */
        switch (viewType) {
            case LAYOUT_GUIDES_FEATURED:
                layout = LAYOUT_GUIDES_FEATURED;
                break;

            case LAYOUT_GUIDES_COLUMN_3:
                layout = LAYOUT_GUIDES_COLUMN_3;
                break;

            case LAYOUT_GUIDES_FEATURED_LEFT:
                layout = LAYOUT_GUIDES_FEATURED_LEFT;
                break;
            case LAYOUT_GUIDES_MY_GUIDES:
                layout = LAYOUT_GUIDES_MY_GUIDES;
                break;
            case LAYOUT_GUIDES_COLUMN_2_WITH_CREATE_MYGUIDE:
                layout = LAYOUT_GUIDES_COLUMN_2_WITH_CREATE_MYGUIDE;
                break;
            // Footers get a plain inflated view in a bare holder, which onBindViewHolder never
            // touches.
            case FOOTER_VIEW:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_text, parent, false);
                return new FooterHolder(view);
            case LAYOUT_GUIDES_COLUMN_2:
                layout = LAYOUT_GUIDES_COLUMN_2;
                settings.setShowUserTagLine(false);
                break;
            // An unknown view type falls back to the two-column layout but keeps the tag line
            // shown.
            default:
                layout = LAYOUT_GUIDES_COLUMN_2;
                break;
        }
        // Listeners are read here, so listeners set after a holder exists do not reach that
        // holder's view.
        GuideGridItemView view = new GuideGridItemView(parent.getContext(), layout, this.getItemClickListener(), this.getItemLongClickListener(), settings);
        return RecyclerGuideItemViewHolder.newInstance(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer positions are skipped. Every other holder is a RecyclerGuideItemViewHolder,
        // because onCreateViewHolder returns that type for every non-footer view type.
        if(position < getItemCount() - mFooterCount ) {
            GuideItem item = mItemList.get(position);
            ((RecyclerGuideItemViewHolder) holder).setItem(item, mSelectedGuideID);
        }
    }

    @Override
    public int getItemCount() {
        // With a null list the count is 0 even when footers are enabled.
        return mItemList == null ? 0 : mItemList.size() + mFooterCount;
    }

    public void setSelectedGuide(String id) {
        mSelectedGuideID = id;
    }

    public String getSelectedGuideID() {
        return mSelectedGuideID;
    }

    public void setItemClickListener(OnItemClickListener<GuideModel>  listener) {
        mOnClick = listener;
    }

    public OnItemClickListener<GuideModel> getItemClickListener() {
        return mOnClick;
    }

    public void setItemLongClickListener(OnItemLongClickListener<GuideModel>  listener) {
        mOnLongClick = listener;
    }

    public OnItemLongClickListener<GuideModel> getItemLongClickListener() {
        return mOnLongClick;
    }

    /**
     * builds a list of GuideItem using only one layout
     * @return The built set of items
     */
    protected static List<GuideItem> buildAllWithLayout(List<GuideModel> guides, int layout, int maxGuides) {
        // Fills each row up to maxGuides and starts a new row once the current one is full. Every
        // row gets the same layout, and an empty input gives an empty list.
        List<GuideItem> listItems = new ArrayList<>();

        GuideItem columnTwo = null;
        for (GuideModel guide : guides) {
            if (columnTwo == null || !columnTwo.canAddItem(guide)) {
                columnTwo = new GuideItem(maxGuides);
                columnTwo.layout = layout;
                listItems.add(columnTwo);
            }
            columnTwo.addItem(guide);
        }
        return listItems;
    }

    /**
     * count numbers the rows, and every third row holds one featured guide while the others hold
     * pairs. For example, 6 guides give [g1,g2], [g2-row g3,g4], [g5 featured], [g6], repeating
     * the pattern of four small and one large.
     */
    protected static List<GuideItem> build4Small1Large(List<GuideModel> guides) {
        List<GuideItem> listItems = new ArrayList<>();

        GuideItem columnTwo = null;
        int count = 0;
        for (GuideModel guide : guides) {
            if (columnTwo == null || !columnTwo.canAddItem(guide)) {
                count++;
                boolean small = count % 3 != 0;
                columnTwo = new GuideItem(small ? 2 : 1);
                columnTwo.layout = small ? LAYOUT_GUIDES_COLUMN_2 : LAYOUT_GUIDES_FEATURED;
                listItems.add(columnTwo);
            }
            columnTwo.addItem(guide);
        }
        return listItems;
    }

    /**
     * Each highlighted guide gets its own featured row, and the others fill two-column rows. The
     * open pair row stays open across a highlighted guide, so normal A, highlighted B, normal C
     * give rows [A,C] then [B], which shifts C ahead of B.
     */
    protected static List<GuideItem> buildUsingModelHints(List<GuideModel> guides) {
        List<GuideItem> listItems = new ArrayList<>();

        GuideItem columnTwo = null;
        for (GuideModel guide : guides) {
            if (guide.getHighlighted()) { // add as large by itself
                GuideItem singleFeature = new GuideItem(1);
                singleFeature.layout = LAYOUT_GUIDES_FEATURED;
                singleFeature.addItem(guide);
                listItems.add(singleFeature);
            } else { // add to small group
                if (columnTwo == null || !columnTwo.canAddItem(guide)) {
                    columnTwo = new GuideItem(2);
                    columnTwo.layout = LAYOUT_GUIDES_COLUMN_2;
                    listItems.add(columnTwo);
                }
                columnTwo.addItem(guide);
            }
        }
        return listItems;
    }

    /**
     * Rows hold 3 guides each, and rows 0, 3, 6 and so on use the featured-left layout. For
     * example, 10 guides give rows featured-left (3), column-3 (3), column-3 (3), featured-left
     * (1).
     */
    protected static List<GuideItem> buildGrid(List<GuideModel> guides) {
        List<GuideItem> listItems = new ArrayList<>();

        int count = 0;
        GuideItem columnThree = null;
        for (GuideModel guide : guides) {
            if (columnThree == null || !columnThree.canAddItem(guide)) {
                columnThree = new GuideItem(3);
                columnThree.layout = count % 3 == 0 ? LAYOUT_GUIDES_FEATURED_LEFT : LAYOUT_GUIDES_COLUMN_3;
                listItems.add(columnThree);
                count++;
            }
            columnThree.addItem(guide);
        }
        return listItems;
    }

    /**
     * The first row always starts with an empty placeholder GuideModel, then takes the first
     * guide; the remaining guides follow in pairs. With 4 guides the rows are [placeholder,g1],
     * [g2,g3], [g4]. A null or empty list gives only the placeholder row.
     */
    protected static List<GuideItem> buildMyGuides(List<GuideModel> guides) {
        List<GuideItem> listItems = new ArrayList<>();

        GuideModel dummy = new GuideModel();

        GuideItem myGuides = new GuideItem(2);
        myGuides.layout = LAYOUT_GUIDES_COLUMN_2_WITH_CREATE_MYGUIDE;
        myGuides.addItem(dummy);

        if (guides != null && guides.size() > 0) {
            if (myGuides.canAddItem(guides.get(0))) {
                myGuides.addItem(guides.get(0));
            }
        }
        listItems.add(myGuides);

        if (guides != null && guides.size() > 1) {
            listItems.addAll(buildAllWithLayout(guides.subList(1, guides.size()), LAYOUT_GUIDES_COLUMN_2, 2));
        }

        return listItems;
    }


    /**
     *  An item in the list adapter
     *  @see ListItems
     */
    public static class GuideItem extends ListItems<GuideModel> {
        /**
         * Set by the builders and returned by getItemViewType as the view type.
         */
        protected int layout;

        public GuideItem(int max) {
            super(max);
        }
    }

    /**
     * Base settings that onCreateViewHolder starts from for every new guide view.
     */
    protected abstract GuideItemView.GuideItemSettings getItemSettings();


    /**
     * Plain holder for the footer views; it carries no data.
     */
    static class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
