package com.dyhdyh.widget.loading.factory;

import android.view.View;
import android.view.ViewGroup;

/** Stand-in for dyhdyh's loading factory (not served): makes the view that a LoadingBar shows. */
public interface LoadingFactory {
    View onCreateView(ViewGroup container);
}
