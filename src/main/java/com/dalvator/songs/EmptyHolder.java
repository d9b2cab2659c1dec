/*
 * Final class with no fields, constructors or methods.
 */
package com.dalvator.songs;

public final class EmptyHolder {
}
