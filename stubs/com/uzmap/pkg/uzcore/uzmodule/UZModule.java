package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the host's module base class (the hybrid-app engine cannot be had). The host calls
 * the public jsmethod_X(UZModuleContext) methods of a subclass by reflection.
 */
public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** The host Activity. */
    public Context context() {
        return webView.getActivity();
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        insertViewToCurWindow(view, params, "", false);
    }

    /**
     * Adds the view to the host window. This host has a single window and no frames, so fixedOn
     * and fixed change nothing.
     */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        webView.getWindow().addView(view, params);
    }

    /** Removes the view from the host window; a null view or one the window does not hold is ignored. */
    public void removeViewFromCurWindow(View view) {
        if (view != null && view.getParent() == webView.getWindow()) {
            webView.getWindow().removeView(view);
        }
    }

    /** Called by the host when the page that owns the module closes. */
    protected void onClean() {
    }
}
