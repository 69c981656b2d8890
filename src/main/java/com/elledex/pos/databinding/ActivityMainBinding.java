/*
 * Keeps direct references to the views of R.layout.activity_main so callers use fields instead of
 * repeated lookups. inflate builds the layout with no parent, finds each view by id once and
 * passes them all to the constructor. getRoot returns the CoordinatorLayout that contains every
 * other bound view. Every field is final and set only in the constructor.
 */
package com.elledex.pos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elledex.pos.R;

public final class ActivityMainBinding {
    public final CoordinatorLayout rootView;
    public final ImageButton btnBack;
    public final ImageButton btnHome;
    public final Button btnLogout;
    public final ImageButton btnPrint;
    public final ImageButton btnRefresh;
    public final Button btnRetry;
    public final ImageButton btnSettings;
    public final LinearLayout errorPanel;
    public final TextView errorText;
    public final ProgressBar progress;
    public final LinearLayout toolbar;
    public final LinearLayout toolbarContainer;
    public final View toolbarHandle;
    public final WebView webView;

    /**
     * Arguments are stored as given with no null checks, so a view the layout lacks arrives here
     * as null.
     */
    public ActivityMainBinding(CoordinatorLayout rootView, ImageButton btnBack, ImageButton btnHome, Button btnLogout, ImageButton btnPrint, ImageButton btnRefresh, Button btnRetry, ImageButton btnSettings, LinearLayout errorPanel, TextView errorText, ProgressBar progress, LinearLayout toolbar, LinearLayout toolbarContainer, View toolbarHandle, WebView webView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnHome = btnHome;
        this.btnLogout = btnLogout;
        this.btnPrint = btnPrint;
        this.btnRefresh = btnRefresh;
        this.btnRetry = btnRetry;
        this.btnSettings = btnSettings;
        this.errorPanel = errorPanel;
        this.errorText = errorText;
        this.progress = progress;
        this.toolbar = toolbar;
        this.toolbarContainer = toolbarContainer;
        this.toolbarHandle = toolbarHandle;
        this.webView = webView;
    }

    /**
     * Returns the inflated root, the ancestor of all the bound views.
     */
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /** Inflates R.layout.activity_main and finds each bound view by its id. */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With a null parent and attach false, the root is not attached anywhere, and the caller
        // must add it to a window or parent itself.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        // The cast requires the layout's root to be a CoordinatorLayout; findViewById returns null
        // for an id not in the layout, and that null is stored unchecked.
        return new ActivityMainBinding((CoordinatorLayout) root, root.findViewById(R.id.btnBack),
            root.findViewById(R.id.btnHome), root.findViewById(R.id.btnLogout), root.findViewById(R.id.btnPrint),
            root.findViewById(R.id.btnRefresh), root.findViewById(R.id.btnRetry), root.findViewById(R.id.btnSettings),
            root.findViewById(R.id.errorPanel), root.findViewById(R.id.errorText), root.findViewById(R.id.progress),
            root.findViewById(R.id.toolbar), root.findViewById(R.id.toolbarContainer),
            root.findViewById(R.id.toolbarHandle), root.findViewById(R.id.webView));
    }
}
