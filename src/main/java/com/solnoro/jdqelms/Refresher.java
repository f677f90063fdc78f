package com.solnoro.jdqelms;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Attached to LessonsActivity's SwipeRefreshLayout; keeps that activity to act on.
 */
public class Refresher implements SwipeRefreshLayout.h {
    public final LessonsActivity activity;

    public Refresher(LessonsActivity activity) {
        this.activity = activity;
    }
}
