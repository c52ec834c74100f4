package com.nordarex.jeditermfx.core.model;

import org.jetbrains.annotations.NotNull;

/**
 * The characters of one terminal line, one a cell.
 */
public final class CharBuffer {

  private final String text;

  public CharBuffer(@NotNull String text) {
    this.text = text;
  }

  public char charAt(int index) {
    return text.charAt(index);
  }

  public int length() {
    return text.length();
  }

  @Override
  public String toString() {
    return text;
  }
}
