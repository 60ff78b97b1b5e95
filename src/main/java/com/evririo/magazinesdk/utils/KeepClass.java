package com.evririo.magazinesdk.utils;

/**
 * Marks a type whose name and members are to be kept as they are, since a host app or a page
 * reaches it by name.
 */
public interface KeepClass {
}
