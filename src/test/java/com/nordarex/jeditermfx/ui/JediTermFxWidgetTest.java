/*
 * Drives the widget against real sh, printf and cat processes on a started JavaFX platform,
 * checking output, find, history, the context menu and the clipboard. The fx and run helpers
 * execute work on the JavaFX thread and block for its result, while await polls a condition
 * because output arrives asynchronously from the reader thread. count also serves as an output
 * probe: it runs a case-sensitive search over the panel's lines, and the tests poll it until the
 * expected text has been written.
 */
package com.nordarex.jeditermfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordarex.jeditermfx.core.Color;
import com.nordarex.jeditermfx.ui.settings.DefaultSettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JediTermFxWidgetTest {

  @BeforeAll
  static void startFx() {
    // Keeps the platform alive when windows close, since Platform.startup can run only once in a
    // JVM.
    Platform.startup(() -> Platform.setImplicitExit(false));
  }

  private static <T> T fx(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<>(task);
    Platform.runLater(future);
    // Waits up to 10 seconds; an exception in the task comes back wrapped in an
    // ExecutionException.
    return future.get(10, TimeUnit.SECONDS);
  }

  private static void run(Runnable task) throws Exception {
    fx(() -> {
      task.run();
      return null;
    });
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    // Polls up to 200 times, 50 ms apart, which is about 10 seconds, then asserts once more so a
    // timeout fails the test.
    for (int tries = 0; tries < 200 && !condition.call(); tries++) {
      Thread.sleep(50);
    }
    assertTrue(condition.call());
  }

  // A widget in a shown window, running the shell script.
  private static JediTermFxWidget start(String script) throws Exception {
    JediTermFxWidget widget = fx(() -> new JediTermFxWidget(new DefaultSettingsProvider()));
    run(() -> {
      Stage stage = new Stage();
      stage.setScene(new Scene(widget.getPane(), 600, 400));
      stage.show();
    });
    // Started after the stage is shown, so the canvas has a size when output arrives.
    widget.start(new ProcessBuilder("sh", "-c", script).start());
    return widget;
  }

  private static int count(JediTermFxWidget widget, String expression) throws Exception {
    // false means case-sensitive, since the widget passes the inverse of Match case; this also
    // sets the panel's find result as a side effect.
    return fx(() -> widget.getTerminalPanel().find(new RegexFinder(expression, false)).getItems().size());
  }

  private static Node canvas(JediTermFxWidget widget) {
    // The canvas is the first child of the panel's pane.
    return widget.getTerminalPanel().getPane().getChildren().getFirst();
  }

  @Test
  void sessionShowsOutputAndTellsListenersWhenItEnds() throws Exception {
    List<TerminalWidget> closed = new ArrayList<>();
    JediTermFxWidget widget = fx(() -> new JediTermFxWidget(new DefaultSettingsProvider()));
    widget.addListener(closed::add);
    // The "\r" is dropped, so the lines are "one", "two" and an empty last line.
    widget.start(new ProcessBuilder("printf", "one\r\ntwo\n").start());
    await(() -> fx(() -> !closed.isEmpty()));
    assertEquals(List.of(widget), fx(() -> closed));
    // One match across lines shows the line break is kept between "one" and "two".
    assertEquals(1, count(widget, "^one\ntwo$"));
  }

  @Test
  void findSearchesStepsAndHides() throws Exception {
    // The shell's printf turns the escapes into lines "alpha" and "beta ALPHA".
    JediTermFxWidget widget = start("printf 'alpha\\nbeta ALPHA\\n'");
    // Waits until the output has been written.
    await(() -> count(widget, "ALPHA") == 1);
    run(widget::showFindComponent);
    Node pane = widget.getPane().getChildren().getLast();
    ComboBox<?> field = (ComboBox<?>) pane.lookup("#jeditermfx-find-field");
    Label label = (Label) pane.lookup("#jeditermfx-find-result");
    Button next = (Button) pane.lookup("#jeditermfx-find-next");
    // Picked from the history: stepping clears and restores the text. The editor shows it once
    // the skin exists.
    run(() -> ((ComboBox<String>) field).setValue("alpha"));
    // Case is ignored by default, so "alpha" matches both lines.
    await(() -> fx(label::getText).equals("1 of 2"));
    // The next match is the second; firing again wraps to the first.
    run(next::fire);
    assertEquals("2 of 2", fx(label::getText));
    run(next::fire);
    assertEquals("1 of 2", fx(label::getText));
    // Each setter queues findText before the label read that follows, so the read sees the new
    // result; with Match case only lowercase "alpha" matches.
    run(() -> ((CheckBox) pane.lookup("#jeditermfx-find-match-case")).setSelected(true));
    assertEquals("1 of 1", fx(label::getText));
    // "al.ha" is a regex here and, with Match case, matches only "alpha".
    run(() -> {
      ((CheckBox) pane.lookup("#jeditermfx-find-regex")).setSelected(true);
      field.getEditor().setText("al.ha");
    });
    assertEquals("1 of 1", fx(label::getText));
    // An unbalanced parenthesis fails to compile and shows the invalid-regex text.
    run(() -> field.getEditor().setText("("));
    assertEquals("Invalid regex", fx(label::getText));
    run(((Button) pane.lookup("#jeditermfx-find-close"))::fire);
    // Closing removes the find pane, leaving only the terminal pane.
    assertEquals(1, fx(() -> widget.getPane().getChildren().size()));
  }

  @Test
  void historyKeepsRecentDistinctQueriesAndPopupFollowsBackground() throws Exception {
    ObservableList<String> history = FXCollections.observableArrayList();
    JediTermFxWidget widget = fx(() -> new JediTermFxWidget(new DefaultSettingsProvider()));
    FindComponent find = fx(() -> new FindComponent(widget, history));
    run(() -> {
      // The double space yields an empty query between "q" and "c", so 19 queries are remembered.
      for (String query : "a b c d e f g h i j k l m n o p q  c".split(" ")) {
        find.getTextField().setText(query);
        find.rememberCurrentSearch();
      }
    });
    // Most recent first, at most 15 entries, "c" kept once at the front, and the empty query
    // absent.
    assertEquals(List.of("c", "q", "p", "o", "n", "m", "l", "k", "j", "i", "h", "g", "f", "e", "d"), history);
    // A white background gets the light popup class, mid grey the dark one.
    assertEquals("jeditermfx-find-history-light", FindComponent.historyPopupStyleClass(new Color(255, 255, 255)));
    assertEquals("jeditermfx-find-history-dark", FindComponent.historyPopupStyleClass(new Color(128, 128, 128)));
  }

  @Test
  void contextMenuFollowsTheProviderChainThenTheEntries() throws Exception {
    // cat keeps the process running while the menu is checked.
    JediTermFxWidget widget = start("exec cat");
    AtomicInteger runs = new AtomicInteger();
    List<TerminalAction> extra = List.of(
        new TerminalAction(new TerminalActionPresentation("Extra", null), runs::incrementAndGet, () -> true),
        new TerminalAction(new TerminalActionPresentation("Off", null), runs::incrementAndGet, () -> false));
    // An extra provider after the widget; its null next ends the chain.
    widget.setNextProvider(new TerminalActionProvider() {
      public List<TerminalAction> getActions() {
        return extra;
      }

      public TerminalActionProvider getNextProvider() {
        return null;
      }

      public void setNextProvider(TerminalActionProvider next) {
      }
    });
    widget.setContextMenuEntries(List.of(TerminalContextMenuEntry.action("Run", runs::incrementAndGet),
        TerminalContextMenuEntry.submenu("More", List.of(TerminalContextMenuEntry.action("Inner", () -> {})))));
    // Fired directly on the canvas, so the panel's handler builds and shows the menu.
    run(() -> Event.fireEvent(canvas(widget),
        new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 5, 5, false, null)));
    // The shown menu is found among the open windows.
    List<MenuItem> items = fx(() -> Window.getWindows().stream()
        .filter(ContextMenu.class::isInstance).map(ContextMenu.class::cast).findFirst().orElseThrow().getItems());
    // Copy is off with no selection; the groups are separated, then the entries follow; "Off" is
    // disabled by its supplier.
    assertEquals(List.of("Copy off", "Paste", "-", "Find", "-", "Extra", "Off off", "-", "Run", "More"),
        items.stream().map(item -> item instanceof SeparatorMenuItem ? "-"
            : item.getText() + (item.isDisable() ? " off" : "")).toList());
    assertEquals("Inner", ((Menu) items.getLast()).getItems().getFirst().getText());
    // Index 8 is "Run"; firing it calls its callback once.
    run(items.get(8)::fire);
    assertEquals(1, runs.get());
  }

  private static void mouse(Node node, EventType<MouseEvent> type, MouseButton button, double x) {
    // A primary or middle event at (x, 5), with that button marked down.
    Event.fireEvent(node, new MouseEvent(type, x, 5, x, 5, button, 1, false, false, false, false,
        button == MouseButton.PRIMARY, false, button == MouseButton.MIDDLE, false, false, false, null));
  }

  private static void shortcutShift(Node node, KeyCode code) {
    // The arguments after the code are shift, control, alt and meta, so shift and control are
    // down; this matches the Shortcut+Shift combinations where the shortcut key is Control.
    Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, true, true, false, false));
  }

  @Test
  void selectionIsCopiedAndPastedToTheProcess() throws Exception {
    // cat echoes whatever is pasted, so pastes appear as output.
    JediTermFxWidget widget = start("echo abc; exec cat");
    await(() -> count(widget, "abc") == 1);
    Node canvas = canvas(widget);
    run(() -> {
      // A drag from x 0 to 500 on the first row is clamped to the line, selecting "abc"; the
      // release fills the selection buffer.
      mouse(canvas, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 0);
      mouse(canvas, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 500);
      mouse(canvas, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 500);
      // Shortcut+Shift+C copies the selection to the system clipboard.
      shortcutShift(canvas, KeyCode.C);
    });
    assertEquals("abc", fx(() -> Clipboard.getSystemClipboard().getString()));
    // The paste has no newline, so cat's echo fills the empty last line, giving "abc\nabc".
    run(() -> shortcutShift(canvas, KeyCode.V));
    await(() -> count(widget, "abc\nabc") == 1);
    // A middle click sends the selection buffer, which appends to the last line.
    run(() -> mouse(canvas, MouseEvent.MOUSE_PRESSED, MouseButton.MIDDLE, 0));
    await(() -> count(widget, "abc\nabcabc") == 1);
  }
}
