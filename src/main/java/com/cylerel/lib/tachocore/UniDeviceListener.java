/*
 * Receives progress updates: a status text and a sub-step percentage.
 */
package com.cylerel.lib.tachocore;

public interface UniDeviceListener
{
	/**
	 * @param str
	 *            Tekst do wyswietlenia na pasku postepu.
	 */
	void ProgressBarSet(String str);

	void ProgressBarSubSet(int percent);
}
