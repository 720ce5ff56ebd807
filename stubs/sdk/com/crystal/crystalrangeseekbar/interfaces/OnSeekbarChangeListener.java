// Stand-in for the Crystal Range Seekbar library (com.crystal:crystalrangeseekbar), which no
// package registry serves. Only the member the app calls is declared.
package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Receives the value of a {@link com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar} while
 * its thumb is dragged.
 */
public interface OnSeekbarChangeListener {

    /**
     * @param value the selected value, between the bar's minimum and maximum
     */
    void valueChanged(Number value);
}
