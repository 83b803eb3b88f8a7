package valteren.util;

public enum Bool3 {
	TRUE, FALSE, NA;
	
	/**
	 * Returns true only for TRUE and FALSE for FALSE; NA has no boolean value, so it throws.
	 */
	public boolean v() {
		if (this == NA) throw new RuntimeException();
		return this == TRUE;
	}

}
