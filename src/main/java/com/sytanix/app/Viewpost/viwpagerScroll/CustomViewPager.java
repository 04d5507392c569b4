/*
 * ViewPager that reports a swipe off either end to the registered OnSwipeOutListener. It fires
 * when the finger lifts on the first page after a rightward drag, or on the last page after a
 * leftward drag. The starting x is captured while intercepting and compared with the lift position
 * in onTouchEvent. Every event still reaches the normal paging logic.
 */
package com.sytanix.app.Viewpost.viwpagerScroll;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    /**
     * X of the latest ACTION_DOWN seen by onInterceptTouchEvent; reset to 0 whenever a touch event
     * arrives on a middle page.
     */
    float downX;

    public interface OnSwipeOutListener {

        public void onFirstPageSwipe();

        public void onLastPageSwipe();

    }

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    OnSwipeOutListener swipeOutListener;
    private void notifyFirstPageSwipe() {
        if (swipeOutListener != null)
            swipeOutListener.onFirstPageSwipe();
    }

    private void notifyLastPageSwipe() {
        if (swipeOutListener != null)
            swipeOutListener.onLastPageSwipe();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The down position is recorded here because the intercept hook sees ACTION_DOWN even when
        // a child goes on to handle the gesture; ACTION_MASK strips the pointer index bits.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            default:
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getCurrentItem() == 0 || this.getCurrentItem() == this.getAdapter().getCount() - 1) {

            int action = event.getAction();
            float currentX = event.getX();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:

                    // Example: on page 0 with downX 100, lifting at x 300 is a rightward drag, so
                    // onFirstPageSwipe fires. With a single page, both checks apply to the same
                    // lift.
                    if (this.getCurrentItem() == 0) {
                        if (currentX > downX) {
                            notifyFirstPageSwipe();
                        }
                    }
                    if (this.getCurrentItem() == this.getAdapter().getCount() - 1) {
                        if (currentX < downX) {
                            notifyLastPageSwipe();
                        }
                    }

                // ACTION_UP has no break and continues into this case, which only breaks.
                case MotionEvent.ACTION_OUTSIDE:
                    break;

            }
        } else {
            downX = 0;
        }
        return super.onTouchEvent(event);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        swipeOutListener = listener;
    }

}
