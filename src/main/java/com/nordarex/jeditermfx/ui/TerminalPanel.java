/*
 * Keeps the output as a list of lines, with the last line receiving new text, and paints the
 * visible window of it on a canvas sized to its pane. Each redraw fills the background, then the
 * find highlights, then the mouse selection, then the text, all derived from the lines, the scroll
 * offset, the selection cells and the current find result. Key presses are matched against the
 * action chain that starts at this panel, while typed characters, pastes and middle clicks are
 * written to the process input as UTF-8. The context menu lists the same chain group by group,
 * followed by the widget's entries.
 */
package com.nordarex.jeditermfx.ui;

import com.nordarex.jeditermfx.core.Color;
import com.nordarex.jeditermfx.core.emulator.ColorPalette;
import com.nordarex.jeditermfx.core.model.CharBuffer;
import com.nordarex.jeditermfx.ui.settings.SettingsProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

import javafx.collections.ObservableList;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Draws the process output on a canvas, one character a cell, and writes typed keys to the process.
 * It holds the mouse selection and the find result, and opens the context menu.
 */
final class TerminalPanel implements TerminalActionProvider {

  /**
   * Cell positions assume each character takes the width of a "W" in this font, measured once in
   * the constructor.
   */
  private static final Font FONT = Font.font("Monospaced", 14);
  /**
   * Translucent fills painted before the text, so characters stay readable; the selection is
   * painted over the find highlights.
   */
  private static final javafx.scene.paint.Color SELECTION = javafx.scene.paint.Color.rgb(70, 110, 190, 0.6);
  private static final javafx.scene.paint.Color FIND_MATCH = javafx.scene.paint.Color.rgb(255, 200, 0, 0.35);
  private static final javafx.scene.paint.Color FIND_SELECTED = javafx.scene.paint.Color.rgb(255, 120, 0, 0.8);
  /**
   * Reading order, by line and then by column, so the two selection ends can be sorted whichever
   * way the drag went.
   */
  private static final Comparator<Cell> CELL_ORDER = Comparator.comparingInt(Cell::y).thenComparingInt(Cell::x);
  // Lines moved by one wheel notch.
  private static final int SCROLL_LINES = 3;

  private final SettingsProvider mySettingsProvider;
  private final Canvas myCanvas = new Canvas();
  private final Pane myPane = new Pane(myCanvas);
  private final double myCellWidth;
  private final double myCellHeight;
  // The last line is the one the output goes on.
  private final List<CharBuffer> myLines = new ArrayList<>(List.of(new CharBuffer("")));
  /**
   * Holds the selection buffer that middle clicks paste from, for the life of this panel.
   */
  private final TerminalCopyPasteHandler myCopyPasteHandler = new DefaultTerminalCopyPasteHandler();
  private final List<TerminalAction> myActions;
  /**
   * Replaced by the widget; these entries are listed after all action groups.
   */
  List<TerminalContextMenuEntry> myContextMenuEntries = List.of();
  /**
   * Null until the widget starts a process; send does nothing until then.
   */
  @Nullable OutputStream myProcessInput;
  private @Nullable TerminalActionProvider myNextProvider;
  private @Nullable FindResult myFindResult;
  // A selection runs from the boundary before one cell to the boundary before another.
  private @Nullable Cell mySelectionStart;
  private @Nullable Cell mySelectionEnd;
  // Lines scrolled back from the newest.
  private int myScrollOffset;
  /**
   * Kept so that a press on the canvas can hide the last menu shown.
   */
  private @Nullable ContextMenu myContextMenu;

