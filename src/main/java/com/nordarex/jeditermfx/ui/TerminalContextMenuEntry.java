package com.nordarex.jeditermfx.ui;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Declarative entry of a terminal context menu.
 */
public sealed interface TerminalContextMenuEntry
    permits TerminalContextMenuEntry.Action, TerminalContextMenuEntry.Submenu {

  /**
   * Text shown in the menu item.
   */
  String label();

  /**
   * Enabled state of the entry.
   */
  BooleanSupplier enabled();

  /**
   * Creates an enabled action entry.
   */
  static Action action(String label, Runnable callback) {
    // The created action is always enabled.
    return new Action(label, callback, () -> true);
  }

  /**
   * Creates an enabled submenu entry.
   */
  static Submenu submenu(String label, List<TerminalContextMenuEntry> children) {
    return new Submenu(label, children, () -> true);
  }

  /**
   * Entry that invokes a callback.
   */
  record Action(String label, Runnable callback, BooleanSupplier enabled)
      implements TerminalContextMenuEntry {

    public Action {
      // The stored label is the stripped form.
      label = requireLabel(label);
      Objects.requireNonNull(callback, "callback");
      Objects.requireNonNull(enabled, "enabled");
    }
  }

  /**
   * Entry that contains a nested menu.
   */
  record Submenu(
      String label,
      List<TerminalContextMenuEntry> children,
      BooleanSupplier enabled) implements TerminalContextMenuEntry {

    public Submenu {
      label = requireLabel(label);
      // Children are copied into an immutable list. A null list or a null element throws.
      children = List.copyOf(Objects.requireNonNull(children, "children"));
      Objects.requireNonNull(enabled, "enabled");
    }
  }

  /**
   * A null label throws NullPointerException. A blank one throws IllegalArgumentException.
   * Surrounding whitespace is removed.
   */
  private static String requireLabel(String label) {
    String value = Objects.requireNonNull(label, "label").strip();
    if (value.isEmpty()) {
      throw new IllegalArgumentException("label must not be blank");
    }
    return value;
  }
}
