/*
 * Lays out ordinary children in columns and stacks drawer children against the right edge, each
 * drawer pushed left of the one above it by its margin, then animates, drags, shades and saves
 * them. An open or close first passes the listener vetoes, then sets each drawer's nextVisibility
 * and starts a ViewDragHelper slide for that view, kept in mViewDragHelpers. computeScroll steps
 * those slides, and updateDrawerState applies the final visibility when each one goes idle. Each
 * layout pass rebuilds mVisibleDrawers, the bottom-to-top child indices that placement, hit tests,
 * clipping, scrim and shadows all read. Per-child LayoutParams carry the drawer flags and an
 * onScreen fraction, which slides and drags update and which scales the overlays.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.KeyEventCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.solrebex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnDrawerLayout extends ColumnLayout implements DrawerLayout {
  private final static String TAG = "DrawerLayout";
  /**
   * These mirror the ViewDragHelper states; they are the values listeners receive as newState in
   * onDrawerStateChanged.
   */
  public static final int STATE_IDLE = ViewDragHelper.STATE_IDLE;
  public static final int STATE_DRAGGING = ViewDragHelper.STATE_DRAGGING;
  public static final int STATE_SETTLING = ViewDragHelper.STATE_SETTLING;

  /**
   * Only the alpha byte of the scrim color is scaled at draw time; the RGB bytes are used as
   * given.
   */
  private final static int DEFAULT_SCRIM_COLOR = 0xff000000;
  /**
   * Opacities are whole percentages; the initializers and the constructor divide by 100, so 50
   * becomes 0.5.
   */
  private final static int DEFAULT_SCRIM_OPACITY = 50;
  private final static int DEFAULT_SHADOW_OPACITY = 50;
  private final static int DEFAULT_SHADOW_WIDTH = 25;
  /**
   * EDGE_SIZE and MIN_FLING_VELOCITY are density-independent values that setupDrag scales to
   * pixels.
   */
  private final static int EDGE_SIZE = 40;
  private final static int MIN_FLING_VELOCITY = 400;
  /**
   * When a user drag ends with the drawer's onScreen below this fraction the drawer closes; at or
   * above it, it slides back open.
   */
  private static final float CLOSE_ON_DRAG_SCREEN_POS = 0.9f;
  
  private int mScrimColor = DEFAULT_SCRIM_COLOR;
  private float mScrimOpacity = ((float) DEFAULT_SCRIM_OPACITY) / 100;
  private int mShadowWidth = DEFAULT_SHADOW_WIDTH;
  private float mShadowOpacity = ((float) DEFAULT_SHADOW_OPACITY) / 100;
  /**
   * Child indices of visible drawers that are not sliding out, in child order, so the last entry
   * is the topmost; rebuilt on every layout.
   */
  private ArrayList<Integer> mVisibleDrawers;
  private Drawable mShadow;
  private Paint mScrimPaint = new Paint();
  private DrawerFragmentAdapter mFragmentAdapter;
  private ViewDragHelper mRightDragHelper;
  private ViewDragCallback mRightDragCallback;
  /**
   * Width in pixels of the grab strip along the top drawer's left edge; it stays 0 until setupDrag
   * runs.
   */
  private int mEdgeSize;

  private boolean mEnableDrag = false;
  /**
   * Set when a down lands left of the top drawer, so the gesture is claimed and its up can close
   * drawers.
   */
  private boolean mInterceptForTap = false;
  /**
   * Becomes true once the user-dragged drawer moves right; on release it tells a drag apart from a
   * tap.
   */
  private boolean mInterceptForDrag = false;
  /**
   * Topmost child that is a column or a visible drawer, as chosen by updateDrawerTouchStates.
   */
  private View activeTouchLayer;
  private View.OnTouchListener touchListener = new OnTouchListener();

  private ArrayList<DrawerListener> mDrawerListeners = new ArrayList<DrawerListener>();
  /**
   * One helper for each child that is being slid programmatically; the map stays non-empty while
   * any such slide is running, which isAnimating relies on.
   */
  private Map<View, ViewDragHelper> mViewDragHelpers;

  public ColumnDrawerLayout(Context context) {
    this(context, null);
  }
  
  public ColumnDrawerLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ColumnDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Attributes fall back to the defaults above; both opacity attributes are integer percentages.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColumnDrawerLayout, 0, 0);
    mScrimColor = a.getColor(R.styleable.ColumnDrawerLayout_drawerScrimColor, DEFAULT_SCRIM_COLOR);
    mScrimOpacity = ((float) a.getInteger(R.styleable.ColumnDrawerLayout_drawerScrimOpacity, DEFAULT_SCRIM_OPACITY)) / 100;
    mShadowWidth = a.getDimensionPixelSize(R.styleable.ColumnDrawerLayout_drawerShadowSize, DEFAULT_SHADOW_WIDTH);
    mShadowOpacity = ((float) a.getInteger(R.styleable.ColumnDrawerLayout_drawerShadowStrength, DEFAULT_SHADOW_OPACITY)) / 100;
    setDrawerShadow(a.getDrawable(R.styleable.ColumnDrawerLayout_drawerShadow));
    a.recycle();

    mViewDragHelpers = new HashMap<View, ViewDragHelper>();
    if (mEnableDrag) {
      setupDrag();
    }
    // Being focusable in touch mode lets the layout receive the back key handled in onKeyDown and
    // onKeyUp.
    setFocusableInTouchMode(true);
  }

  /**
   * Turning drag off drops both helpers, so shouldProcessDrag and getEnableDrag both become false.
   */
  public void setEnableDrag(boolean enableDrag) {
    mEnableDrag = enableDrag;
    if (enableDrag) {
      setupDrag();
    } else {
      mRightDragCallback = null;
      mRightDragHelper = null;
    }
  }

  public boolean getEnableDrag() {
    return mEnableDrag && mRightDragCallback != null && mRightDragHelper != null;
  }

  protected void setupDrag() {
    mRightDragCallback = new ViewDragCallback();

    final float s = getResources().getDisplayMetrics().density;
    // Example: at density 2.0 the grab strip is 80 px wide and the minimum fling speed is 800 px
    // per second.
    mEdgeSize = (int) (EDGE_SIZE * s);

    // A sensitivity of 0.5 doubles the touch slop the helper requires before a drag starts.
    mRightDragHelper = ViewDragHelper.create(this, 0.5f, mRightDragCallback);
    mRightDragHelper.setMinVelocity(MIN_FLING_VELOCITY * s);
    // The callback needs the helper back so that tryCaptureView can capture the top drawer itself.
    mRightDragCallback.setDragHelper(mRightDragHelper);
  }

  public boolean addDrawerListener(DrawerListener listener) {
    return mDrawerListeners.add(listener);
  }

  public boolean hasDrawerListener(DrawerListener listener) {
    return mDrawerListeners.contains(listener);
  }

  public boolean removeDrawerListener(DrawerListener listener) {
    return mDrawerListeners.remove(listener);
  }

  /**
   * Open and close notifications fire when a change is accepted, before its slide starts; the end
   * of the slide is reported through onDrawerStateChanged with the idle state.
   */
  protected void dispatchOnDrawerOpened(View drawer) {
    for (DrawerListener listener : mDrawerListeners) {
      listener.onDrawerOpen(drawer);
    }
  }

  protected void dispatchOnDrawerClosed(View drawer) {
    for (DrawerListener listener : mDrawerListeners) {
      listener.onDrawerClose(drawer);
    }
  }

  protected void dispatchOnDrawerStateChanged(View drawer, int state, int nextVisibility) {
    for (DrawerListener listener : mDrawerListeners) {
      listener.onDrawerStateChanged(drawer, state, nextVisibility);
    }
  }

  /**
   * A null drawer is refused; otherwise every listener votes and all must agree. The &= form still
   * calls each remaining listener after one refuses, and with no listeners any non-null drawer may
   * open.
   */
  protected boolean canOpenDrawer(View drawer) {
    boolean result = (drawer != null);
    for (DrawerListener listener : mDrawerListeners) {
      result &= listener.canOpenDrawer(drawer);
    }
    return result;
  }

  /**
   * Same voting as canOpenDrawer; dragging is true when the question is whether the user may drag
   * the top drawer closed.
   */
  protected boolean canCloseDrawer(View drawer, boolean dragging) {
    boolean result = (drawer != null);
    for (DrawerListener listener : mDrawerListeners) {
      result &= listener.canCloseDrawer(drawer, dragging);
    }
    return result;
  }

  @Override
  public FragmentAdapter getAdapter() {
    return mFragmentAdapter;
  }

  @Override
  public void setAdapter(FragmentAdapter adapter) {
    // The adapter must be a DrawerFragmentAdapter; any other FragmentAdapter makes this cast throw
    // ClassCastException.
    mFragmentAdapter = (DrawerFragmentAdapter) adapter;
  }
  
  public void setDrawerShadow(Drawable shadow) {
    mShadow = shadow;
  }
  
  public void setDrawerShadow(int resId) {
    setDrawerShadow(getResources().getDrawable(resId));
  }

  /**
   * Views that are not children, not drawers, or locked are ignored, and the listeners can still
   * veto the change.
   */
  public void openDrawer(View drawer) {
    updateDrawerVisibility(drawer, View.VISIBLE);
  }

  public void openDrawer(int drawerId) {
    openDrawer(findViewById(drawerId));
  }

  public void closeDrawer(View drawer) {
    updateDrawerVisibility(drawer, View.GONE);
  }

  public void closeDrawer(int drawerId) {
    closeDrawer(findViewById(drawerId));
  }

  /**
   * Drawer params the view already has are kept, other params are converted, and a view with no
   * params starts from the defaults.
   */
  public void addDrawer(View drawer) {
    // Drawer params already on the view are kept; other params are converted, and a view without
    // params starts from the defaults.
    ViewGroup.LayoutParams params = drawer.getLayoutParams();
    addDrawer(drawer, params instanceof LayoutParams ? (LayoutParams) params
        : params != null ? new LayoutParams(params) : new LayoutParams(), true);
  }
  
  /**
   * While the adapter has a fragment view waiting, the added view becomes a removable drawer bound
   * to the adapter's next fragment index, so hiding it later destroys that fragment view;
   * otherwise it becomes an ordinary child.
   */
  @Override
  public void addView(View view) {
    DrawerFragmentAdapter adapter = (DrawerFragmentAdapter) getAdapter();
    if (adapter != null && adapter.hasFragmentView()) {
      LayoutParams layoutParams = (LayoutParams) adapter.nextLayoutParams();
      layoutParams.isDrawerLayer = true;
      layoutParams.onScreen = 0;
      layoutParams.removeWhenGone = true;
      layoutParams.fragmentIndex = adapter.nextIndex();
      addDrawer(view, layoutParams, true);
    } else {
      super.addView(view);
    }
  }

  /**
   * The caller's params are copied, so later edits to them don't reach the drawer. With animate
   * the drawer starts hidden and slides in; without it, it shows at once as fully on screen.
   */
  public void addDrawer(View drawer, DrawerLayout.LayoutParams layoutParams, boolean animate) {
    LayoutParams copy = new LayoutParams((LayoutParams) layoutParams);
    copy.isDrawerLayer = true;
    copy.onScreen = 0;
    drawer.setLayoutParams(copy);

    super.addView(drawer); // We don't call ourselves above recursively
    if (animate) {
      // Starting from GONE with removal turned off lets openDrawer make it visible and park it
      // past the right edge before the slide.
      setDrawerVisibility(drawer, View.GONE, false);
      openDrawer(drawer);
    } else {
      // Fully on screen, so the scrim and shadow draw at full strength without any slide.
      copy.onScreen = 1;
      invalidate();
    }
  }

  /**
   * Only the exact child instance matches, so a null id lookup or a non-drawer child reaches the
   * exception; an INVISIBLE drawer counts as closed.
   */
  public boolean isDrawerOpen(View drawer) {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child == drawer) {
        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
        if (layoutParams.isDrawerLayer) {
          return child.getVisibility() == View.VISIBLE;
        }
      }
    }
    throw new IllegalArgumentException("View " + drawer + " is not a drawer");
  }

  public boolean isDrawerOpen(int drawerId) {
    return isDrawerOpen(findViewById(drawerId));
  }

  /**
   * Returns true once the request is handed to the animation, even though the listeners may still
   * refuse it there.
   */
  protected boolean updateDrawerVisibility(View drawer, int visibility) {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child == drawer) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        if (params.isDrawerLayer && !params.locked) {
          animateDrawerVisibility(child, visibility);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Hiding with removeOnHide removes a drawer marked removeWhenGone, drops any helper still stored
   * for it, and lets the adapter destroy the fragment view for a non-negative fragmentIndex. Touch
   * states are refreshed in every case because the topmost shown layer may have changed.
   */
  protected void setDrawerVisibility(View drawer, int visibility, boolean removeOnHide) {
    drawer.setVisibility(visibility);
    if (removeOnHide && visibility == View.GONE) {
      LayoutParams params = (LayoutParams) drawer.getLayoutParams();
      if (params.removeWhenGone) {
        removeView(drawer);
        mViewDragHelpers.remove(drawer);
        if (params.fragmentIndex >= 0) {
          DrawerFragmentAdapter adapter = (DrawerFragmentAdapter) getAdapter();
          if (adapter != null) {
            adapter.destroyView(this, params.fragmentIndex);
          }
        }
      }
    }
    updateDrawerTouchStates();
  }

  /**
   * Scans visible drawers from the bottom for the first one whose area left of its edge holds the
   * tap, then closes it and every unlocked drawer above it. Example: with lefts 200 and 500, a tap
   * at x 300 misses 0 to 200 but hits 0 to 500, closing only the top; a tap at x 100 closes both.
   */
  protected boolean closeDrawersAt(int x, int y) {
    int drawersOpen = mVisibleDrawers.size();
    int tappedDrawer = -1;
    if (mInterceptForTap && drawersOpen > 0) {
      for (int i = 0; i < drawersOpen; i++) {
        int layer = mVisibleDrawers.get(i);
        View view = getChildAt(layer);
        if (view != null) {
          Rect rect = getViewClipRect(view);
          if (rect.contains(x, y)) {
            tappedDrawer = i;
            break;
          }
        }
      }
    }

    ArrayList<View> drawersClosing = new ArrayList<View>();
    if (tappedDrawer >= 0) {
      for (int i = tappedDrawer; i < drawersOpen; i++) {
        int layer = mVisibleDrawers.get(i);
        View view = getChildAt(layer);
        if (view != null) {
          LayoutParams params = (LayoutParams) view.getLayoutParams();
          if (params.isDrawerLayer && !params.locked) {
            drawersClosing.add(view);
          }
        }
      }
    }
    if (drawersClosing.size() > 0) {
      animateDrawerVisibility(drawersClosing, View.GONE);
    }
    // True only when at least one unlocked drawer was handed to the close animation.
    return drawersClosing.size() > 0;
  }

  /**
   * Locked drawers stay open, and a stored index with no child behind it is skipped.
   */
  public void closeAllVisibleDrawers() {
    ArrayList<View> drawersClosing = new ArrayList<View>();
    for (int layer : mVisibleDrawers) {
      View view = getChildAt(layer);
      if (view == null) {
        continue;
      }
      LayoutParams params = (LayoutParams) view.getLayoutParams();
      if (params.isDrawerLayer && !params.locked) {
        drawersClosing.add(view);
      }
    }
    if (drawersClosing.size() > 0) {
      animateDrawerVisibility(drawersClosing, View.GONE);
    }
  }

  /**
   * A slide starts only if the child has none running and isn't already at finalLeft; otherwise
   * this call starts nothing and gets no idle callback of its own. left and right only seed the
   * onScreen interpolation, and equal values leave onScreen untouched.
   */
  private void animateDrawerSlide(View child, int left, int right, float onScreen, int finalLeft,
      int finalTop) {
    if (!mViewDragHelpers.containsKey(child) && child.getLeft() != finalLeft) {
      DragHelperCallback dragHelperCallback = new DragHelperCallback();
      ViewDragHelper dragHelper = ViewDragHelper.create(this, dragHelperCallback);
      dragHelperCallback.setDragHelper(dragHelper);
      dragHelperCallback.setPositions(left, right, onScreen);
      mViewDragHelpers.put(child, dragHelper);
      // From here on computeScroll steps this helper, and updateDrawerState drops it from the map
      // once it stops settling.
      dragHelper.smoothSlideViewTo(child, finalLeft, finalTop);
    }
  }

  /**
   * While this is true, onInterceptTouchEvent claims every event and onTouchEvent ignores them, so
   * touches can't start new changes during a slide.
   */
  protected boolean isAnimating() {
    return mViewDragHelpers.size() > 0;
  }
  
  protected void animateDrawerVisibility(View child, int nextVisibility) {
    ArrayList<View> drawers = new ArrayList<View>();
    drawers.add(child);
    animateDrawerVisibility(drawers, nextVisibility);
  }
  
  /**
   * Only GONE and VISIBLE are acted on; any other value just invalidates. Refused drawers are
   * skipped, and the other drawers are repositioned only when at least one was accepted.
   */
  protected void animateDrawerVisibility(List<View> children, int nextVisibility) {
    int changed = 0;
    if (nextVisibility == View.GONE) {
      for (View child : children) {
        if (canCloseDrawer(child, false)) {
          dispatchOnDrawerClosed(child);
          animateDrawerClosing(child);
          changed++;
        }
      }
      if (changed > 0) {
        // false: target positions are computed among the drawers that stay, without the closing
        // ones.
        animateOtherDrawers(children, false);
      }
    } else if (nextVisibility == View.VISIBLE) {
      for (View child : children) {
        if (canOpenDrawer(child)) {
          dispatchOnDrawerOpened(child);
          animateDrawerOpening(child);
          changed++;
        }
      }
      if (changed > 0) {
        // true: the opening drawers take part in the stacking, so the drawers below them move left
        // to make room.
        animateOtherDrawers(children, true);
      }
    }
    invalidate();
  }

  protected void animateDrawerClosing(View child) {
    int width = getMeasuredWidth();
    LayoutParams params = (LayoutParams) child.getLayoutParams();
    params.nextVisibility = View.GONE;

    // Slides from the current left to the right edge; when the slide ends, updateDrawerState hides
    // the drawer and may remove it.
    animateDrawerSlide(child, child.getLeft(), width, params.onScreen, width, child.getTop());
  }

  protected void animateDrawerOpening(View child) {
    int width = getMeasuredWidth();
    LayoutParams params = (LayoutParams) child.getLayoutParams();
    // Marked before the offset is computed so that getOpeningDrawerOffset counts this drawer among
    // the opening ones.
    params.nextVisibility = View.VISIBLE;

    setDrawerVisibility(child, View.VISIBLE, true);
    // Parked just past the right edge so that the slide enters from off screen.
    child.layout(width, getPaddingTop(), width + child.getWidth(), child.getBottom());

    int left = getOpeningDrawerOffset(child);
    animateDrawerSlide(child, child.getLeft(), left, params.onScreen, left, child.getTop());
  }

  /**
   * Slides a drawer back to its open left after a drag that didn't go far enough, ending with
   * onScreen at 1 and the drawer still visible.
   */
  protected void animateResetDrawerPosition(View child) {
    LayoutParams params = (LayoutParams) child.getLayoutParams();
    params.nextVisibility = View.VISIBLE;

    int left = getOpeningDrawerOffset(child);
    animateDrawerSlide(child, child.getLeft(), left, params.onScreen, left, child.getTop());
  }

  /**
   * Recomputes the target lefts of the visible drawers not in drawers and slides any that would
   * move. When closing, active holds the same indices as changing, so left[i] and active.get(i)
   * line up. Both slide ends are passed as 0, so these moves leave onScreen as it is.
   */
  protected void animateOtherDrawers(List<View> drawers, boolean moveLeft) {
    int count = getChildCount();
    ArrayList<Integer> changing = new ArrayList<Integer>();
    ArrayList<Integer> active = new ArrayList<Integer>();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      // A drawer that is still sliding in counts as visible through its nextVisibility.
      boolean visible = params.nextVisibility == View.VISIBLE || child.getVisibility() == View.VISIBLE;
      if (params.isDrawerLayer && visible) {
        if (!drawers.contains(child)) {
          changing.add(i);
          active.add(i);
        } else if (moveLeft) {
          active.add(i);
        }
      }
    }

    // Place the drawer layers
    int[] left = getDrawerLeftPositions(moveLeft ? active : changing);
    int size = left.length;
    for (int i = 0; i < size; i++) {
      int layer = active.get(i);
      View child = getChildAt(layer);
      if (changing.contains(layer) && left[i] != child.getLeft()) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        animateDrawerSlide(child, 0, 0, params.onScreen, left[i], child.getTop());
      }
    }
  }

  /**
   * The left edge the target will have once every drawer marked to open is in place, measured
   * against the current lefts of those above it; 0 if the target isn't marked to open.
   */
  protected int getOpeningDrawerOffset(View target) {
    int count = getChildCount();
    ArrayList<Integer> opening = new ArrayList<Integer>();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      if (params.isDrawerLayer && params.nextVisibility == View.VISIBLE) {
        opening.add(i);
      }
    }

    int size = opening.size();
    for (int i = 0; i < size; i++) {
      int layer = opening.get(i);
      View child = getChildAt(layer);
      if (child == target) {
        return getDrawerLeft(opening, child, i, getMeasuredWidth());
      }
    }
    return 0;
  }
  
  /**
   * Called by each programmatic slide's helper. On idle, an unlocked drawer with a pending GONE or
   * VISIBLE gets onScreen snapped to 0 or 1 and that visibility applied, which can remove it. Any
   * state but settling drops the helper, so isAnimating turns false once all slides have stopped.
   */
  protected void updateDrawerState(ViewDragHelper dragHelper, int activeState, View child) {
    if (child != null) {
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      dispatchOnDrawerStateChanged(child, activeState, params.nextVisibility);
      if (activeState == ViewDragHelper.STATE_IDLE) {
        if (!params.locked && (params.nextVisibility == View.GONE || params.nextVisibility == View.VISIBLE)) {
          params.onScreen = params.nextVisibility == View.VISIBLE ? 1 : 0;
          setDrawerVisibility(child, params.nextVisibility, true);
        }
      }
    }
    if (activeState != ViewDragHelper.STATE_SETTLING) {
      mViewDragHelpers.remove(child);
    }
  }

  @Override
  public void computeScroll() {
    boolean animating = false;
    for (ViewDragHelper dragHelper : mViewDragHelpers.values()) {
      if (dragHelper.continueSettling(true)) {
        animating = true;
      }
    }
    if (animating) {
      invalidateOnAnimation();
    }
  }
  
  protected void invalidateOnAnimation() {
    ViewCompat.postInvalidateOnAnimation(this);
  }

  /**
   * activeTouchLayer ends as the last child in drawing order that is a column or a visible drawer,
   * so it is the topmost shown layer; every child gets the same shared listener.
   */
  protected void updateDrawerTouchStates() {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      if (!params.isDrawerLayer || (params.isDrawerLayer && child.getVisibility() == View.VISIBLE)) {
        activeTouchLayer = child;
      }
      child.setOnTouchListener(touchListener);
    }
  }

  /**
   * Keeps ancestors such as scrolling parents from taking the gesture once a drawer drag is under
   * way.
   */
  private void attemptClaimDrag()  {
    ViewParent parent = getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(true);
    }
  }
  
  protected boolean isDragging() {
    return mEnableDrag && mInterceptForDrag;
  }
  
  /**
   * The top drawer may be dragged only when both helpers exist and the listeners agree to close it
   * with dragging true; with no visible drawer, canCloseDrawer gets null and refuses.
   */
  protected boolean shouldProcessDrag() {
    return mRightDragHelper != null && mRightDragCallback != null
        && canCloseDrawer(findTopVisibleDrawer(), true);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Always consumes, so the later events of the gesture keep arriving here.
    boolean result = true;
    if (isAnimating()) return result;

    if (isDragging()) {
      attemptClaimDrag();
    }
    final int action = event.getAction();
    // The helper sees the event before the up is handled, so a release can finish the drag first.
    if (shouldProcessDrag()) {
      mRightDragHelper.processTouchEvent(event);
    }

    switch (action & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_UP: {
      final float x = event.getX();
      final float y = event.getY();
      // A finished drag still has mInterceptForDrag set here, so its release isn't also taken as a
      // tap.
      if (!isDragging()) {
        closeDrawersAt((int) x, (int) y);
      }
      // Cleared only after processTouchEvent, so the drag callback still saw isDragging() true
      // when the helper went idle on this up.
      mInterceptForDrag = false;
      break;
    }
    }
    return result;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Claims every event during a slide so that children don't receive touches while drawers move.
    if (isAnimating()) return true;

    boolean interceptForDrag = false;
    boolean result = false;
    final int action = MotionEventCompat.getActionMasked(event);
    // Reset on every event, so only a down that lands in the area can claim a tap.
    mInterceptForTap = false;

    if (shouldProcessDrag()) {
      interceptForDrag = mRightDragHelper.shouldInterceptTouchEvent(event);
    }

    switch (action) {
    case MotionEvent.ACTION_DOWN: {
      final float x = event.getX();
      final float y = event.getY();

      int count = mVisibleDrawers.size();
      // This only checks that not every visible drawer is locked; the view tested below is the
      // last visible one, whatever its lock.
      int visible = count - lockedDrawerCount();
      if (visible > 0) {
        int drawerLayer = (count - 1);
        View view = getChildAt(mVisibleDrawers.get(drawerLayer));
        if (view != null) {
          Rect rect = getViewClipRect(view);
          // True when the down is left of the top drawer, over the layers it covers.
          mInterceptForTap = rect.contains((int) x, (int) y);
          Rect dragEdgeFrame = getDragLeftEdgeRect(view);
          // The grab strip starts at the drawer's left edge and runs mEdgeSize px into it; with
          // mEdgeSize 0 it is empty and never hit.
          boolean edgeTouched = dragEdgeFrame.contains((int) x, (int) y);
          if (edgeTouched && mRightDragCallback != null) {
            // A null child never equals the top drawer, so tryCaptureView takes its branch that
            // captures the top closable drawer; it is marked as closing once it moves.
            mRightDragCallback.tryCaptureView(null, MotionEventCompat.getPointerId(event, 0));
          }
        }
      }
      break;
    }
    }

    result = mInterceptForTap || interceptForDrag;
    return result;
  }

  // Counts the visible drawers that are locked
  private int lockedDrawerCount() {
    int lockedDrawers = 0;
    int visibleCount = mVisibleDrawers.size();
    for (int i = 0; i < visibleCount; i++) {
      View visibleLayer = getChildAt(mVisibleDrawers.get(i));
      // A stored index with no child behind it is skipped.
      if (visibleLayer != null) {
        LayoutParams params = (LayoutParams) visibleLayer.getLayoutParams();
        if (params.locked) {
          lockedDrawers++;
        }
      }
    }
    return lockedDrawers;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    if (keyCode == KeyEvent.KEYCODE_BACK && hasVisibleDrawers()) {
      KeyEventCompat.startTracking(event);
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean result = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      View view = findTopVisibleClosableDrawer();
      if (view != null) {
        closeDrawer(view);
      }
      result = view != null;
    } else {
      result = super.onKeyUp(keyCode, event);
    }
    return result;
  }

  public boolean hasVisibleDrawers() {
    return findTopVisibleDrawer() != null;
  }

  public View findTopVisibleDrawer() {
    return findTopVisibleDrawer(true);
  }

  public View findTopVisibleClosableDrawer() {
    return findTopVisibleDrawer(false);
  }

  /**
   * Later children draw above earlier ones, so the last match wins. INVISIBLE drawers count as
   * shown here, unlike in isDrawerOpen. includeLock true admits locked drawers; false keeps only
   * unlocked ones.
   */
  private View findTopVisibleDrawer(boolean includeLock) {
    View result = null;
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != View.GONE) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        if (params.isDrawerLayer && ((!includeLock && !params.locked) || includeLock)) {
          result = child;
        }
      }
    }
    return result;
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    updateVisibleDrawersIndex();
    onLayoutColumns(l, t, r, b);
    onLayoutDrawers(l, t, r, b);
  }

  protected void onLayoutColumns(int l, int t, int r, int b) {
    // Example: width 1080, spacing 20, padding 30 on each side and 4 columns give (1080 - 20 - 60)
    // / 4 = 250; integer division drops any remainder.
    int columnWidth = (r - l - getSpacing() - getPaddingLeft() - getPaddingRight()) / getColumns();
    int numChildren = getChildCount();
    for (int i = 0; i < numChildren; i++) {
      View child = getChildAt(i);
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      if (!params.isDrawerLayer) {
        onLayoutChild(child, columnWidth, getPaddingTop(), b - t - getPaddingBottom());
      }
    }
  }

  /**
   * Goes from the topmost drawer down so that the drawer above is already at its new left when
   * getDrawerLeft reads it. Each drawer is widened by the right padding so that it covers that
   * padding.
   */
  protected void onLayoutDrawers(int l, int t, int r, int b) {
    int fullWidth = r - l;
    int maxDrawers = mVisibleDrawers.size();
    for (int i = (maxDrawers - 1); i >= 0; i--) {
      View child = getChildAt(mVisibleDrawers.get(i));
      if (child != null) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        int childWidth = getColumnWidth(params) + getPaddingCoverWidth();
        int layoutLeft = getDrawerLeft(mVisibleDrawers, child, i, fullWidth);
        int layoutRight = layoutLeft + childWidth;
        child.layout(layoutLeft, getPaddingTop(), layoutRight, b - t - getPaddingBottom());
      }
    }
  }
  
  protected int getPaddingCoverWidth() {
    return getPaddingRight();
  }

  protected int getPaddingCoverLeft() {
    return 0;
  }
  
  /**
   * Starts right-aligned, the drawer's column width in from the full width less left padding, then
   * shifts by the margin against the current left of the drawer above, if any. Example: width
   * 1000, column width 300, margin 200 give 700; with the next drawer at 700, 500 >= 700 fails but
   * 700 >= 700 holds, so 500; at 400, 500 >= 400 holds, so 200; at 800, it stays 700.
   */
  protected int getDrawerLeft(List<Integer> visibleLayers, View child, int position, int fullWidth) {
    LayoutParams params = (LayoutParams) child.getLayoutParams();
    int left = fullWidth - getColumnWidth(params) - getPaddingLeft();
    
    // Check for actual overlap
    if ((position) < (visibleLayers.size() - 1)) { // Left edge
      int marginWidth = getMarginWidth(params);
      int nextView = visibleLayers.get(position + 1);
      // child now refers to the drawer above, while params still holds the values of the drawer
      // being placed.
      child = getChildAt(nextView);
      if (child != null) {
        int nextLeft = child.getLeft(); // no padding
        if ((left - marginWidth) >= nextLeft) { // push left
          left = nextLeft - marginWidth;
        } else if (left >= nextLeft) { // place to the left
          left = left - marginWidth;
        }
      }
    }
    return left;
  }

  /**
   * Uses the same stacking as getDrawerLeft, but each drawer is placed against the computed target
   * of the one above rather than its current left, so a whole stack's targets come out before any
   * view moves; filling from the last index down makes each target ready when the one below needs
   * it.
   */
  protected int[] getDrawerLeftPositions(List<Integer> indices) {
    int fullWidth = getMeasuredWidth();
    int size = indices.size();
    int[] results = new int[size];
  
    for (int i = (size - 1); i >= 0; i--) {
      View child = getChildAt(indices.get(i));
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      results[i] = fullWidth - getColumnWidth(params) - getPaddingLeft();
  
      if (i < (size - 1)) { // Left edge
        int marginWidth = getMarginWidth(params);
        int nextLeft = results[i + 1];
        if ((results[i] - marginWidth) >= nextLeft) { // push left
          results[i] = nextLeft - marginWidth;
        } else if (results[i] >= nextLeft) { // place to the left
          results[i] = results[i] - marginWidth;
        }
      }
    }
    return results;
  }
  
  /**
   * The margin counts whole columns of the layout's column width; spacing is passed in but these
   * params ignore it. Example: margin 1 with 250 px columns gives 250.
   */
  protected int getMarginWidth(LayoutParams params) {
    return params.getMarginWidth(getColumnWidth(), getSpacing());
  }
  
  /**
   * A drawer that is visible but already sliding out, with nextVisibility GONE, is left out, so it
   * no longer pushes, clips or shades the other drawers.
   */
  protected void updateVisibleDrawersIndex() {
    int numChildren = getChildCount();
    mVisibleDrawers = new ArrayList<Integer>();
    for (int i = 0; i < numChildren; i++) {
      View child = getChildAt(i);
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      if (child.getVisibility() == View.VISIBLE && params.isDrawerLayer && params.nextVisibility != View.GONE) {
        mVisibleDrawers.add(i);
      }
    }
  }
  
  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    int clipSave = canvas.save();
    clipHiddenDrawers(canvas, child);
    drawOverlays(canvas, child);
    boolean result = super.drawChild(canvas, child, drawingTime);
    canvas.restoreToCount(clipSave);
    return result;
  }
  
  /**
   * A drawer with another drawer above it is clipped to the part of itself that lies left of that
   * drawer, so the covered part isn't drawn; if the two don't intersect, no clip is set.
   */
  private void clipHiddenDrawers(Canvas canvas, View child) {
    int maxDrawers = mVisibleDrawers.size();
    for (int i = 0; i < maxDrawers; i++) {
      View view = getChildAt(mVisibleDrawers.get(i));
      if (view == child && (i + 1) < maxDrawers) {
        Rect clipRect = getViewRect(view);
        int nextViewIndex = mVisibleDrawers.get(i + 1);
        Rect intersectRect = getViewClipRect(getChildAt(nextViewIndex));
        Rect mirrorRect = new Rect();
        if (mirrorRect.setIntersect(clipRect, intersectRect)) {
          canvas.clipRect(mirrorRect);
        }
      }
    }
  }

  /**
   * Runs only for the topmost visible drawer and only when it is unlocked; the shadow drawable is
   * optional, while the scrim always draws.
   */
  private void drawOverlays(Canvas canvas, View child) {
    int maxDrawers = mVisibleDrawers.size();
    if (maxDrawers > 0) {
      int visibleLayer = mVisibleDrawers.get(maxDrawers - 1);
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      if (child == getChildAt(visibleLayer) && !params.locked) {
        if (mShadow != null) {
          drawShadows(canvas);
        }
        drawScrim(canvas);
      }
    }
  }
  
  /**
   * Lowest unlocked drawer in mVisibleDrawers, or null when every visible drawer is locked or none
   * is visible.
   */
  protected View firstUnlockedDrawer() {
    int maxDrawers = mVisibleDrawers.size();
    for (int i = 0; i < maxDrawers; i++) {
      View child = getChildAt(mVisibleDrawers.get(i));
      if (child != null) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        if (!params.locked) {
          return child;
        }
      }
    }
    return null;
  }
  
  /**
   * Each visible drawer darkens the strip to its left that lies over the layer just below it: the
   * lowest drawer against the whole frame, the others against the drawer beneath. Alpha is the
   * color's alpha times mScrimOpacity times onScreen. Example: alpha 0xff, opacity 0.5 and
   * onScreen 0.6 give (int) 76.5 = 76.
   */
  protected void drawScrim(Canvas canvas) {
    int maxDrawers = mVisibleDrawers.size();
    final int baseAlpha = (mScrimColor & 0xff000000) >>> 24;
    for (int i = 0; i < maxDrawers; i++) {
      View view = getChildAt(mVisibleDrawers.get(i));
      if (view != null) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        Rect intersectRect = (i > 0) ? getViewRect(getChildAt(mVisibleDrawers.get(i - 1))) : getFrameRect();
        Rect mirrorRect = getViewClipRect(view);
        // Intersects in place; a false result means no overlap, and nothing is drawn for this
        // drawer.
        if (mirrorRect.setIntersect(mirrorRect, intersectRect)) {
          float onScreen = onScreenPosition(params);
          final int imag = (int) (baseAlpha * mScrimOpacity * onScreen);
          final int color = imag << 24 | (mScrimColor & 0xffffff);
          mScrimPaint.setColor(color);
          canvas.drawRect(mirrorRect, mScrimPaint);
        }
      }
    }
  }

  /**
   * Draws the shadow in a strip mShadowWidth wide just left of each visible drawer, fading in with
   * onScreen. Example: opacity 0.5 and onScreen 1 give alpha (int) 127.5 = 127.
   */
  protected void drawShadows(Canvas canvas) {
    int maxDrawers = mVisibleDrawers.size();
    for (int i = 0; i < maxDrawers; i++) {
      View view = getChildAt(mVisibleDrawers.get(i));
      if (view != null) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (params.isDrawerLayer && view.getVisibility() == View.VISIBLE) {
          mShadow.setBounds(view.getLeft() - mShadowWidth, view.getTop(),
              view.getLeft(), view.getBottom());
          float onScreen = onScreenPosition(params);
          mShadow.setAlpha((int) (0xff * mShadowOpacity * onScreen));
          mShadow.draw(canvas);
        }
      }
    }
  }
  
  /**
   * A locked drawer doesn't slide, so it borrows the onScreen of the lowest unlocked visible
   * drawer and shades in step with it; when there is none, its own value is used.
   */
  private float onScreenPosition(LayoutParams params) {
    float onScreenPosition = params.onScreen;
    if (params.locked) {
      View firstView = firstUnlockedDrawer();
      if (firstView != null) {
        params = (LayoutParams) firstView.getLayoutParams();
        onScreenPosition = params.onScreen;
      }
    }
    return onScreenPosition;
  }

  /**
   * Starts at getPaddingCoverLeft, which is 0, so the scrim also covers the left padding.
   */
  private Rect getFrameRect() {
    return new Rect(getPaddingCoverLeft(), getPaddingTop(), getMeasuredWidth(), getMeasuredHeight());
  }
  
  private Rect getViewRect(View view) {
    return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
  }

  /**
   * The area from the left cover edge to the view's left edge, down to its bottom: what the drawer
   * leaves uncovered. Tap hits, clipping and the scrim all use it.
   */
  private Rect getViewClipRect(View view) {
    return new Rect(getPaddingCoverLeft(), getPaddingTop(), view.getLeft(), view.getBottom());
  }

  private Rect getDragLeftEdgeRect(View view) {
    return new Rect(view.getLeft(), view.getTop(), view.getLeft() + mEdgeSize, view.getBottom());
  }

  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  /**
   * Any other params are replaced with this class's LayoutParams, which every cast in this class
   * depends on.
   */
  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof LayoutParams;
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    return new LayoutParams(p);
  }

  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams();
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    int size = savedState.savedChildCount();
    int count = getChildCount();
    for (int i = 0; i < size && i < count; i++) {
      View child = getChildAt(i);
      savedState.restoreState(child, i);
    }
    invalidate();
    updateDrawerTouchStates();
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // Captures every child's visibility and drawer params by child index.
    Parcelable superState = super.onSaveInstanceState();
    int count = getChildCount();
    SavedState savedState = new SavedState(superState);
    savedState.init(count);
    for (int i = 0; i < count; i++) {
      savedState.setState(getChildAt(i), i);
    }
    return savedState;
  }

  /**
   * Per-child drawer state; its package-level fields are read and written directly by the
   * enclosing layout and by SavedState.
   */
  public static class LayoutParams extends ColumnLayout.LayoutParams implements DrawerLayout.LayoutParams {
    private final static int DEFAULT_DRAWER_MARGIN_COLUMNS = 1;
    boolean isDrawerLayer = false;
    /**
     * A locked drawer can't be opened, closed, dragged or tapped closed here, and it borrows its
     * shading from the lowest unlocked drawer.
     */
    boolean locked = false;
    /**
     * Number of columns a drawer is pushed left of the drawer above it.
     */
    public int margin = DEFAULT_DRAWER_MARGIN_COLUMNS;
    boolean removeWhenGone = false;
    /**
     * Adapter fragment this drawer shows; -1 means none, so nothing is destroyed when it is
     * removed.
     */
    int fragmentIndex = -1;
    /**
     * Fraction from 0 to 1 of how far the drawer is on screen, which sets the strength of the
     * scrim and shadow.
     */
    private float onScreen = 1f;
    /**
     * Pending visibility for the running slide or drag; -1 means no change is pending.
     */
    private int nextVisibility = -1;
  
    public LayoutParams() {
      super(ColumnLayout.LayoutParams.MATCH_PARENT, ColumnLayout.LayoutParams.MATCH_PARENT);
    }
    
    /**
     * Drawer params spanning the given number of columns, with no side spacing, removed when
     * hidden.
     */
    public LayoutParams(int columns) {
      this.cols = columns;
      this.isDrawerLayer = true;
      this.spaceLeft = false;
      this.spaceRight = false;
      this.removeWhenGone = true;
      this.fragmentIndex = -1;
    }
    
    public LayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColumnDrawerLayout, 0, 0);
      locked = a.getBoolean(R.styleable.ColumnDrawerLayout_drawerViewLocked, false);
      margin = a.getInteger(R.styleable.ColumnDrawerLayout_drawerMarginColumns, DEFAULT_DRAWER_MARGIN_COLUMNS);
      isDrawerLayer = a.getBoolean(R.styleable.ColumnDrawerLayout_drawerIsLayer, false);
      a.recycle();
    }
    
    /**
     * The drawer fields keep their defaults, so the child is an ordinary column unless marked
     * otherwise later.
     */
    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }
    
    /**
     * onScreen and nextVisibility are not copied; they start at 1 and -1.
     */
    public LayoutParams(ColumnDrawerLayout.LayoutParams source) {
      super(source);
      locked = source.locked;
      margin = source.margin;
      isDrawerLayer = source.isDrawerLayer;
      removeWhenGone = source.removeWhenGone;
      fragmentIndex = source.fragmentIndex;
    }
    
    protected int getMarginWidth(int columnWidth, int spacing) {
      return margin * columnWidth;
    }
  }

  /**
   * Stores one entry per child in parallel arrays indexed by child position. The Parcel
   * constructor reads the arrays in the same order that writeToParcel writes them, and the two
   * orders have to change together or restore breaks.
   */
  protected static class SavedState extends BaseSavedState {
    private float[] onScreen;
    private boolean[] visible;
    private boolean[] locked;
    private boolean[] isDrawerLayer;
    private int[] nextVisibility;
    private boolean[] removeOnHide;
    private int[] margin;
    private int[] fragmentIndex;

    public SavedState(Parcel in) {
      super(in);
      visible = in.createBooleanArray();
      locked = in.createBooleanArray();
      isDrawerLayer = in.createBooleanArray();
      removeOnHide = in.createBooleanArray();
      margin = in.createIntArray();
      onScreen = in.createFloatArray();
      nextVisibility = in.createIntArray();
      fragmentIndex = in.createIntArray();
    }
    
    public SavedState(Parcelable superState) {
      super(superState);
    }
    
    /**
     * Must run before setState or savedChildCount, both of which index into these arrays.
     */
    public void init(int num) {
      visible = new boolean[num];
      locked = new boolean[num];
      isDrawerLayer = new boolean[num];
      removeOnHide = new boolean[num];
      margin = new int[num];
      onScreen = new float[num];
      nextVisibility = new int[num];
      fragmentIndex = new int[num];
    }

    public int savedChildCount() {
      return this.visible.length;
    }
    
    public void setState(View view, int position) {
      LayoutParams lp = (LayoutParams) view.getLayoutParams();
      visible[position] = view.getVisibility() == View.VISIBLE;
      locked[position] = lp.locked;
      isDrawerLayer[position] = lp.isDrawerLayer;
      removeOnHide[position] = lp.removeWhenGone;
      margin[position] = lp.margin;
      onScreen[position] = lp.onScreen;
      nextVisibility[position] = lp.nextVisibility;
      fragmentIndex[position] = lp.fragmentIndex;
    }
    
    public void restoreState(View view, int position) {
      LayoutParams lp = (LayoutParams) view.getLayoutParams();
      view.setVisibility(visible[position] ? View.VISIBLE : View.GONE);
      lp.locked = locked[position];
      lp.isDrawerLayer = isDrawerLayer[position];
      lp.removeWhenGone = removeOnHide[position];
      lp.margin = margin[position];
      lp.onScreen = onScreen[position];
      lp.nextVisibility = nextVisibility[position];
      lp.fragmentIndex = fragmentIndex[position];
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeBooleanArray(visible);
      dest.writeBooleanArray(locked);
      dest.writeBooleanArray(isDrawerLayer);
      dest.writeBooleanArray(removeOnHide);
      dest.writeIntArray(margin);
      dest.writeFloatArray(onScreen);
      dest.writeIntArray(nextVisibility);
      dest.writeIntArray(fragmentIndex);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }
  
      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

  /**
   * The can* methods are vetoes, so every registered listener must return true. onDrawerOpen and
   * onDrawerClose fire when a change is accepted, before its slide; onDrawerStateChanged reports
   * helper states with the pending visibility, or -1 when a user drag starts.
   */
  public static interface DrawerListener {
    public void onDrawerOpen(View drawer);
    public void onDrawerClose(View drawer);
    public void onDrawerStateChanged(View drawer, int newState, int newVisibility);
    public boolean canOpenDrawer(View drawer);
    public boolean canCloseDrawer(View drawer, boolean dragging);
  }
  
  /**
   * Ignores every event and lets any non-null drawer open or close, so subclasses override only
   * what they need.
   */
  public static abstract class SimpleDrawerListener implements ColumnDrawerLayout.DrawerListener {
    @Override
    public void onDrawerOpen(View drawer) {
    }

    @Override
    public void onDrawerClose(View drawer) {
    }

    @Override
    public void onDrawerStateChanged(View drawer, int newState, int newVisibility) {
    }

    @Override
    public boolean canOpenDrawer(View drawer) {
      return drawer != null;
    }

    @Override
    public boolean canCloseDrawer(View drawer, boolean dragging) {
      return drawer != null;
    }
  }
  
  /**
   * Handles the user dragging the topmost unlocked drawer right to dismiss it. The start left and
   * the right edge set the travel, and the distance moved sets onScreen; when the helper goes
   * idle, the drawer closes or slides back depending on that fraction.
   */
  private class ViewDragCallback extends ViewDragHelper.Callback {
    private ViewDragHelper mDragHelper;
    private int targetLeft = 0;
    private int startLeft = 0;
    private float total = 0;

    public void setDragHelper(ViewDragHelper dragHelper) {
      mDragHelper = dragHelper;
    }
    
    protected void setPositions(int start, int end) {
      startLeft = start;
      targetLeft = end;
      total = Math.abs(start - end);
    }
    
    @Override
    public boolean tryCaptureView(View child, int pointerId) {
      boolean result = false;
      View topView = findTopVisibleClosableDrawer();
      if (topView != null) {
        LayoutParams params = (LayoutParams) topView.getLayoutParams();
        if (child != topView) {
          mInterceptForDrag = false;
          mDragHelper.captureChildView(topView, pointerId);
          setPositions(topView.getLeft(), getMeasuredWidth());
        } else {
          result = params.isDrawerLayer && !params.locked && params.onScreen > 0f;
        }
      }
      return result;
    }
  
    @Override
    public void onViewDragStateChanged(int state) {
      // isDragging is still true here on release because onTouchEvent clears the flag only after
      // the helper has handled the up.
      if (isDragging() && state == ViewDragHelper.STATE_IDLE) {
        View child = mDragHelper.getCapturedView();
        if (child != null) {
          LayoutParams params = (LayoutParams) child.getLayoutParams();
          // Example: start left 400, width 1000, travel 600; a release at 550 has moved 150,
          // onScreen 0.75, below 0.9, so it closes; a release at 440 gives about 0.93 and slides
          // back.
          if (params.onScreen < CLOSE_ON_DRAG_SCREEN_POS) {
            closeDrawer(child);
          } else {
            animateResetDrawerPosition(child);
            invalidateOnAnimation();
          }
        }
      }
      if (mDragHelper != null && state == ViewDragHelper.STATE_DRAGGING) {
        View child = mDragHelper.getCapturedView();
        if (child != null) {
          // -1 because no visibility is pending when a drag starts.
          dispatchOnDrawerStateChanged(child, state, -1);
        }
      }
    }
  
    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
      // total stays 0 until setPositions has run with distinct ends, and until then nothing is
      // tracked.
      if (total > 0) {
        LayoutParams params = (LayoutParams) changedView.getLayoutParams();
        // Vertical movement is clamped away, so in practice a rightward move marks the drawer as
        // closing and the gesture as a drag.
        if (dx > 0 || dy > 0) {
          mInterceptForDrag = true;
          params.nextVisibility = View.GONE;
        }
        // With nextVisibility GONE, onScreen falls from 1 toward 0 as the drawer covers the
        // recorded travel.
        params.onScreen = Math.abs(startLeft - left) / total;
        if (params.nextVisibility == View.GONE) {
          params.onScreen = 1f - params.onScreen;
        }
        invalidateOnAnimation();
      }
    }
  
    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
      final int totalWidth = getWidth();
      // Example: width 1000 and drawer width 600 keep left between 400 and 1000, never left of
      // fully open and never past the right edge.
      return Math.max(totalWidth - child.getWidth(), Math.min(left, totalWidth));
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
      // The top stays fixed, so only horizontal drags move the drawer.
      return child.getTop();
    }
  }
  
  /**
   * Drives programmatic slides only: tryCaptureView always refuses, so user touches never capture
   * through it. Position changes interpolate onScreen from its value at the start of the slide,
   * and state changes go to updateDrawerState.
   */
  private class DragHelperCallback extends ViewDragHelper.Callback {
    private ViewDragHelper mDragHelper;
    private int targetLeft = 0;
    private int startLeft = 0;
    private float startOnScreen = 0f;
    private float total = 0;

    public void setDragHelper(ViewDragHelper dragHelper) {
      mDragHelper = dragHelper;
    }
    
    @Override
    public void onViewDragStateChanged(int state) {
      if (mDragHelper != null) {
        updateDrawerState(mDragHelper, state, mDragHelper.getCapturedView());
      }
    }

    protected void setPositions(int start, int end, float onScreen) {
      startLeft = start;
      targetLeft = end;
      total = Math.abs(start - end);
      startOnScreen = onScreen;
    }
  
    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
      if (total > 0) {
        LayoutParams params = (LayoutParams) changedView.getLayoutParams();
        float onScreen = Math.abs(startLeft - left) / total;
        // Example: closing from 0.8, halfway through the slide the fraction is 0.5, giving 0.4;
        // opening from 0, halfway gives 0.5.
        if (params.nextVisibility == View.GONE) {
          params.onScreen = startOnScreen * (1f - onScreen);
        } else {
          params.onScreen = startOnScreen + (1f - startOnScreen) * onScreen;
        }
      }
    }
  
    @Override
    public boolean tryCaptureView(View view, int pointerId) {
      return false;
    }
  }

  /**
   * Returning true consumes an event that reaches the view itself, so it isn't passed on to the
   * layers beneath; that holds for the topmost layer and for locked views. ScrollView and
   * AbsListView get false, which leaves their own touch handling to run.
   */
  protected class OnTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      LayoutParams params = (ColumnDrawerLayout.LayoutParams) view.getLayoutParams();
      return !(view instanceof ScrollView) && !(view instanceof AbsListView)
          && (view == activeTouchLayer || params.locked);
    }
  }
}