  TerminalPanel(@NotNull SettingsProvider settingsProvider) {
    mySettingsProvider = settingsProvider;
    Text sample = new Text("W");
    sample.setFont(FONT);
    myCellWidth = sample.getLayoutBounds().getWidth();
    // Rounded up so rows lie whole pixels apart, while the width stays fractional.
    myCellHeight = Math.ceil(sample.getLayoutBounds().getHeight());
    // Copy is enabled only with a non-empty selection. Paste sends the system clipboard text as if
    // typed and does nothing when the clipboard holds no string, since getString then returns
    // null.
    myActions = List.of(
        new TerminalAction(settingsProvider.getCopyActionPresentation(),
            () -> myCopyPasteHandler.setContents(getSelectionText(), false), () -> !getSelectionText().isEmpty()),
        new TerminalAction(settingsProvider.getPasteActionPresentation(),
            () -> send(myCopyPasteHandler.getContents(false)), () -> true));

    // The canvas follows the pane's size and each change repaints it, so rows() always reflects
    // the current height.
    myCanvas.widthProperty().bind(myPane.widthProperty());
    myCanvas.heightProperty().bind(myPane.heightProperty());
    myCanvas.widthProperty().addListener(observable -> redraw());
    myCanvas.heightProperty().addListener(observable -> redraw());
    myCanvas.setFocusTraversable(true);
    myCanvas.setOnMousePressed(this::mousePressed);
    myCanvas.setOnMouseDragged(event -> {
      if (event.getButton() == MouseButton.PRIMARY) {
        mySelectionEnd = cellAt(event);
        redraw();
      }
    });
    myCanvas.setOnMouseReleased(event -> {
      String selection = getSelectionText();
      if (event.getButton() == MouseButton.PRIMARY && !selection.isEmpty()) {
        myCopyPasteHandler.setContents(selection, true);
      }
    });
    myCanvas.setOnScroll(event -> {
      // A positive deltaY moves three lines back in history; scrollTo clamps the result, so
      // scrolling past either end stays put.
      scrollTo(myScrollOffset + (event.getDeltaY() > 0 ? SCROLL_LINES : -SCROLL_LINES));
      redraw();
    });
    myCanvas.setOnContextMenuRequested(this::showContextMenu);
    myCanvas.setOnKeyPressed(this::keyPressed);
    myCanvas.setOnKeyTyped(event -> {
      // Shortcut keys belong to the actions.
      if (!event.getCharacter().isEmpty() && !event.isShortcutDown()) {
        // Typing jumps back to the newest lines.
        myScrollOffset = 0;
        // Enter arrives as "\r" and is sent as "\n".
        send(event.getCharacter().equals("\r") ? "\n" : event.getCharacter());
      }
    });
    redraw();
  }

  @NotNull
  Pane getPane() {
    return myPane;
  }

  void requestFocus() {
    myCanvas.requestFocus();
  }

  // Output of the process: '\n' starts a new line, '\r' is dropped.
  void write(@NotNull String text) {
    // The -1 limit keeps trailing empty parts, so with last line "ab", writing "c\nd\n" gives
    // "abc", "d" and a new empty last line.
    String[] parts = text.replace("\r", "").split("\n", -1);
    int last = myLines.size() - 1;
    // The first part continues the current last line; each later part opens a new line.
    myLines.set(last, new CharBuffer(myLines.get(last) + parts[0]));
    for (int index = 1; index < parts.length; index++) {
      myLines.add(new CharBuffer(parts[index]));
    }
    redraw();
  }

  private void send(@Nullable String text) {
    if (text == null || myProcessInput == null) {
      return;
    }
    try {
      // Flushed on each send, so the process sees each key at once.
      myProcessInput.write(text.getBytes(StandardCharsets.UTF_8));
      myProcessInput.flush();
    } catch (IOException e) {
      // The process has ended and its input is closed: there is no one to send to.
    }
  }

  private void mousePressed(MouseEvent event) {
    // Focus moves to the canvas, so the following key events reach keyPressed.
    myCanvas.requestFocus();
    // A click on the terminal closes its menu, also where the window system does not.
    if (myContextMenu != null) {
      myContextMenu.hide();
    }
    if (event.getButton() == MouseButton.PRIMARY) {
      // Both ends start on the same cell, which clears any old selection and leaves an empty one
      // until a drag.
      mySelectionStart = cellAt(event);
      mySelectionEnd = mySelectionStart;
      redraw();
    } else if (event.getButton() == MouseButton.MIDDLE) {
      // A middle click pastes the selection buffer, filled on primary release, without touching
      // the selection.
      send(myCopyPasteHandler.getContents(true));
    }
  }

  // The nearest cell boundary, on a line that exists.
  private Cell cellAt(MouseEvent event) {
    // The screen row plus the first visible row gives the line; the clamp to the existing lines
    // maps a click below the text onto the last line.
    int y = Math.clamp(firstRow() + (int) (event.getY() / myCellHeight), 0, myLines.size() - 1);
    // Rounds to the nearest boundary: with cells 8 wide, x 13 gives boundary 2, which is between
    // the second and the third character.
    return new Cell(Math.max(0, (int) Math.round(event.getX() / myCellWidth)), y);
  }

