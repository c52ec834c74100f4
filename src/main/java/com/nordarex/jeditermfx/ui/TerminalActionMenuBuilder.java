package com.nordarex.jeditermfx.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Builder of a terminal action menu.
 */
public interface TerminalActionMenuBuilder {

  /**
   * Adds a terminal action item to the menu being built.
   */
  void addAction(@NotNull TerminalAction action);

  /**
   * Adds a visual separator between menu groups.
   */
  void addSeparator();
}
