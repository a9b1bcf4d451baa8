package app.messenger;

/*
 * Event occur in a application when some error or exception occurred
 */
public class ErrorEvent extends Exception{

	/**
	 * Carries only a message, with no cause attached.
	 */
	public ErrorEvent(String message) {
		super(message);
	}
}
