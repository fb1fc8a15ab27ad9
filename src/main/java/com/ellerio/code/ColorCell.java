/*
 * Holds the three integer channel values of one cell, where -1 means unset.
 */
package com.ellerio.code;

public class ColorCell {
    public int channelA, channelB, channelC;
    ColorCell(int a, int b, int c) {
        channelA = a;
        channelB = b;
        channelC = c;
    }
}
