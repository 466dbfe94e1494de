/*
 * Interface with one no-argument void callback, onBackPressed, for implementers to supply.
 */
package com.sybero.pbp.ui.fragments;

public interface OnBackPressedListener {
    void onBackPressed();
}
