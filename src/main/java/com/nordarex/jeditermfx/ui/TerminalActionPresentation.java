/*
 * Holds the context-menu label and the key combination that TerminalPanel matches against key
 * presses; a null combination leaves the action reachable only from the menu.
 */
package com.nordarex.jeditermfx.ui;

import javafx.scene.input.KeyCombination;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Name and key combination of a terminal action.
 */
public final class TerminalActionPresentation {

  private final String name;
  private final KeyCombination keyCombination;

  public TerminalActionPresentation(@NotNull String name, @Nullable KeyCombination keyCombination) {
    this.name = name;
    this.keyCombination = keyCombination;
  }

  public @NotNull String getName() {
    return name;
  }

  public @Nullable KeyCombination getKeyCombination() {
    return keyCombination;
  }
}
