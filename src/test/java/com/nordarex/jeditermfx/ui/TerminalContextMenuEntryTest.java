/*
 * Checks that TerminalContextMenuEntry factories strip whitespace around labels, reject blank or
 * null labels, and keep a submenu's children apart from the caller's list.
 */
package com.nordarex.jeditermfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TerminalContextMenuEntryTest {

  @Test
  void labelsAreStrippedAndRequiredAndChildrenCopied() {
    assertEquals("Run", TerminalContextMenuEntry.action("  Run\t", () -> {}).label());
    assertThrows(IllegalArgumentException.class, () -> TerminalContextMenuEntry.action(" ", () -> {}));
    assertThrows(NullPointerException.class, () -> TerminalContextMenuEntry.submenu(null, List.of()));
    List<TerminalContextMenuEntry> children = new ArrayList<>(List.of(TerminalContextMenuEntry.action("A", () -> {})));
    TerminalContextMenuEntry.Submenu submenu = TerminalContextMenuEntry.submenu("More", children);
    // Clearing the source list must leave the submenu's single child in place.
    children.clear();
    assertEquals(1, submenu.children().size());
  }
}
