package com.nordarex.jeditermfx.core.emulator;

import com.nordarex.jeditermfx.core.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Indexed terminal colours, as 0xRRGGBB values.
 */
public final class ColorPalette {

  // The 16 ANSI colours: 0 to 7 normal, 8 to 15 bright.
  public static final ColorPalette DEFAULT = new ColorPalette(
      0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
      0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff);

  private final int[] colors;

  public ColorPalette(int... colors) {
    this.colors = colors.clone();
  }

  public @NotNull Color getForeground(int index) {
    return getBackground(index);
  }

  // Foreground and background indexes share one table.
  public @NotNull Color getBackground(int index) {
    int rgb = colors[index];
    return new Color(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
  }
}
