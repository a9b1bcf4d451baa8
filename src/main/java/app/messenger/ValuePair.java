/*
 * Mutable holder for two strings.
 */
package app.messenger;

import android.text.TextUtils;

public class ValuePair {
	private String firstValue;
	private String secondValue;
	
	public String getFirstValue() {
		return firstValue;
	}
	
	public String getSecondValue() {
		return secondValue;
	}

	/**
	 * True only when the first value is non-empty and the second is null or empty: ("a", null)
	 * gives true, while ("", "b") gives false.
	 */
	public boolean isFirstOnly() {
		return !TextUtils.isEmpty(firstValue) && TextUtils.isEmpty(secondValue);
	}
	
	public void setFirstValue(String firstValue) {
		this.firstValue = firstValue;
	}
	
	public void setSecondValue(String secondValue) {
		this.secondValue = secondValue;
	}

}
