/*
 * onTouch handles one gesture at a time. ACTION_DOWN records the row, the start point and a
 * VelocityTracker. ACTION_MOVE decides once whether the gesture is a horizontal swipe and then
 * drags the row. ACTION_UP or ACTION_CANCEL settles the row and resets every gesture field. The
 * flag that pauses swiping changes only if the listener from makeScrollListener is set on the same
 * list.
 */
package com.quanotec.driver;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the driver swipe a row of a ListView sideways to dismiss it. A horizontal swipe past half
 * the row's width, or a fling in the swipe's direction, slides the row out and then reports its
 * position; a shorter swipe springs back. While the list scrolls, swiping is paused.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface OnDismissCallback {
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final OnDismissCallback callback;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final long animationTime;

    private boolean paused;
    private boolean swiping;
    private float downX;
    private float downY;
    private View downView;
    private int downPosition;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
        this.listView = listView;
        this.callback = callback;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Sixteen times the platform minimum, so a release dismisses on speed alone only after a
        // fast flick; slower releases fall back to the half-width rule.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses swiping; a fling or the idle state clears the
                // flag again.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (paused) {
                    return false;
                }
                // The raw coordinates are stored for the deltas below, because the row itself
                // moves under the finger.
                downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (downPosition != ListView.INVALID_POSITION) {
                    // getChildAt counts only the visible children, so the adapter position is
                    // turned into a child index.
                    downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                    downX = event.getRawX();
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // DOWN is never consumed, so the list can still treat the gesture as a tap or a
                // scroll.
                return false;

            case MotionEvent.ACTION_MOVE:
                // A null tracker means DOWN hit no row or came while paused, so the whole gesture
                // is ignored.
                if (velocityTracker == null || paused) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // With a touch slop of 24, dx 30 and dy 10 start a swipe, but dx 30 and dy 40 stay
                // a scroll. The decision is taken once per gesture.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list stops treating this gesture as a tap or a scroll.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Fades with distance: dx -100 on a 400-pixel row gives 0.75, and 400 or more
                    // gives 0.
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / downView.getWidth()));
                    // Moves are consumed so the list does not scroll while a row is dragged.
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    return false;
                }
                boolean wasSwiping = swiping;
                if (swiping) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float distanceX = event.getRawX() - downX;
                    // On a 400-pixel row, a release at dx 210 dismisses (210 > 200). At dx 150,
                    // the release dismisses only if the horizontal speed is above the minimum,
                    // larger than the vertical speed, and in the direction of dx. CANCEL never
                    // dismisses.
                    boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                            && (Math.abs(distanceX) > downView.getWidth() / 2
                            || (Math.abs(velocityX) > minFlingVelocity && Math.abs(velocityX) > Math.abs(velocityTracker.getYVelocity())
                            && Math.signum(velocityX) == Math.signum(distanceX)));
                    // Captured because downView is cleared below, before the animation ends.
                    final View dismissView = downView;
                    if (dismiss) {
                        // Kept for the same reason, since a later DOWN overwrites downPosition.
                        final int dismissPosition = downPosition;
                        dismissView.animate()
                                .translationX(distanceX > 0 ? dismissView.getWidth() : -dismissView.getWidth())
                                .alpha(0)
                                .setDuration(animationTime)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The row view is reused for another order once the list
                                        // changes, so it is put back in place first.
                                        dismissView.setTranslationX(0);
                                        dismissView.setAlpha(1);
                                        callback.onDismiss(listView, new int[]{dismissPosition});
                                    }
                                });
                    } else {
                        // A short swipe slides the row back and restores its alpha.
                        dismissView.animate().translationX(0).alpha(1).setDuration(animationTime);
                    }
                }
                // Reset runs after every gesture that had a tracker, including one that never
                // became a swipe.
                velocityTracker.recycle();
                velocityTracker = null;
                downView = null;
                swiping = false;
                // After a swipe the UP is consumed so the list does not also take it as a click on
                // the row.
                return wasSwiping;

            default:
                return false;
        }
    }
}
