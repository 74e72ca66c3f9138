/*
 * A subclass, so a handler can tell a removed card from other failures while a catch of
 * TachoException still takes both.
 */
package com.cylerel.app.io;

/**
 * The card was taken out of the reader during the exchange.
 */
public class TachoExceptionICCPresent extends TachoException
{
	public TachoExceptionICCPresent(String message)
	{
		super(message);
	}
}
