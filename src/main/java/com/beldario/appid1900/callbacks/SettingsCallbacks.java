package com.beldario.appid1900.callbacks;

/**
 * Settings screen callbacks for toggles, selection, reset and save.
 */
public interface SettingsCallbacks {
    void onOpen();

    void onAlarmChanged(boolean enable);

    void onClose();

    void onResetSettings();

    void onToggleNight(boolean active);

    void onSelect(String pathSelected);

    void onSave();
}
