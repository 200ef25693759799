/*
 * Lets one pager follow another's scrolling and page selection, and can derive its width from its
 * height through an aspect ratio. Page-change listeners are collected in a proxy rather than
 * replaced, so attaching a follower keeps a source pager's existing listeners. On each source
 * scroll the follower rebuilds the pixel offset and scrolls this pager to the same fraction of a
 * page. On selection it either jumps to the page or calls ViewPager's populate through reflection.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.solrebex.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DualViewPager extends SmartViewPager {

    private static final String TAG = "DualViewPager";

    /**
     * Fans each callback out to every registered listener in registration order.
     */
    class OnPageChangeListenerProxy implements OnPageChangeListener {
        List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (OnPageChangeListener listener : listeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (OnPageChangeListener listener : listeners) {
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            for (OnPageChangeListener listener : listeners) {
                listener.onPageScrollStateChanged(state);
            }
        }

        public void addListener(OnPageChangeListener listener) {
            // Null and already-registered listeners are ignored, so repeated registration does not
            // double the callbacks.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    };
    private OnPageChangeListenerProxy proxy = new OnPageChangeListenerProxy();

    float mAspectRatio = 0.f;

    public DualViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioFrameLayout);
        mAspectRatio = a.getFloat(R.styleable.AspectRatioFrameLayout_aspectRatio, 0.f);
        a.recycle();
    }

    public void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
    }

    public void setScrollSourcePager(DualViewPager sourcePager) {
        synchronizeViewPagers(this, sourcePager, true);
    }

    public void setScrollSourcePager(DualViewPager sourcePager, boolean shouldUpdatePosition) {
        synchronizeViewPagers(this, sourcePager, shouldUpdatePosition);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        proxy.addListener(listener);
        // Adds the listener to the proxy and installs the proxy itself, so listeners accumulate
        // instead of replacing one another.
        super.setOnPageChangeListener(proxy);
    }

    protected void synchronizeViewPagers(final DualViewPager pagerA, final DualViewPager pagerB,
            final boolean shouldUpdatePosition) {
        OnPageChangeListener follower = new OnPageChangeListener() {
            // This is a flag to keep the setOnPageChangeListenerz from
            // calling each other in a loop
            private boolean callingSelf = false;

            @Override
            public void onPageSelected(int position) {
                // With shouldUpdatePosition the follower jumps to the page without animation;
                // otherwise populate(position) is invoked on it by reflection instead of
                // setCurrentItem.
                if (shouldUpdatePosition) {
                    pagerA.setCurrentItem(position, false);
                } else {
                    invokePopulate(pagerA, position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // If the two pagers follow each other, driving pagerA here dispatches to pagerA's
                // own follower, which drives the source and re-enters this method; the flag stops
                // that loop after one hop.
                if (!callingSelf) {
                    // Example: position 2, positionOffset 0.5 and a pagerA width of 400 give a
                    // scroll x of (2 + 0.5) * 400 = 1000 and 200 offset pixels. getScrollY refers
                    // to the outer pager, which is pagerA when reached through
                    // setScrollSourcePager.
                    callingSelf = true;
                    // To update the position to match, you first need to get
                    // the screen position of the source pager. To do this,
                    // you recreate the offsets that will normally be sent
                    final float offset = (position + positionOffset) * pagerA.getWidth();

                    // This is then used to set the target position.
                    pagerA.scrollTo(Math.round(offset), getScrollY());
                    // Reporting the scroll through onPageScrolled lets pagerA's own listeners see
                    // it, which is what lets followers chain.
                    pagerA.onPageScrolled(position, positionOffset,
                            Math.round((float) pagerA.getWidth() * positionOffset));

                    callingSelf = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // no-op
            }
        };

        pagerB.setOnPageChangeListener(follower);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a height of 300 with ratio 1.5 gives width 450, and both dimensions are then
        // forced as EXACTLY, ignoring the parent's width spec.
        if (mAspectRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = Math.round(height * mAspectRatio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    // Calls ViewPager's private populate(int) through reflection.
    private void invokePopulate(final Object page, int position) {
        try {
            final Class<? extends ViewPager> baseClass = ViewPager.class;
            Class<? extends Object> clz = page.getClass();
            // Walks up the superclass chain to ViewPager, stopping at Object, since
            // getDeclaredMethod only sees methods declared on that exact class.
            for (; clz != baseClass;) {
                clz = clz.getSuperclass();
                if (clz == Object.class) {
                    break;
                }
            }
            // If no ViewPager ancestor was found, nothing is called.
            if (clz == baseClass) {
                final Method method = clz.getDeclaredMethod("populate", new Class[] {
                    int.class
                });
                method.setAccessible(true);
                method.invoke(page, position);
            }
            return;
        } catch (final NoSuchMethodException e) {
            // Reflection failures are printed and swallowed, so the caller gets no signal.
            e.printStackTrace();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
