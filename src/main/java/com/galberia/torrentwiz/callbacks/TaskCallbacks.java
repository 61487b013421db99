/*
 * Three no-argument hooks for a task's start, progress and completion; onProgress passes no value.
 */
package com.galberia.torrentwiz.callbacks;

public interface TaskCallbacks {
    public void onStart();

    public void onProgress();

    public void onComplete();
}
