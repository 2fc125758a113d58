package com.LanvoRix.music;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view, installs the toolbar as action bar and
 * shows Up when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether Up leads anywhere from a screen. */
    public static class ParentChecker {
        /** True when another screen comes before this one in the screen's parent class names. */
        public boolean isReachable(AndromoActivity activity, String style) {
            // indexOf gives -1 when this class's simple name is missing and 0 when it comes first,
            // so both mean no Up. For example, ["MainActivity", "DetailActivity"] from
            // DetailActivity gives 1, so Up is shown.
            return Arrays.asList(activity.getParentClassNamesArray())
                    .indexOf(activity.getClass().getSimpleName()) > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar lives in the subclass layout, so the content view must be set before
        // findViewById looks for it.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is not null here because setSupportActionBar has just
                // installed the toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                // No header image to take a swatch from.
                onToolbarSwatchReady(-1, -1);
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the toolbar is disabled or missing from the layout, so the
        // window title is used instead.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The subclass has inflated its menu; shareItem tells whether it wants a share item added. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareItem) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Hook for screens that load an ad late; the base screen has none. */
    public void onDelayedAdLoad() {
    }

    /** Hook called with the toolbar colours once the toolbar is set; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textTitleColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
