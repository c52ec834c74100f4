/*
 * Concatenates terminal characters into one string and runs a regular expression over it. Each row
 * change adds a newline, and a parallel list maps every character to its source buffer and cell.
 * Synthetic newlines map to null. Each match is then turned back into screen tokens for a find
 * result. Characters must arrive in non-decreasing row order, because beginLine only pads forward.
 */
package com.nordarex.jeditermfx.ui;

import com.nordarex.jeditermfx.core.model.CharBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RegexFinder {

  private final Pattern pattern;

  private final StringBuilder text = new StringBuilder();

  private final List<Position> positions = new ArrayList<>();

  /**
   * Sentinel meaning no character has been seen yet.
   */
  private int currentRow = Integer.MIN_VALUE;

  RegexFinder(String expression, boolean ignoreCase) {
    // UNICODE_CASE extends case folding beyond ASCII; a malformed expression makes Pattern.compile
    // throw.
    int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
    this.pattern = Pattern.compile(expression, flags);
  }

  /**
   * The first row sets the start without a newline. After that, each skipped row adds one newline
   * and a null position: going from row 3 to row 5 appends two of each.
   */
  void beginLine(int row) {
    if (currentRow == Integer.MIN_VALUE) {
      currentRow = row;
      return;
    }
    while (currentRow < row) {
      text.append('\n');
      positions.add(null);
      currentRow++;
    }
  }

  void nextChar(int x, int y, CharBuffer characters, int index) {
    beginLine(y);
    text.append(characters.charAt(index));
    positions.add(new Position(x, y, characters, index));
  }

  FindResult result() {
    SubstringFinder.FindResultImpl result = new SubstringFinder.FindResultImpl();
    Matcher matcher = pattern.matcher(text);
    while (matcher.find()) {
      addMatch(result, matcher.start(), matcher.end());
    }
    return result;
  }

  /**
   * Null positions at either end are trimmed, so a match made only of newlines or of zero length
   * is dropped. A new token starts whenever the buffer, the row or index continuity changes. The
   * first and last buffer indices are passed on.
   */
  private void addMatch(SubstringFinder.FindResultImpl result, int start, int end) {
    int first = start;
    while (first < end && positions.get(first) == null) {
      first++;
    }
    int last = end - 1;
    while (last >= first && positions.get(last) == null) {
      last--;
    }
    if (first > last) {
      return;
    }
    Position firstPosition = positions.get(first);
    Position lastPosition = positions.get(last);
    var locations = new ArrayList<SubstringFinder.TextToken>();
    Position previous = null;
    for (int index = first; index <= last; index++) {
      Position position = positions.get(index);
      if (position == null) {
        continue;
      }
      if (previous == null || previous.characters != position.characters
          || previous.y != position.y || position.index != previous.index + 1) {
        locations.add(new SubstringFinder.TextToken(position.x, position.y, position.characters));
      }
      previous = position;
    }
    result.patternMatched(locations, firstPosition.index, lastPosition.index);
  }

  private record Position(int x, int y, CharBuffer characters, int index) {

  }
}
