/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which no registry serves: only
 * the mirrored image drawing that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Mirror the image left to right */
    int FLIP_HORIZONTAL = 0x2000;

    /** Draw the whole image at x, y with the anchor, mirrored when manipulation is FLIP_HORIZONTAL */
    void drawImage( Image img, int x, int y, int anchor, int manipulation );
}
