package com.nordarex.jeditermfx.ui;

/**
 * Receives lifecycle notifications from a terminal widget.
 */
public interface TerminalWidgetListener {

  /**
   * Called when all sessions have been closed.
   *
   * @param widget the widget whose sessions were closed
   */
  void allSessionsClosed(TerminalWidget widget);
}
