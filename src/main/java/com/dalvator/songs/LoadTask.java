package com.dalvator.songs;

import android.os.AsyncTask;

/**
 * A background look-up of an item's track info; the screens keep the running one so that they
 * can cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
