/*
 * Routes multitouch events to on-screen controls. Items sit in an ordered list used for drawing
 * and hit tests, and a 16-slot array maps each pointer id to the item it is pressing. A down event
 * enters the item under the pointer, or one supplied by an UnHandleTouchListener when nothing is
 * hit; a move calls over on a held item or exits the old item and enters the new one. A pointer-up
 * exits that pointer's item, and an up, cancel or outside event exits them all. The owner must
 * pass touch events to onTouchEvent and call draw.
 */
package com.telsavo.widget;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Rocker {

    private static final String TAG = "Roocker";

    private static final boolean DBG_TOUCH = false;

    private UnHandleTouchListener mUnHandleTouchListener;

    public void setUnHandleTouchListener(UnHandleTouchListener mUnHandleTouchListener) {
        this.mUnHandleTouchListener = mUnHandleTouchListener;
    }

    public interface DragTarget {
        boolean accept(int id, int x, int y);
        void enter(int id, int x, int y);
        void over(int id, int x, int y);
        void exit();
    }

    /**
     * Items store their bounds in the owner's coordinates but receive touch points and draw
     * relative to their own top-left corner.
     */
    public static abstract class Item implements DragTarget {
        public abstract void draw(Canvas canvas);
        
        public int left, right, top, bottom;
        /**
         * Pointer id currently holding the item, or -1 when it is free; subclasses set it in enter
         * and clear it in exit.
         */
        int id = -1;

        public int width() {
            return right - left;
        }

        public int height() {
            return bottom - top;
        }
    }

    private ArrayList<Item> mTargets = new ArrayList<Item>();
    private void printAction(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int count = event.getPointerCount();
        int base = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        for (int i = base; i < base + count; i++) {
            int index = event.getActionIndex();
            int id = event.getPointerId(index);
            int x = (int) event.getX(index);
            int y = (int) event.getY(index);
        }
    }

    /**
     * Indexed by pointer id, so pointers with ids of 16 or more never get a slot, and no item is
     * ever entered for them.
     */
    private Item[] mActionItemArray = new Item[16];

    /**
     * Searches mTargets, topmost first, for an item that contains point x,y.
     * 
     * @param x
     * @param y
     * @return the item if found and null otherwise
     */
    private Item findTarget(int x, int y) {
        final ArrayList<Item> targets = mTargets;
        final int count = targets.size();

        // Searching from the end makes the most recently added item win where bounds overlap,
        // which matches draw painting later items on top; edges are inclusive.
        for (int index = count - 1; index >= 0; index--) {
            final Item target = targets.get(index);
            if (x >= target.left && x <= target.right && y >= target.top && y <= target.bottom) {
                return target;
            }
        }
        return null;
    }

    public void addItem(Item item) {
        mTargets.add(item);
    }

    /**
     * Clears every slot holding the item without calling exit, so a held item is dropped silently.
     */
    public void removeItem(Item item) {
        mTargets.remove(item);
        Item[] items = mActionItemArray;
        for (int i = 0, length = items.length; i < length; i++) {
            if (items[i] == item) {
                items[i] = null;
            }
        }
    }

    private boolean setActionItem(int id, Item item) {
        // An occupied slot is not overwritten, so a pointer keeps its first item until exit frees
        // the slot.
        if (id < 0 || id >= mActionItemArray.length || mActionItemArray[id] != null)
            return false;
        mActionItemArray[id] = item;
        return true;
    }

    private Item findActionItem(int id) {
        if (id < 0 || id >= mActionItemArray.length)
            return null;
        return mActionItemArray[id];
    }

    private boolean inActionArray(Item item) {
        Item[] items = mActionItemArray;
        boolean ret = false;
        for (int i = 0, length = items.length; i < length; i++) {
            if (items[i] == item) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    private void handleDown(MotionEvent event) {
        int count = event.getPointerCount();
        boolean hit = false;
        for (int i = 0; i < count; i++) {
            int index = event.getActionIndex();
            int id = event.getPointerId(index);
            int x = (int) event.getX(index);
            int y = (int) event.getY(index);
            Item item = findTarget(x, y);
            if (item != null) {
                hit = true;
                int localX = x - item.left;
                int localY = y - item.top;
                // Points are made local before accept and enter: a touch at 120,340 on an item
                // whose left,top is 100,300 arrives as 20,40.
                if (item.accept(id, localX, localY)) {
                    // An item already held by any pointer is not entered a second time.
                    if (!inActionArray(item)) {
                        if (setActionItem(id, item)) {
                            item.enter(id, localX, localY);
                        }
                    }
                }
            }

        }

        // The listener is asked only when no item contains the point; the item it returns is
        // entered without an accept check or an inActionArray test.
        if (!hit && mUnHandleTouchListener != null) {
            // The pointer id, not its index, is the slot key; the two differ once earlier
            // fingers have lifted.
            int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int id = event.getPointerId(index);
            int x = (int) event.getX(index);
            int y = (int) event.getY(index);
            Item item = mUnHandleTouchListener.onUnHandleTouchEvent(id, x, y);
            if (item != null) {
                int localX = x - item.left;
                int localY = y - item.top;
                if (setActionItem(id, item)) {
                    item.enter(id, localX, localY);
                }
            }
        }

    }

    private void handleMove(MotionEvent event) {
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            int id = event.getPointerId(i);
            int x = (int) event.getX(i);
            int y = (int) event.getY(i);
            // A pointer that slides off every item keeps its old item pressed until it lifts.
            Item item = findTarget(x, y);
            if (item != null) {
                int localX = x - item.left;
                int localY = y - item.top;
                if (item.accept(id, localX, localY)) {
                    // If any pointer, possibly another one, already holds the item, it only gets
                    // over.
                    if (inActionArray(item)) {
                        item.over(id, localX, localY);
                    } else {
                        Item old = findActionItem(id);
                        // When the finger slides onto a new item the old one is exited and its
                        // slot freed, so the new item is entered below.
                        if (old != null && old != item) {
                            old.exit();
                            mActionItemArray[id] = null;
                        }

                        if (setActionItem(id, item)) {
                            item.enter(id, localX, localY);
                        }
                    }
                }
            }
        }
    }

    private void handlePointerUp(MotionEvent event) {
        Item[] items = mActionItemArray;
        // The slot is keyed by the pointer id of the lifted finger, as the slots are set.
        int id = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Ids outside the 16 slots have nothing to release.
        if (id < 0 || id >= items.length)
            return;

        Item item = items[id];
        if (item != null) {
            item.exit();
            items[id] = null;
        }

    }

    private void handleUp(MotionEvent event) {
        Item[] items = mActionItemArray;
        // Releases every held item at once, whichever pointer holds it.
        for (int i = 0, length = items.length; i < length; i++) {
            Item item = items[i];
            if (item != null) {
                item.exit();
                items[i] = null;
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (DBG_TOUCH) printAction(event);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            handleDown(event);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            handleUp(event);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            handlePointerUp(event);
            break;
        case MotionEvent.ACTION_MOVE:
            handleMove(event);
            break;
        }

        // Always returns true, even when no item was touched, so an owner that passes the result
        // on keeps receiving the gesture.
        return true;
    }

    public void draw(Canvas canvas) {
        final ArrayList<Item> targets = mTargets;
        final int count = targets.size();

        for (int i = 0; i < count; i++) {
            final Item target = targets.get(i);
            // Saving, translating and clipping per item lets each item draw at its own origin
            // without painting outside its bounds; restore undoes both before the next item.
            canvas.save();
            canvas.translate(target.left, target.top);
            canvas.clipRect(0, 0, target.right - target.left, target.bottom - target.top);
            target.draw(canvas);
            canvas.restore();
        }
    }

    public interface UnHandleTouchListener {
        /**
         * Returns an item to press for a down that hit nothing, or null to ignore it; x and y are
         * in the owner's coordinates.
         */
        Item onUnHandleTouchEvent(int id, int x, int y);
    }
}
