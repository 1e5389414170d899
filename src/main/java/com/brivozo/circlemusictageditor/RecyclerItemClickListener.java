/*
 * Reports taps and long presses on a RecyclerView's rows by passing its touch stream through a
 * GestureDetector without consuming it. onInterceptTouchEvent stores the RecyclerView and finds
 * the row under the finger. Only over a row does it hand the event to the detector. A single
 * tap-up makes the detector return true, and onItemClick fires at once. A long press is reported
 * later from the detector's own callback, which reads the stored RecyclerView.
 */
package com.brivozo.circlemusictageditor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's rows into calls with the row's position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // This reads the RecyclerView saved by onInterceptTouchEvent. That method assigns
                // the field before it feeds the detector, so the field is set whenever a long
                // press fires.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerItemClickListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        recyclerView = view;
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        // Returning false leaves every event to the RecyclerView, so scrolling and row clicks keep
        // working.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
