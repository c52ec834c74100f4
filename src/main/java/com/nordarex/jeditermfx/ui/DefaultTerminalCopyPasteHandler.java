package com.nordarex.jeditermfx.ui;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies to the JavaFX system clipboard. JavaFX has no primary selection, so the selection buffer
 * is a field.
 */
final class DefaultTerminalCopyPasteHandler implements TerminalCopyPasteHandler {

  private @Nullable String selection;

  @Override
  public void setContents(@NotNull String contents, boolean toSystemSelectionClipboard) {
    if (toSystemSelectionClipboard) {
      selection = contents;
    } else {
      ClipboardContent content = new ClipboardContent();
      content.putString(contents);
      Clipboard.getSystemClipboard().setContent(content);
    }
  }

  @Override
  public @Nullable String getContents(boolean fromSystemSelectionClipboard) {
    return fromSystemSelectionClipboard ? selection : Clipboard.getSystemClipboard().getString();
  }
}
