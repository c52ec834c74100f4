/*
 * Builds the widget as a terminal panel inside a stack pane and lays a find pane over it on
 * demand. start hands the process input to the panel and runs a daemon thread that decodes output
 * as UTF-8, posts each chunk to the panel on the JavaFX thread, and then posts the close notice to
 * the listeners. The widget is the panel's next action provider and contributes the Find action.
 * Edits to the find pane's text or checkboxes schedule findText, which builds a RegexFinder, runs
 * it through the panel and hands the result back to the find pane.
 */
package com.nordarex.jeditermfx.ui;

import com.nordarex.jeditermfx.ui.settings.SettingsProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A terminal widget: the terminal panel showing a process, with the find pane over it.
 */
public final class JediTermFxWidget implements TerminalWidget, TerminalActionProvider {

  final SettingsProvider mySettingsProvider;
  private final TerminalPanel myTerminalPanel;
  private final StackPane myPane;
  /**
   * Copy-on-write because listeners may be added from any thread while the JavaFX thread iterates
   * the list.
   */
  private final List<TerminalWidgetListener> myListeners = new CopyOnWriteArrayList<>();
  // One history for the widget's life, shared by every find pane it shows.
  private final ObservableList<String> myFindHistory = FXCollections.observableArrayList();
  private final List<TerminalAction> myActions;
  private @Nullable TerminalActionProvider myNextProvider;
  private @Nullable FindComponent myFindComponent;
  // Text and options of the shown search; a change to the same query keeps the selected match.
  private @Nullable String myFindQuery;

  public JediTermFxWidget(@NotNull SettingsProvider settingsProvider) {
    mySettingsProvider = settingsProvider;
    myTerminalPanel = new TerminalPanel(settingsProvider);
    // Chains the widget after the panel, so the panel's Copy and Paste group comes first and Find
    // follows in its own group.
    myTerminalPanel.setNextProvider(this);
    myPane = new StackPane(myTerminalPanel.getPane());
    myActions = List.of(new TerminalAction(settingsProvider.getFindActionPresentation(), this::showFindComponent, () -> true));
  }

  public @NotNull Pane getPane() {
    return myPane;
  }

  TerminalPanel getTerminalPanel() {
    return myTerminalPanel;
  }

  /**
   * Shows the output of the process and sends it the typed keys. The listeners are told on the
   * JavaFX thread when the output ends.
   */
  public void start(@NotNull Process process) {
    // Set before the reader starts, so typed keys can reach the process as soon as output appears.
    myTerminalPanel.myProcessInput = process.getOutputStream();
    Thread reader = new Thread(() -> {
      try (Reader output = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
        char[] buffer = new char[8192];
        for (int count; (count = output.read(buffer)) >= 0; ) {
          String text = new String(buffer, 0, count);
          // runLater runs tasks in the order they were posted, so chunks reach the panel in stream
          // order.
          Platform.runLater(() -> myTerminalPanel.write(text));
        }
      } catch (IOException e) {
        // The stream broke: the session is over all the same.
      }
      // Posted after every chunk's task, so listeners run only once all output has been written to
      // the panel.
      Platform.runLater(() -> myListeners.forEach(listener -> listener.allSessionsClosed(this)));
    }, "jeditermfx-output");
    // Daemon, so a process that never closes its output does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  @Override
  public void addListener(TerminalWidgetListener listener) {
    myListeners.add(listener);
  }

  public void setContextMenuEntries(@NotNull List<TerminalContextMenuEntry> entries) {
    myTerminalPanel.myContextMenuEntries = List.copyOf(entries);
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

  void showFindComponent() {
    // The find pane is built once and kept until hidden; later calls only move focus into it.
    if (myFindComponent == null) {
      myFindComponent = new FindComponent(this, myFindHistory);
      // Deferred, so the text that rememberCurrentSearch clears and restores is read once, restored.
      ChangeListener<Object> search = (observable, oldValue, newValue) -> Platform.runLater(this::findText);
      // All three controls share one listener, so any edit triggers a fresh search.
      myFindComponent.getTextField().textProperty().addListener(search);
      myFindComponent.getRegexCheckBox().selectedProperty().addListener(search);
      myFindComponent.getMatchCaseCheckBox().selectedProperty().addListener(search);
      StackPane.setAlignment(myFindComponent.getPane(), Pos.TOP_RIGHT);
      StackPane.setMargin(myFindComponent.getPane(), new Insets(8));
      myPane.getChildren().add(myFindComponent.getPane());
    }
    myFindComponent.requestFocus();
  }

  void hideFindComponent() {
    if (myFindComponent != null) {
      myPane.getChildren().remove(myFindComponent.getPane());
      myFindComponent = null;
    }
    // Forgetting the query makes the next shown pane search again, even for the same text.
    myFindQuery = null;
    myTerminalPanel.setFindResult(null);
    myTerminalPanel.requestFocus();
  }

  private void findText() {
    if (myFindComponent == null) {
      return;
    }
    String text = myFindComponent.getTextField().getText();
    boolean regex = myFindComponent.getRegexCheckBox().isSelected();
    boolean matchCase = myFindComponent.getMatchCaseCheckBox().isSelected();
    // A key combining options and text, for example "true false al.ha"; an event that changes
    // nothing, or a text cleared and then restored, compares equal and keeps the current
    // selection.
    String query = regex + " " + matchCase + " " + text;
    if (query.equals(myFindQuery)) {
      return;
    }
    myFindQuery = query;
    // An empty text clears the highlight and the result shown, without building a finder.
    if (text.isEmpty()) {
      myTerminalPanel.setFindResult(null);
      myFindComponent.onResultUpdated(null);
      return;
    }
    try {
      // Pattern.quote makes a plain search literal; the second argument is the inverse of Match
      // case, so by default the search ignores case.
      RegexFinder finder = new RegexFinder(regex ? text : Pattern.quote(text), !matchCase);
      myFindComponent.onResultUpdated(myTerminalPanel.find(finder));
    } catch (PatternSyntaxException e) {
      myTerminalPanel.setFindResult(null);
      myFindComponent.showInvalidRegex();
    }
  }
}
