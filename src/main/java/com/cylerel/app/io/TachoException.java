/*
 * A checked exception carrying the text of a failed exchange; TachoExceptionICCPresent narrows it
 * to card removal.
 */
package com.cylerel.app.io;

/**
 * A failed exchange with a card reader or a tachograph; the message is shown to the user.
 */
public class TachoException extends Exception
{
	public TachoException(String message)
	{
		super(message);
	}
}
