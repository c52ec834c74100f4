package com.nordarex.jeditermfx;

import com.nordarex.jeditermfx.ui.JediTermFxWidget;
import com.nordarex.jeditermfx.ui.settings.DefaultSettingsProvider;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The library's start: a window with the widget running {@code sh -i}, closed when the shell ends.
 */
public final class JediTermFxExample {

  public static void main(String[] args) {
    // Started without Application, so the JavaFX jars may stay on the class path.
    Platform.startup(() -> {
      JediTermFxWidget widget = new JediTermFxWidget(new DefaultSettingsProvider());
      Stage stage = new Stage();
      stage.setTitle("JediTermFX");
      stage.setScene(new Scene(widget.getPane(), 800, 500));
      widget.addListener(closed -> stage.close());
      try {
        widget.start(new ProcessBuilder("sh", "-i").redirectErrorStream(true).start());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      stage.show();
    });
  }
}
