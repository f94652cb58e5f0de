package com.zenralix.parallel.model;

/**
 * One row of a settings list or menu: its label and icon.
 */
public class SettingsItem {
    private final CharSequence label;
    private final int iconRes;

    public SettingsItem(CharSequence label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    public CharSequence getLabel() {
        return this.label;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    /**
     * A row that also shows a checked mark.
     */
    public static class CheckableSettingsItem extends SettingsItem {
        private final boolean checked;

        public CheckableSettingsItem(CharSequence label, int iconRes, boolean checked) {
            super(label, iconRes);
            this.checked = checked;
        }

        public boolean isChecked() {
            return this.checked;
        }
    }
}
