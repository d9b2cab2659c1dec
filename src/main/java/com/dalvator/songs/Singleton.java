/*
 * The private constructor blocks outside creation; the one instance is built when InstanceHolder
 * is initialized.
 */
package com.dalvator.songs;

public final class Singleton {
    private Singleton() {
    }

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
