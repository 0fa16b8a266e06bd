// Replacement for DragSortController of the drag-sort-listview library com.mobeta.android.dslv
// (not served by any registry here): the touch listener of a DragSortListView. A touch that goes
// down on a row's drag handle and is released over a row calls the list's drop(from, to);
// released outside every row it removes the row when removal is enabled.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    /** The drag starts when the handle is touched; a tap drops the row where it was. */
    public static final int ON_DOWN = 0;
    /** The drag starts only once the touch on the handle moves. */
    public static final int ON_DRAG = 1;

    private final DragSortListView listView;
    private final int touchSlop;
    private int dragHandleId;
    private boolean removeEnabled = false;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;

    private int dragFrom = AdapterView.INVALID_POSITION;
    private float downY;
    private boolean moved;

    public DragSortController(DragSortListView dslv) {
        listView = dslv;
        touchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = handlePosition(x, y);
                downY = ev.getY();
                moved = false;
                return dragFrom != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - downY) > touchSlop) {
                    moved = true;
                }
                return dragFrom != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_UP:
                if (dragFrom == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int from = dragFrom;
                dragFrom = AdapterView.INVALID_POSITION;
                // Any mode other than ON_DOWN, including the library's ON_LONG_PRESS (2), waits
                // for a move past the touch slop, while the library's controller starts the drag
                // on a long press in that mode.
                if (dragInitMode == ON_DOWN || moved) {
                    int to = listView.pointToPosition(x, y);
                    if (to != AdapterView.INVALID_POSITION && sortEnabled) {
                        listView.drop(from, to);
                    } else if (to == AdapterView.INVALID_POSITION && removeEnabled) {
                        listView.remove(from);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean dragging = dragFrom != AdapterView.INVALID_POSITION;
                dragFrom = AdapterView.INVALID_POSITION;
                return dragging;
            default:
                return false;
        }
    }

    /**
     * The position of the row whose drag handle is under (x, y), or INVALID_POSITION.
     */
    private int handlePosition(int x, int y) {
        if (!listView.isDragEnabled() || !(sortEnabled || removeEnabled)) {
            return AdapterView.INVALID_POSITION;
        }
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }
        Rect hit = new Rect();
        handle.getDrawingRect(hit);
        listView.offsetDescendantRectToMyCoords(handle, hit);
        return hit.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }
}
