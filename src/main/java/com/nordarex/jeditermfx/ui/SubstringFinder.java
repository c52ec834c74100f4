package com.nordarex.jeditermfx.ui;

import com.nordarex.jeditermfx.core.model.CharBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a search result: the matches and their tokens.
 */
final class SubstringFinder {

  // A run of matched cells that starts at cell (x, y) of the line characters.
  record TextToken(int x, int y, CharBuffer characters) {

  }

  // end is the last matched index (inclusive) within the last token's line.
  record FindItem(List<TextToken> tokens, int end, int index) {

    // 1-based position of this match in its result.
    int getIndex() {
      return index;
    }
  }

  static final class FindResultImpl implements FindResult {

    private final List<FindItem> items = new ArrayList<>();
    private int selected;

    void patternMatched(List<TextToken> tokens, int start, int end) {
      items.add(new FindItem(List.copyOf(tokens), end, items.size() + 1));
    }

    @Override
    public List<FindItem> getItems() {
      return items;
    }

    @Override
    public FindItem selectedItem() {
      return items.get(selected);
    }

    @Override
    public void selectNext(boolean forward) {
      if (!items.isEmpty()) {
        selected = Math.floorMod(selected + (forward ? 1 : -1), items.size());
      }
    }
  }
}
