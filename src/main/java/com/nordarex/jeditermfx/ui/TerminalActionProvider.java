package com.nordarex.jeditermfx.ui;

import java.util.List;

/**
 * Supplies actions for a terminal context menu.
 *
 * <p>Providers can be chained with {@link #setNextProvider(TerminalActionProvider)}.
 */
public interface TerminalActionProvider {

  /**
   * Returns list of actions that must be shown in a terminal context menu.
   *
   * @return list of actions
   */
  List<TerminalAction> getActions();

  /**
   * Return an instance of {@link TerminalActionProvider} that is used to have a chain of actions.
   *
   * @return an instance of {@link TerminalActionProvider}
   */
  TerminalActionProvider getNextProvider();

  /**
   * Set an instance of {@link TerminalActionProvider} that is used to have a chain of actions.
   *
   * @param next the next terminal action provider
   */
  void setNextProvider(TerminalActionProvider next);
}
