package com.nordarex.jeditermfx.ui.settings;

/**
 * Settings with every English default of {@link SettingsProvider}.
 */
public class DefaultSettingsProvider implements SettingsProvider {

}
