/*
 * Tests RegexFinder by feeding it each character of every line, row by row, then reading its
 * result; checks multi-line matches, newline trimming and case folding.
 */
package com.nordarex.jeditermfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordarex.jeditermfx.core.model.CharBuffer;

import java.util.List;

import org.junit.jupiter.api.Test;

class RegexFinderTest {

  /**
   * Passes x both as the column and as the index into the line buffer.
   */
  private static FindResult find(String expression, boolean ignoreCase, String... lines) {
    RegexFinder finder = new RegexFinder(expression, ignoreCase);
    for (int y = 0; y < lines.length; y++) {
      CharBuffer line = new CharBuffer(lines[y]);
      for (int x = 0; x < line.length(); x++) {
        finder.nextChar(x, y, line, x);
      }
    }
    return finder.result();
  }

  @Test
  void matchAcrossLinesGivesOneTokenPerLine() {
    // The match starts at column 2 of "abcd" and continues at column 0 of "efgh".
    List<SubstringFinder.FindItem> items = find("cd\nef", false, "abcd", "efgh").getItems();
    assertEquals(1, items.size());
    assertEquals(List.of(2, 0), items.getFirst().tokens().stream().map(SubstringFinder.TextToken::x).toList());
    assertEquals(1, items.getFirst().end());
  }

  @Test
  void newlinesAtMatchEndsAreTrimmedAndNewlinesAloneDropped() {
    SubstringFinder.FindItem item = find("\nb\n", false, "a", "b", "c").selectedItem();
    assertEquals(List.of(1), item.tokens().stream().map(SubstringFinder.TextToken::y).toList());
    assertEquals(0, item.end());
    // A match made only of newlines, here spanning the empty middle line, yields no item.
    assertEquals(0, find("\n+", false, "a", "", "b").getItems().size());
  }

  @Test
  void ignoreCaseFoldsCase() {
    // Folding covers non-ASCII letters: "ÄB" and "äb" match, "aB" does not.
    assertEquals(2, find("äb", true, "ÄB äb aB").getItems().size());
    assertEquals(0, find("ALPHA", false, "alpha").getItems().size());
  }
}
