package com.fenmeria.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the topmost visible section drawn over the top edge
 * while the list scrolls. The next header pushes it up. Which view types are headers is asked
 * from the adapter.
 */
public class PinnedSectionListView extends ListView {

    public static interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View mPinnedView = null;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0)
            return;
        PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;

        // Adapters without any pinned type are not walked at all.
        boolean hasPinnedType = false;
        for (int type = 0; type < adapter.getViewTypeCount(); type++)
            hasPinnedType |= pinnedAdapter.isItemViewTypePinned(type);
        if (!hasPinnedType)
            return;

        int first = getFirstVisiblePosition();
        int section = first;
        while (section >= 0 && !pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(section)))
            section--;
        // No section above, or its header is fully in view and drawn by the list itself.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop()))
            return;

        mPinnedView = adapter.getView(section, mPinnedView, this);
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());

        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - mPinnedView.getMeasuredHeight());
                break;
            }
        }

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mPinnedView.draw(canvas);
        canvas.restore();
    }
}
