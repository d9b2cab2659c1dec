/*
 * Abstract ContentProvider base whose only state is a ThreadLocal Boolean, giving each calling
 * thread its own value.
 */
package com.dalvator.songs;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction;

    public SQLiteContentProvider() {
        this.inTransaction = new ThreadLocal<Boolean>();
    }
}
