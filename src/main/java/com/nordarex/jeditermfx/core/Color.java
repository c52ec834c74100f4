/*
 * Holds one immutable colour as three integer components; ColorPalette builds these from packed
 * 0xRRGGBB values, and TerminalPanel turns them into JavaFX colours.
 */
package com.nordarex.jeditermfx.core;

/**
 * An sRGB colour with components from 0 to 255.
 */
public final class Color {

  private final int red;
  private final int green;
  private final int blue;

  public Color(int red, int green, int blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public int getRed() {
    return red;
  }

  public int getGreen() {
    return green;
  }

  public int getBlue() {
    return blue;
  }
}
