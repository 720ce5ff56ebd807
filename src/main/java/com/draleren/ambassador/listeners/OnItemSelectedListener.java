package com.draleren.ambassador.listeners;

/**
 * Selection changes of a list whose items can be switched on and off.
 */
public interface OnItemSelectedListener {

    void onItemSelected(int position, boolean selected);

    void onItemRemoved(int position);
}
