package com.talnora.android.followme.DataTypes;

/**
 * One variable of the synced show theme: a colour, a number or a name, as text (SyncEngine.getThemeVariables).
 */
public class ThemeVariable {
	/**
	 * Always text; a colour needs parsing, as DateTimePickerController does with Color.parseColor.
	 */
	public String value;

	public ThemeVariable(String value) {
		this.value = value;
	}
}
