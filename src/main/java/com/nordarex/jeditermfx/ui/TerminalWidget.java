package com.nordarex.jeditermfx.ui;

/**
 * A terminal widget that tells its listeners when its sessions close.
 */
public interface TerminalWidget {

  void addListener(TerminalWidgetListener listener);
}
