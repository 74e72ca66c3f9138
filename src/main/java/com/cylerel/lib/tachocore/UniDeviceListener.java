package com.cylerel.lib.tachocore;

public interface UniDeviceListener
{
	/**
	 * @param str
	 *            Tekst do wyswietlenia na pasku postepu.
	 */
	abstract void ProgressBarSet(String str);

	abstract void ProgressBarSubSet(int percent);
}
