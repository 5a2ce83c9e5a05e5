/*
 * The shared row type, in which isSection tells section headers apart from entries.
 */
package com.fenmeria.contacts;

public interface Item {
    public boolean isSection();
}