  // Selected columns [from, to) of line y, or null when the line has no part of the selection.
  private int @Nullable [] selectedColumns(int y) {
    if (mySelectionStart == null || mySelectionEnd == null) {
      return null;
    }
    // Sorting the ends means a drag up or left selects the same text as the reverse drag.
    boolean forward = CELL_ORDER.compare(mySelectionStart, mySelectionEnd) <= 0;
    Cell from = forward ? mySelectionStart : mySelectionEnd;
    Cell to = forward ? mySelectionEnd : mySelectionStart;
    if (y < from.y() || y > to.y()) {
      return null;
    }
    int length = myLines.get(y).length();
    int start = y == from.y() ? Math.min(from.x(), length) : 0;
    // Columns are clamped to the line length: on line "abc", a selection from boundary 5 to 7
    // gives [3, 3], which is empty; Math.max keeps to at or above from.
    return new int[] {start, Math.max(start, y == to.y() ? Math.min(to.x(), length) : length)};
  }

  // The selected text, lines joined by '\n'; empty with no selection.
  @NotNull
  String getSelectionText() {
    // Lines outside the selection return null and are skipped, so only the selected lines are
    // joined.
    StringJoiner text = new StringJoiner("\n");
    for (int y = 0; y < myLines.size(); y++) {
      int[] columns = selectedColumns(y);
      if (columns != null) {
        text.add(myLines.get(y).toString().substring(columns[0], columns[1]));
      }
    }
    return text.toString();
  }

  @Override
  public List<TerminalAction> getActions() {
    return myActions;
  }

  @Override
  public TerminalActionProvider getNextProvider() {
    return myNextProvider;
  }

  @Override
  public void setNextProvider(TerminalActionProvider next) {
    myNextProvider = next;
  }

  // This panel's actions, then those of each next provider.
  private List<List<TerminalAction>> actionGroups() {
    List<List<TerminalAction>> groups = new ArrayList<>();
    // Walks the chain until a provider returns null: this panel's group first, then the widget's,
    // then any provider set on the widget.
    for (TerminalActionProvider provider = this; provider != null; provider = provider.getNextProvider()) {
      groups.add(provider.getActions());
    }
    return groups;
  }

  private void keyPressed(KeyEvent event) {
    // The first enabled action in chain order whose keys match wins; the event is consumed only
    // when an action runs, so other keys pass on to key-typed handling.
    for (TerminalAction action : actionGroups().stream().flatMap(List::stream).toList()) {
      KeyCombination keys = action.getPresentation().getKeyCombination();
      if (keys != null && keys.match(event) && action.isEnabled()) {
        event.consume();
        action.run();
        return;
      }
    }
  }

  void configureContextMenu(@NotNull ContextMenu menu) {
    menu.getStyleClass().addAll(mySettingsProvider.getContextMenuStyleClasses());
  }

  private void showContextMenu(ContextMenuEvent event) {
    ContextMenu menu = new ContextMenu();
    configureContextMenu(menu);
    ObservableList<MenuItem> items = menu.getItems();
    TerminalActionMenuBuilder builder = new TerminalActionMenuBuilder() {
      @Override
      public void addAction(@NotNull TerminalAction action) {
        items.add(menuItem(action.getPresentation().getName(), action::run, action.isEnabled()));
      }

      @Override
      public void addSeparator() {
        items.add(new SeparatorMenuItem());
      }
    };
    for (List<TerminalAction> group : actionGroups()) {
      // A separator goes only between non-empty groups, so an empty group adds nothing.
      if (!items.isEmpty() && !group.isEmpty()) {
        builder.addSeparator();
      }
      group.forEach(builder::addAction);
    }
    if (!items.isEmpty() && !myContextMenuEntries.isEmpty()) {
      builder.addSeparator();
    }
    myContextMenuEntries.forEach(entry -> items.add(menuItem(entry)));
    // Stored so that mousePressed can hide the menu.
    myContextMenu = menu;
    menu.show(myCanvas, event.getScreenX(), event.getScreenY());
  }

  private static MenuItem menuItem(TerminalContextMenuEntry entry) {
    // The switch has no default, so these two cases cover every kind of entry; submenus recurse
    // through their children.
    return switch (entry) {
      case TerminalContextMenuEntry.Action action ->
          menuItem(action.label(), action.callback(), action.enabled().getAsBoolean());
      case TerminalContextMenuEntry.Submenu submenu -> {
        Menu menu = new Menu(submenu.label());
        submenu.children().forEach(child -> menu.getItems().add(menuItem(child)));
        // A disabled submenu is still built and shown, greyed out.
        menu.setDisable(!submenu.enabled().getAsBoolean());
        yield menu;
      }
    };
  }

  private static MenuItem menuItem(String label, Runnable action, boolean enabled) {
    MenuItem item = FindComponent.contextItem(label, action);
    item.setDisable(!enabled);
    return item;
  }

