package com.nordarex.jeditermfx.ui;

import java.util.List;

/**
 * The matches of one search, with one of them selected.
 */
interface FindResult {

  List<SubstringFinder.FindItem> getItems();

  SubstringFinder.FindItem selectedItem();

  // Moves the selection forward or back, wrapping at the ends.
  void selectNext(boolean forward);
}
