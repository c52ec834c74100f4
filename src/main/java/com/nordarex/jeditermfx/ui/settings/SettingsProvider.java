/*
 * Supplies each text, key combination, colour index and style class the widget uses as a default
 * method, so an implementation overrides only what it changes. The three presentations feed the
 * Copy, Paste and Find actions, the palette and its two indexes pick the canvas colours, and the
 * rest are texts with English defaults.
 */
package com.nordarex.jeditermfx.ui.settings;

import com.nordarex.jeditermfx.core.emulator.ColorPalette;
import com.nordarex.jeditermfx.ui.TerminalActionPresentation;

import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import org.jetbrains.annotations.NotNull;

/**
 * Texts, colours and actions of the terminal widget. Each method gives the English default.
 */
public interface SettingsProvider {

  default @NotNull TerminalActionPresentation getCopyActionPresentation() {
    return new TerminalActionPresentation("Copy", shortcutShift(KeyCode.C));
  }

  default @NotNull TerminalActionPresentation getPasteActionPresentation() {
    return new TerminalActionPresentation("Paste", shortcutShift(KeyCode.V));
  }

  default @NotNull TerminalActionPresentation getFindActionPresentation() {
    return new TerminalActionPresentation("Find", shortcutShift(KeyCode.F));
  }

  /**
   * SHORTCUT_DOWN is Control, or Command on macOS as JavaFX maps it, so Copy is Shortcut+Shift+C.
   */
  private static KeyCombination shortcutShift(KeyCode code) {
    return new KeyCodeCombination(code, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
  }

  default @NotNull ColorPalette getTerminalColorPalette() {
    return ColorPalette.DEFAULT;
  }

  // Indexes into the palette.
  default int getDefaultForeground() {
    // In the DEFAULT palette, 7 is 0xe5e5e5 and the background's 0 is black; both must be indexes
    // of the palette in use, or the array lookup in ColorPalette throws.
    return 7;
  }

  default int getDefaultBackground() {
    return 0;
  }

  default @NotNull List<String> getContextMenuStyleClasses() {
    return List.of("jeditermfx-context-menu");
  }

  default @NotNull String getFindFieldPromptText() {
    return "Text to find";
  }

  default @NotNull String getFindMatchCaseText() {
    return "Match case";
  }

  default @NotNull String getFindRegexText() {
    return "Regex";
  }

  default @NotNull String getFindPreviousText() {
    return "Previous";
  }

  default @NotNull String getFindNextText() {
    return "Next";
  }

  default @NotNull String getFindResultText(int index, int count) {
    // index is 1-based, so the second of two matches reads "2 of 2".
    return index + " of " + count;
  }

  default @NotNull String getFindInvalidRegexText() {
    return "Invalid regex";
  }

  default @NotNull String getTextInputUndoText() {
    return "Undo";
  }

  default @NotNull String getTextInputRedoText() {
    return "Redo";
  }

  default @NotNull String getTextInputCutText() {
    return "Cut";
  }

  default @NotNull String getTextInputCopyText() {
    return "Copy";
  }

  default @NotNull String getTextInputPasteText() {
    return "Paste";
  }

  default @NotNull String getTextInputDeleteText() {
    return "Delete";
  }

  default @NotNull String getTextInputSelectAllText() {
    return "Select All";
  }
}
