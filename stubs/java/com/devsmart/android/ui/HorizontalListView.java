// Stand-in for com.devsmart.android.ui.HorizontalListView of DevsmartLib-Android (never published to a
// registry). Own code: the adapter's views side by side, only the visible ones attached (the others
// reused by view type), scrolled and flung horizontally by touch. A tap on an item that doesn't take
// the touch itself goes to performItemClick; the adapter's notifyDataSetChanged rebuilds the items.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayDeque;

public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mFirstPosition;                      // adapter position of child 0
    private int mFirstLeft;                          // content x of child 0
    private int mOffset;                             // content x shown at the left edge
    private int mMaxOffset = Integer.MAX_VALUE;      // known once the last item has been laid out
    private int mSelectedPosition = INVALID_POSITION;
    private boolean mPendingSelection;
    private boolean mDataChanged;
    private final SparseArray<ArrayDeque<View>> mRecycled = new SparseArray<ArrayDeque<View>>();

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            reset();
            requestLayout();
            invalidate();
        }
    };

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                mOffset = mScroller.getCurrX();
                layoutChildren();
                invalidate();
                ViewCompat.postOnAnimation(HorizontalListView.this, this);
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        reset();
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        int index = mSelectedPosition - mFirstPosition;
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    /** Scrolls (at the next layout) so that the item at position is the first one shown. */
    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        mPendingSelection = true;
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    private void reset() {
        mScroller.forceFinished(true);
        removeAllViewsInLayout();
        mRecycled.clear();
        mFirstPosition = 0;
        mFirstLeft = 0;
        mOffset = 0;
        mMaxOffset = Integer.MAX_VALUE;
        mSelectedPosition = INVALID_POSITION;
        mPendingSelection = false;
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // wrap_content height: as tall as the first item
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            View child = obtainView(0);
            measureItem(child, getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), -1);
            recycle(0, child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDataChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    private void layoutChildren() {
        if (mAdapter == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0) {
            return;
        }
        int count = mAdapter.getCount();

        if (mDataChanged || mPendingSelection) {
            // rebuild from the first item; the content offset is kept
            boolean reuse = mAdapter.getViewTypeCount() == 1;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                removeViewInLayout(child);
                if (reuse) {
                    recycle(0, child);
                }
            }
            if (!reuse) {
                mRecycled.clear();
            }
            mFirstPosition = 0;
            mFirstLeft = 0;
            mMaxOffset = Integer.MAX_VALUE;
            mDataChanged = false;
        }
        if (mPendingSelection) {
            mPendingSelection = false;
            int x = 0;
            for (int i = 0; i < mSelectedPosition && i < count; i++) {
                View child = obtainView(i);
                measureItem(child, width, height);
                x += child.getMeasuredWidth();
                recycle(i, child);
            }
            mOffset = x;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isLayoutRequested()) {
                measureItem(child, width, height);
            }
        }

        mOffset = Math.max(0, Math.min(mOffset, mMaxOffset));
        fill(width, height, count);
        if (mOffset > mMaxOffset) {
            mOffset = mMaxOffset;
            mScroller.forceFinished(true);
            fill(width, height, count);
        }

        int left = mFirstLeft - mOffset + getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    /** Attaches the items that cover [mOffset, mOffset + width) and detaches the others. */
    private void fill(int width, int height, int count) {
        int right = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        int next = mFirstPosition + getChildCount();
        while (right < mOffset + width && next < count) {
            View child = obtainView(next);
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            measureItem(child, width, height);
            right += child.getMeasuredWidth();
            next++;
        }
        if (next >= count) {
            mMaxOffset = Math.max(0, right - width);
        }

        while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mOffset) {
            View child = getChildAt(0);
            mFirstLeft += child.getMeasuredWidth();
            removeViewInLayout(child);
            recycle(mFirstPosition, child);
            mFirstPosition++;
        }

        while (mFirstLeft > mOffset && mFirstPosition > 0) {
            View child = obtainView(mFirstPosition - 1);
            addViewInLayout(child, 0, child.getLayoutParams(), true);
            measureItem(child, width, height);
            mFirstPosition--;
            mFirstLeft -= child.getMeasuredWidth();
        }

        while (getChildCount() > 0) {
            int last = getChildCount() - 1;
            View child = getChildAt(last);
            int childLeft = right - child.getMeasuredWidth();
            if (childLeft < mOffset + width) {
                break;
            }
            removeViewInLayout(child);
            recycle(mFirstPosition + last, child);
            right = childLeft;
        }
    }

    private View obtainView(int position) {
        View convertView = null;
        int type = mAdapter.getItemViewType(position);
        if (type >= 0 && mRecycled.get(type) != null) {
            convertView = mRecycled.get(type).poll();
        }
        View child = mAdapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return child;
    }

    private void recycle(int position, View child) {
        if (position >= mAdapter.getCount()) {
            return;
        }
        int type = mAdapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        ArrayDeque<View> views = mRecycled.get(type);
        if (views == null) {
            views = new ArrayDeque<View>();
            mRecycled.put(type, views);
        }
        views.offer(child);
    }

    /** height < 0: the list's own height is not known yet (wrap_content). */
    private void measureItem(View child, int width, int height) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int widthSpec;
        if (lp.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(width,
                    lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        int heightSpec;
        if (lp.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (height < 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(height,
                    lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    private void moveBy(float dx) {
        mOffset += (int) dx;
        layoutChildren();
        invalidate();
    }

    private void startDragging() {
        mDragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                if (!mScroller.isFinished()) {
                    // a touch during a fling stops it and starts a drag
                    mScroller.forceFinished(true);
                    startDragging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDragging();
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    /**
     * This stub has no long-press handling, so an OnItemLongClickListener set on this view is
     * never called, unlike the library's view, which calls it on a long press over an item.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownX = mLastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    startDragging();
                }
                if (mDragging) {
                    moveBy(mLastX - x);
                    mLastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScroller.fling(mOffset, 0, -velocity, 0, 0, mMaxOffset, 0, 0);
                        ViewCompat.postOnAnimation(this, mFlingRunnable);
                    }
                } else {
                    clickItemAt(x, ev.getY());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return true;
    }

    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void clickItemAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = mFirstPosition + i;
                // A tap is reported only through performItemClick, so an OnItemSelectedListener
                // set on this view is never called, unlike the library's view, which also reports
                // the tapped item to that listener.
                performItemClick(child, position, mAdapter.getItemId(position));
                return;
            }
        }
    }
}
