/*
 * Checked exception raised when override definitions cannot be loaded or set up.
 */
package com.weldero.monorail.clone.db.override;

public class OverrideException extends Exception {
	private static final long serialVersionUID = 1L;

	public OverrideException(String msg) {
		super (msg);
	}
}
