/*
 * Pairs a presentation with a runnable and an enablement check; TerminalPanel runs actions from
 * the context menu and from matching key presses.
 */
package com.nordarex.jeditermfx.ui;

import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

/**
 * An action of the terminal context menu, also run from its key combination.
 */
public final class TerminalAction {

  private final TerminalActionPresentation presentation;
  private final Runnable action;
  private final BooleanSupplier enabled;

  public TerminalAction(@NotNull TerminalActionPresentation presentation, @NotNull Runnable action,
      @NotNull BooleanSupplier enabled) {
    this.presentation = presentation;
    this.action = action;
    this.enabled = enabled;
  }

  public @NotNull TerminalActionPresentation getPresentation() {
    return presentation;
  }

  public boolean isEnabled() {
    // Evaluated on each call, so the state matches the moment the menu opens or the key is
    // pressed.
    return enabled.getAsBoolean();
  }

  public void run() {
    action.run();
  }
}