  // Feeds every character of the lines to the finder and shows its result.
  @NotNull
  FindResult find(@NotNull RegexFinder finder) {
    // Every cell of every line is passed with its coordinates, in reading order, so the finder
    // sees the whole text, scrolled-off lines included.
    for (int y = 0; y < myLines.size(); y++) {
      CharBuffer line = myLines.get(y);
      for (int x = 0; x < line.length(); x++) {
        finder.nextChar(x, y, line, x);
      }
    }
    FindResult result = finder.result();
    setFindResult(result);
    return result;
  }

  // null clears the highlight. Otherwise the selected match is scrolled into view.
  void setFindResult(@Nullable FindResult result) {
    myFindResult = result;
    if (result != null && !result.getItems().isEmpty()) {
      // A match's position is the line of its first token.
      int y = result.selectedItem().tokens().getFirst().y();
      if (y < firstRow() || y >= firstRow() + rows()) {
        // Makes the match's line the top row: firstRow is size minus rows minus offset, so an
        // offset of size minus rows minus y gives firstRow y; scrollTo clamps near either end.
        scrollTo(myLines.size() - rows() - y);
      }
    }
    redraw();
  }

  // offset: lines back from the newest, kept within the lines there are.
  private void scrollTo(int offset) {
    myScrollOffset = Math.clamp(offset, 0, Math.max(0, myLines.size() - rows()));
  }

  @Nullable
  FindResult selectPrevFindResultItem() {
    return selectFindResultItem(false);
  }

  @Nullable
  FindResult selectNextFindResultItem() {
    return selectFindResultItem(true);
  }

  private @Nullable FindResult selectFindResultItem(boolean forward) {
    if (myFindResult != null) {
      // Wraps at either end, then shows the newly selected match through setFindResult.
      myFindResult.selectNext(forward);
      setFindResult(myFindResult);
    }
    return myFindResult;
  }

  private int rows() {
    // At least one row, even before layout when the canvas height is 0.
    return Math.max(1, (int) (myCanvas.getHeight() / myCellHeight));
  }

  private int firstRow() {
    // With 100 lines, 20 rows and offset 3, the first row is 77; fewer lines than rows gives 0.
    return Math.max(0, myLines.size() - rows() - myScrollOffset);
  }

  private void redraw() {
    GraphicsContext graphics = myCanvas.getGraphicsContext2D();
    ColorPalette palette = mySettingsProvider.getTerminalColorPalette();
    // The background and text colours are palette indexes taken from the settings on every redraw.
    graphics.setFill(fxColor(palette.getBackground(mySettingsProvider.getDefaultBackground())));
    graphics.fillRect(0, 0, myCanvas.getWidth(), myCanvas.getHeight());
    int first = firstRow();
    if (myFindResult != null) {
      for (SubstringFinder.FindItem item : myFindResult.getItems()) {
        graphics.setFill(item == myFindResult.selectedItem() ? FIND_SELECTED : FIND_MATCH);
        List<SubstringFinder.TextToken> tokens = item.tokens();
        for (SubstringFinder.TextToken token : tokens) {
          // Only the last token ends inside its line.
          int end = token == tokens.getLast() ? item.end() + 1 : token.characters().length();
          // The row is relative to the first visible row; matches outside the window fall off the
          // canvas.
          fillCells(graphics, token.y() - first, token.x(), end);
        }
      }
    }
    graphics.setFill(SELECTION);
    graphics.setFont(FONT);
    graphics.setTextBaseline(VPos.TOP);
    // Only visible lines get selection fills and text.
    for (int y = first; y < Math.min(myLines.size(), first + rows()); y++) {
      int[] columns = selectedColumns(y);
      if (columns != null) {
        fillCells(graphics, y - first, columns[0], columns[1]);
      }
    }
    graphics.setFill(fxColor(palette.getForeground(mySettingsProvider.getDefaultForeground())));
    for (int y = first; y < Math.min(myLines.size(), first + rows()); y++) {
      // Each line is drawn as one string from x 0; the TOP baseline puts its top at the row's top
      // edge.
      graphics.fillText(myLines.get(y).toString(), 0, (y - first) * myCellHeight);
    }
  }

  // Fills columns [from, to) of a screen row; rows off the screen are clipped by the canvas.
  private void fillCells(GraphicsContext graphics, int row, int from, int to) {
    graphics.fillRect(from * myCellWidth, row * myCellHeight, (to - from) * myCellWidth, myCellHeight);
  }

  private static javafx.scene.paint.Color fxColor(Color color) {
    return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
  }

  private record Cell(int x, int y) {

  }
}
