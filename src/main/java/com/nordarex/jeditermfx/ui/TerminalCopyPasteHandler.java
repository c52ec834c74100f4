package com.nordarex.jeditermfx.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for handling copy and paste operations.
 */
public interface TerminalCopyPasteHandler {

  /**
   * Copies a string to clipboard or selection buffer.
   *
   * @param contents the contents to be copied
   * @param toSystemSelectionClipboard if the contents must be copied in selection buffer
   */
  void setContents(@NotNull String contents, boolean toSystemSelectionClipboard);

  /**
   * Retrieves the contents of the clipboard or selection buffer.
   *
   * @param fromSystemSelectionClipboard if the contents must be retrieved from the selection buffer
   * @return the retrieved contents, or null if unavailable
   */
  @Nullable String getContents(boolean fromSystemSelectionClipboard);
}
