/*
 * Base of the launcher: a top-level screen with a toolbar and no parent.
 */
package com.dalvator.songs;

public abstract class DashboardActivity extends AndromoActivity {
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
