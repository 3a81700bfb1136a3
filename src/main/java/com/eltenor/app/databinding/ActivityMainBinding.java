/*
 * Wraps the inflated main screen layout and exposes its navigation bar, offline panel, progress
 * bar, retry button, swipe-refresh container and web view as typed fields. Callers either use
 * inflate, which builds the view tree and then calls bind, or call bind on an existing tree. bind
 * looks each view up by ID and fails fast if any is absent.
 */
package com.eltenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eltenor.app.R;

/**
 * View Binding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind casts it, so the layout root must be a
   * CoordinatorLayout.
   */
  @NonNull private final CoordinatorLayout rootView;

  /**
   * Each field is set once in the constructor and is never null after a successful bind.
   */
  @NonNull public final BottomNavigationView nav;
  @NonNull public final LinearLayout offline;
  @NonNull public final LinearProgressIndicator progress;
  @NonNull public final MaterialButton retry;
  @NonNull public final SwipeRefreshLayout swipe;
  @NonNull public final WebView web;

  private ActivityMainBinding(
      @NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView nav,
      @NonNull LinearLayout offline,
      @NonNull LinearProgressIndicator progress,
      @NonNull MaterialButton retry,
      @NonNull SwipeRefreshLayout swipe,
      @NonNull WebView web) {
    this.rootView = rootView;
    this.nav = nav;
    this.offline = offline;
    this.progress = progress;
    this.retry = retry;
    this.swipe = swipe;
    this.web = web;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the parent for layout params only; attaching is done below so that root
    // is always the inflated view itself.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so the error path can name whichever view was not
    // found.
    int id;
    // Any break leaves this block early and falls through to the exception below.
    missingId:
    {
      id = R.id.nav;
      BottomNavigationView nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) break missingId;

      id = R.id.offline;
      LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
      if (offline == null) break missingId;

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) break missingId;

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) break missingId;

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) break missingId;

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) break missingId;

      return new ActivityMainBinding(
          (CoordinatorLayout) rootView,
          nav,
          offline,
          progress,
          retry,
          swipe,
          web);
    }
    // Turns the numeric ID into its resource name for a readable error message.
    String missingIdName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: " + missingIdName);
  }
}
