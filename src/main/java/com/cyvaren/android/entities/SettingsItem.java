package com.cyvaren.android.entities;

/**
 * One row of the settings list. The title is the text shown and the name a click is matched on.
 */
public class SettingsItem {
    private String mTitle;
    private boolean mIsSwitch;

    /**
     * @param title - the entry text
     * @param isSwitch - true shows a switch on the row, false an arrow
     */
    public SettingsItem(String title, boolean isSwitch) {
        mTitle = title;
        mIsSwitch = isSwitch;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * SettingsView builds every row from R.array.settings_menu, whose entries are all menu entries,
     * so no row is a section title.
     */
    public boolean isTitle() {
        return false;
    }

    public boolean isSwitch() {
        return mIsSwitch;
    }
}
