/*
 * Builds the find panel for a terminal widget: an editable history combo box for the query,
 * previous/next buttons, regex and match-case options and a result label. The buttons first record
 * the typed query in the shared history list, then ask the terminal panel for the previous or next
 * result and show its position in the label. Colours are set as CSS variables chosen from the
 * terminal background's luminance. The history popup list exists only once the combo skin has
 * built it, so its styling is applied again each time the popup opens.
 */
package com.nordarex.jeditermfx.ui;

import com.nordarex.jeditermfx.core.Color;
import com.nordarex.jeditermfx.core.emulator.ColorPalette;
import com.nordarex.jeditermfx.ui.settings.SettingsProvider;

import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FindComponent {

  /**
   * Upper bound on history entries kept by rememberCurrentSearch; the oldest entries are dropped
   * first.
   */
  private static final int MAX_HISTORY = 15;

  /**
   * Resolved once per class load and added to the pane, the popup list and the popup's scene.
   */
  private static final String FIND_STYLESHEET =
      FindComponent.class.getResource("find-component.css").toExternalForm();

  private final VBox pane = new VBox(10);

  private final HistoryComboBox find = new HistoryComboBox();
  private final Label label = new Label();

  private final CheckBox matchCaseCheckBox = new CheckBox();
  private final CheckBox regexCheckBox = new CheckBox();
  private final JediTermFxWidget jediTermWidget;
  private final SettingsProvider settingsProvider;
  private final ContextMenu inputContextMenu = new ContextMenu();
  /**
   * Style classes taken from settings on the last palette pass, kept so that the next pass can
   * remove exactly these from the context menu.
   */
  private List<String> inputContextStyleClasses = List.of();
  private String paletteStyle = "";
  /**
   * Starts dark until applyTerminalPalette picks a class from the real background.
   */
  private String historyStyleClass = "jeditermfx-find-history-dark";

  /**
   * The history list is used as the combo's items and is modified in place by
   * rememberCurrentSearch, so every holder of that list sees the changes.
   */
  FindComponent(JediTermFxWidget jediTermWidget, ObservableList<String> history) {
    this.jediTermWidget = jediTermWidget;
    this.settingsProvider = jediTermWidget.mySettingsProvider;

    pane.setId("jeditermfx-find-component");
    pane.getStyleClass().add("jeditermfx-find-component");
    pane.getStylesheets().add(FIND_STYLESHEET);

    find.setId("jeditermfx-find-field");
    find.getStyleClass().add("jeditermfx-find-field");
    find.setPromptText(settingsProvider.getFindFieldPromptText());
    find.setEditable(true);
    find.setItems(history);
    find.setMaxWidth(Double.MAX_VALUE);
    installInputContextMenu();
    // The first call styles the popup at once; the second runs after the pending work on the FX
    // thread, when the popup list and its scene may be in place.
    find.setOnShown(event -> {
      applyPopupPalette();
      Platform.runLater(this::applyPopupPalette);
    });

    label.setId("jeditermfx-find-result");
    label.getStyleClass().add("jeditermfx-find-result");
    label.setAlignment(Pos.CENTER_LEFT);

    matchCaseCheckBox.setId("jeditermfx-find-match-case");
    matchCaseCheckBox.getStyleClass().add("jeditermfx-find-option");
    matchCaseCheckBox.setText(settingsProvider.getFindMatchCaseText());
    regexCheckBox.setId("jeditermfx-find-regex");
    regexCheckBox.getStyleClass().add("jeditermfx-find-option");
    regexCheckBox.setText(settingsProvider.getFindRegexText());

    Button previous = actionButton("jeditermfx-find-previous", settingsProvider.getFindPreviousText());
    Button next = actionButton("jeditermfx-find-next", settingsProvider.getFindNextText());
    Button close = new Button("×");
    close.setId("jeditermfx-find-close");
    close.getStyleClass().add("jeditermfx-find-close");
    close.setOnAction(event -> jediTermWidget.hideFindComponent());

    // The query is recorded before moving, so stepping through results also updates the history.
    previous.setOnAction(event -> {
      rememberCurrentSearch();
      onResultUpdated(jediTermWidget.getTerminalPanel().selectPrevFindResultItem());
    });
    next.setOnAction(event -> {
      rememberCurrentSearch();
      onResultUpdated(jediTermWidget.getTerminalPanel().selectNextFindResultItem());
    });

    Label title = new Label(settingsProvider.getFindActionPresentation().getName());
    title.getStyleClass().add("jeditermfx-find-title");
    Region titleSpacer = new Region();
    HBox.setHgrow(titleSpacer, Priority.ALWAYS);
    HBox titleRow = new HBox(8, title, titleSpacer, close);
    titleRow.setAlignment(Pos.CENTER_LEFT);

    Label fieldLabel = new Label(settingsProvider.getFindActionPresentation().getName() + ":");
    fieldLabel.getStyleClass().add("jeditermfx-find-label");
    // A 62 pixel label plus the row's 10 pixel spacing gives the 72 pixel left inset below, which
    // lines the buttons and options up with the field.
    fieldLabel.setMinWidth(62);
    fieldLabel.setPrefWidth(62);
    HBox.setHgrow(find, Priority.ALWAYS);
    HBox findRow = new HBox(10, fieldLabel, find);
    findRow.setAlignment(Pos.CENTER_LEFT);

    HBox buttonRow = new HBox(8, previous, next);
    buttonRow.setAlignment(Pos.CENTER_LEFT);
    buttonRow.setPadding(new Insets(0, 0, 0, 72));

    HBox optionRow = new HBox(16, regexCheckBox, matchCaseCheckBox, label);
    optionRow.setAlignment(Pos.CENTER_LEFT);
    optionRow.setPadding(new Insets(0, 0, 0, 72));

    pane.getChildren().setAll(titleRow, findRow, buttonRow, optionRow);
    pane.setPadding(new Insets(12, 14, 12, 14));
    pane.setMinWidth(330);
    pane.setPrefWidth(397);
    pane.setMaxWidth(463);
    // Min and max both equal the preferred height, so the panel never stretches vertically.
    pane.setMinHeight(Region.USE_PREF_SIZE);
    pane.setMaxHeight(Region.USE_PREF_SIZE);
    // If the panel itself takes focus, focus is handed to the text editor on a later pulse.
    pane.focusedProperty().addListener((observable, wasFocused, focused) -> {
      if (focused) {
        Platform.runLater(this::focusEditor);
      }
    });

    applyTerminalPalette();
    updateLabel(null);
  }

  private void installInputContextMenu() {
    inputContextMenu.setOnShowing(event -> rebuildInputContextMenu());
    rebuildInputContextMenu();
    find.getEditor().setContextMenu(inputContextMenu);
  }

  /**
   * Runs before each showing, so the enabled state matches the current selection, undo stack and
   * clipboard. For "abc" fully selected, hasSelection and allSelected are true: cut, copy and
   * delete are enabled, select-all is disabled.
   */
  private void rebuildInputContextMenu() {
    TextField input = find.getEditor();
    boolean hasSelection = input.getSelection().getLength() > 0;
    boolean hasText = !input.getText().isEmpty();
    boolean allSelected = hasText && input.getSelection().getLength() == input.getLength();

    MenuItem undo = contextItem(settingsProvider.getTextInputUndoText(), input::undo);
    MenuItem redo = contextItem(settingsProvider.getTextInputRedoText(), input::redo);
    MenuItem cut = contextItem(settingsProvider.getTextInputCutText(), input::cut);
    MenuItem copy = contextItem(settingsProvider.getTextInputCopyText(), input::copy);
    MenuItem paste = contextItem(settingsProvider.getTextInputPasteText(), input::paste);
    MenuItem delete = contextItem(settingsProvider.getTextInputDeleteText(), () -> input.replaceSelection(""));
    MenuItem selectAll = contextItem(settingsProvider.getTextInputSelectAllText(), input::selectAll);

    undo.setDisable(!input.isUndoable());
    redo.setDisable(!input.isRedoable());
    cut.setDisable(!hasSelection);
    copy.setDisable(!hasSelection);
    paste.setDisable(!Clipboard.getSystemClipboard().hasString());
    delete.setDisable(!hasSelection);
    selectAll.setDisable(!hasText || allSelected);

    inputContextMenu.getItems().setAll(undo, redo, cut, copy, paste, delete, new SeparatorMenuItem(), selectAll);
  }

  /**
   * Wraps a runnable as a menu action; the action event itself is ignored.
   */
  static MenuItem contextItem(String label, Runnable action) {
    MenuItem item = new MenuItem(label);
    item.setOnAction(event -> action.run());
    return item;
  }

  private static Button actionButton(String id, String text) {
    Button button = new Button(text);
    button.setId(id);
    button.getStyleClass().add("jeditermfx-find-action");
    return button;
  }

  /**
   * Chooses the light or dark chrome from the palette background and writes its nine colours as
   * CSS variables inline on the pane and combo. Locale.ROOT keeps the formatted text the same in
   * every locale. The popup is styled again at the end because it can already be open.
   */
  void applyTerminalPalette() {
    ColorPalette palette = settingsProvider.getTerminalColorPalette();
    Color background = palette.getBackground(settingsProvider.getDefaultBackground());
    historyStyleClass = historyPopupStyleClass(background);
    FindChrome chrome = historyStyleClass.endsWith("-light") ? FindChrome.LIGHT : FindChrome.DARK;
    paletteStyle = String.format(Locale.ROOT,
        "-jeditermfx-find-panel: %s; -jeditermfx-find-control: %s; "
            + "-jeditermfx-find-text: %s; -jeditermfx-find-muted: %s; "
            + "-jeditermfx-find-border: %s; -jeditermfx-find-accent: %s; "
            + "-jeditermfx-find-accent-text: %s; -jeditermfx-find-hover: %s; "
            + "-jeditermfx-find-pressed: %s;",
        chrome.panel,
        chrome.control,
        chrome.text,
        chrome.muted,
        chrome.border,
        chrome.accent,
        chrome.accentText,
        chrome.hover,
        chrome.pressed);
    pane.setStyle(paletteStyle);
    find.setStyle(paletteStyle);
    inputContextMenu.getStyleClass().removeAll(inputContextStyleClasses);
    inputContextStyleClasses = List.copyOf(settingsProvider.getContextMenuStyleClasses());
    jediTermWidget.getTerminalPanel().configureContextMenu(inputContextMenu);
    applyPopupPalette();
  }

  /**
   * Does nothing until the combo skin has built the popup list.
   */
  private void applyPopupPalette() {
    ListView<String> popup = find.popupList();
    if (popup == null) {
      return;
    }
    if (!popup.getStylesheets().contains(FIND_STYLESHEET)) {
      popup.getStylesheets().add(FIND_STYLESHEET);
    }
    if (popup.getScene() != null) {
      // Removing and adding again places the stylesheet at the end of the scene's list.
      popup.getScene().getStylesheets().remove(FIND_STYLESHEET);
      popup.getScene().getStylesheets().add(FIND_STYLESHEET);
    }
    if (!popup.getStyleClass().contains("jeditermfx-find-history")) {
      popup.getStyleClass().add("jeditermfx-find-history");
    }
    // Only one of the two theme classes is present afterwards, so switching palettes replaces the
    // old class.
    popup.getStyleClass().removeAll("jeditermfx-find-history-light", "jeditermfx-find-history-dark");
    popup.getStyleClass().add(historyStyleClass);
    // Clearing the inline style and calling applyCss makes the class change take effect at once.
    popup.setStyle("");
    popup.applyCss();
  }

  /**
   * Converts each sRGB channel to linear light and weights it with the Rec. 709 coefficients.
   * White gives 1.0, above 0.45, so light. Gray 128 gives about 0.216 per channel and a luminance
   * of 0.216, so dark.
   */
  static String historyPopupStyleClass(Color color) {
    double red = linearRgb(color.getRed());
    double green = linearRgb(color.getGreen());
    double blue = linearRgb(color.getBlue());
    double luminance = 0.2126 * red + 0.7152 * green + 0.0722 * blue;
    return luminance > 0.45 ? "jeditermfx-find-history-light" : "jeditermfx-find-history-dark";
  }

  /**
   * Standard sRGB decoding: a linear segment up to 0.04045, and a 2.4 power curve above it.
   */
  private static double linearRgb(int component) {
    double value = component / 255.0;
    return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
  }

  TextField getTextField() {
    return find.getEditor();
  }

  ComboBox<String> getFindControl() {
    return find;
  }

  CheckBox getMatchCaseCheckBox() {
    return matchCaseCheckBox;
  }

  CheckBox getRegexCheckBox() {
    return regexCheckBox;
  }

  /**
   * A null result clears the label. An empty result is shown through the same settings text with
   * both values 0. Otherwise the label shows the selected item's index and the total count.
   */
  private void updateLabel(@Nullable FindResult result) {
    if (result == null) {
      label.setText("");
    } else if (result.getItems().isEmpty()) {
      label.setText(settingsProvider.getFindResultText(0, 0));
    } else {
      label.setText(settingsProvider.getFindResultText(result.selectedItem().getIndex(), result.getItems().size()));
    }
  }

  void showInvalidRegex() {
    label.setText(settingsProvider.getFindInvalidRegexText());
  }

  void onResultUpdated(@Nullable FindResult results) {
    updateLabel(results);
  }

  @NotNull
  Pane getPane() {
    return pane;
  }

  /**
   * Focus is requested now and again on two later turns of the FX queue, so the editor ends up
   * focused even if queued work moves focus after the first call.
   */
  void requestFocus() {
    focusEditor();
    Platform.runLater(() -> {
      focusEditor();
      Platform.runLater(this::focusEditor);
    });
  }

  private void focusEditor() {
    TextField editor = find.getEditor();
    editor.requestFocus();
    // The caret is placed at the end of the text, so typing continues the query rather than
    // replacing it.
    editor.positionCaret(editor.getLength());
  }

  /**
   * One colour per CSS variable, in the same order as the format string in applyTerminalPalette.
   */
  private static final class FindChrome {

    private static final FindChrome DARK = new FindChrome(
        "#1b2028",
        "#202630",
        "#dde3ea",
        "#98a3b3",
        "#424e5f",
        "#526da5",
        "#ffffff",
        "#293241",
        "#31558a");

    private static final FindChrome LIGHT = new FindChrome(
        "#eceff1",
        "#ffffff",
        "#263238",
        "#607d8b",
        "#cfd8dc",
        "#1565c0",
        "#ffffff",
        "#dbe8fb",
        "#c5dbf7");

    private final String panel;
    private final String control;
    private final String text;
    private final String muted;
    private final String border;
    private final String accent;
    private final String accentText;
    private final String hover;
    private final String pressed;

    private FindChrome(String panel, String control, String text, String muted, String border,
        String accent, String accentText, String hover, String pressed) {
      this.panel = panel;
      this.control = control;
      this.text = text;
      this.muted = muted;
      this.border = border;
      this.accent = accent;
      this.accentText = accentText;
      this.hover = hover;
      this.pressed = pressed;
    }
  }

  /**
   * Blank input is ignored. Otherwise the value is moved to the front without duplicates: with [a,
   * b, c], searching "b" gives [b, a, c]. The list is then trimmed to MAX_HISTORY. Changing the
   * items can reset the combo's value, so the selection and value are cleared and the editor text
   * is put back.
   */
  void rememberCurrentSearch() {
    String value = find.getEditor().getText();
    if (value == null || value.isBlank()) {
      return;
    }
    ObservableList<String> history = find.getItems();
    history.remove(value);
    history.addFirst(value);
    while (history.size() > MAX_HISTORY) {
      history.removeLast();
    }
    find.getSelectionModel().clearSelection();
    find.setValue(null);
    find.getEditor().setText(value);
  }

  /**
   * Keeps a reference to the ListView that the skin builds for the popup, so the find panel can
   * style it directly.
   */
  private static final class HistoryComboBox extends ComboBox<String> {

    private ListView<String> popupList;

    @Override
    protected Skin<?> createDefaultSkin() {
      return new ComboBoxListViewSkin<String>(this) {

        @Override
        public Node getPopupContent() {
          // The reference stays null until the skin first asks for popup content.
          Node content = super.getPopupContent();
          if (content instanceof ListView<?> list) {
            @SuppressWarnings("unchecked")
            ListView<String> typed = (ListView<String>) list;
            popupList = typed;
          }
          return content;
        }
      };
    }

    private ListView<String> popupList() {
      return popupList;
    }
  }
}
