package com.dyhdyh.widget.loading.bar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dyhdyh.widget.loading.factory.LoadingFactory;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for dyhdyh's LoadingBar (not served): shows a factory's view over the window content
 * that holds a parent view, until it is cancelled for that parent.
 */
public class LoadingBar {
    private static final Map<View, LoadingBar> SHOWING = new WeakHashMap<>();

    private final View parent;
    private final LoadingFactory factory;
    private View loadingView;

    private LoadingBar(View parent, LoadingFactory factory) {
        this.parent = parent;
        this.factory = factory;
    }

    public static LoadingBar make(View parent, LoadingFactory factory) {
        return new LoadingBar(parent, factory);
    }

    public void show() {
        cancel(parent);
        ViewGroup container = parent.getRootView().findViewById(android.R.id.content);
        loadingView = factory.onCreateView(container);
        loadingView.setClickable(true);
        container.addView(loadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SHOWING.put(parent, this);
    }

    public static void cancel(View parent) {
        LoadingBar bar = SHOWING.remove(parent);
        if (bar != null) {
            ((ViewGroup) bar.loadingView.getParent()).removeView(bar.loadingView);
        }
    }
}
