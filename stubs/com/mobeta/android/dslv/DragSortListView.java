// Replacement for DragSortListView of the drag-sort-listview library com.mobeta.android.dslv
// (not served by any registry here): a ListView whose rows are moved by a DragSortController set
// as its touch listener. A drag ends in DropListener.drop(from, to) or, where the controller
// allows removal, RemoveListener.remove(which). No floating copy of the row is drawn.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface FloatViewManager {
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;

    public DragSortListView(Context context, AttributeSet attrs) {
        // Reads no dslv attributes and makes no default controller, while the library's list
        // builds and attaches a DragSortController from its XML attributes unless told not to.
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        // Nothing to manage: this list draws no floating row.
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    void drop(int from, int to) {
        if (dropListener != null) {
            dropListener.drop(from, to);
        }
    }

    void remove(int which) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }
}
