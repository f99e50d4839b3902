/*
 * Declares an abstract ViewStateListener that turns onCleared and onViewChanged into no-ops and
 * leaves start, move, swap, merge and remove as abstract hooks for subclasses to fill in.
 */
package app.banner;

import viewcompat.ViewStateListener;

import android.view.View;

import futures.AsyncResult;
import futures.ListenerNode;
import futures.WaiterNode;

public abstract class AbstractCallbackHandler implements ViewStateListener {
        public abstract void onStart(WaiterNode source, Thread thread);
        /**
         * Empty default, so subclasses need not override it.
         */
        @Override
        public void onCleared() {}
        @Override
        public void onViewChanged(View itemView) {}
        public abstract boolean onMove(AsyncResult t, ListenerNode source, ListenerNode target);
        public abstract boolean onSwap(AsyncResult t, Object old, Object current);
        public abstract boolean onMerge(AsyncResult t, WaiterNode source, WaiterNode target);

        public abstract void onRemove(WaiterNode item, WaiterNode target);
    }
