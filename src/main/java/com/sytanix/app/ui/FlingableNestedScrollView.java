/*
 * Vertical ScrollView that takes part in nested scrolling both as a child and as a parent, and
 * reports scroll position changes to an optional listener. As a parent it accepts only vertical
 * nested scrolls from its descendants. It passes their pre-scroll and pre-fling events up to its
 * own nested parent through the child helper. Accepting a child's scroll starts this view's own
 * nested scroll upward, and the child's stop ends it. Measuring gives the child an unbounded
 * height, so content taller than the viewport can scroll.
 */
package com.sytanix.app.ui;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Each helper is bound to this view; the child helper tracks the current nested parent, and the
 * parent helper tracks the axes accepted from descendants.
 */
public class FlingableNestedScrollView extends ScrollView implements NestedScrollingChild, NestedScrollingParent {
    private final NestedScrollingParentHelper parentHelper = new NestedScrollingParentHelper(this);
    private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
    /**
     * Null until setOnScrollChangeListener is called; while null, scroll changes notify no one.
     */
    private OnScrollChangeListener scrollChangeListener;

    public FlingableNestedScrollView(Context context) {
        super(context);
        // Every constructor enables the child helper; without this its dispatch calls would reach
        // no nested parent.
        setNestedScrollingEnabled(true);
    }
    public FlingableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);

    }

    public FlingableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);

    }

    /**
     * These measurement overrides only return ScrollView's values; the vertical offset below is
     * the single one that changes its result.
     */
    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    public int computeVerticalScrollOffset() {
        // Clamps a negative offset to zero, e.g. -12 becomes 0, while 40 stays 40.
        return Math.max(0, super.computeVerticalScrollOffset());
    }

    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        // The child helper returns false when nested scrolling is disabled or no nested parent is
        // active.
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    protected float getBottomFadingEdgeStrength() {
        return super.getBottomFadingEdgeStrength();
    }

    /**
     * Reports the axes saved by onNestedScrollAccepted; onStopNestedScroll resets them.
     */
    public int getNestedScrollAxes() {
        return this.parentHelper.getNestedScrollAxes();
    }

    protected float getTopFadingEdgeStrength() {
        return super.getTopFadingEdgeStrength();
    }

    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Width comes from the parent spec minus horizontal padding and the child's layout width.
        // Height is UNSPECIFIED, so the child takes its full content height.
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // For example, padding 10 and 10, margins 8 and 8, and widthUsed 0 take 36 pixels from the
        // available width.
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, ((getPaddingLeft() + getPaddingRight()) + (lp.leftMargin + lp.rightMargin)) + widthUsed, lp.width);
        // Height mode is UNSPECIFIED, so the summed vertical margins (e.g. 8 + 16 = 24) are only a
        // size hint, and the child can grow past the viewport.
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // A descendant's pre-fling goes unchanged to this view's nested parent, and the parent's
        // answer is returned; this view does not fling here.
        return dispatchNestedPreFling(velocityX, velocityY);
    }

    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Forwards the descendant's pre-scroll upward so the outer parent can fill in the consumed
        // array; no window offset is tracked.
        dispatchNestedPreScroll(dx, dy, consumed, null);
    }

    public void onNestedScrollAccepted(View child, View target, int axes) {
        this.parentHelper.onNestedScrollAccepted(child, target, axes);
        // This view starts its own vertical nested scroll toward
        // its parent as soon as it accepts one from a child.
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollChangeListener != null) {
            // Called after ScrollView has handled the change, passing the new x and y first, then
            // the old ones.
            scrollChangeListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Any axes value with the vertical bit set, including vertical plus horizontal, is
        // accepted; a horizontal-only scroll is refused.
        if ((axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0) {
            return true;
        }
        return false;
    }

    public void onStopNestedScroll(View child) {
        // Clears the parent helper's accepted axes, then ends the upward nested scroll begun in
        // onNestedScrollAccepted, so the two stay paired.
        this.parentHelper.onStopNestedScroll(child);
        stopNestedScroll();
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnScrollChangeListener {
        void onScrollChanged(FlingableNestedScrollView scrollView, int x, int y, int oldX, int oldY);
    }
}
