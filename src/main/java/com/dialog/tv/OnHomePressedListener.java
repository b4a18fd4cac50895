package com.dialog.tv;

/**
 * Listener for the Home Button
 */
public interface OnHomePressedListener {
    /**
     * Short press of Home. Long presses go to onHomeLongPressed instead.
     */
    void onHomePressed();
    void onHomeLongPressed();
}
