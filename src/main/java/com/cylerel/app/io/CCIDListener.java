/*
 * Declares the callbacks a CCID card reader connection reports to: card presence per slot and
 * hardware errors, on top of those of UniDeviceListener.
 */
package com.cylerel.app.io;

import com.cylerel.lib.tachocore.UniDeviceListener;

/**
 * Callbacks of PCSCManager: the reader's slot messages and the progress of a read.
 */
public interface CCIDListener extends UniDeviceListener
{
	/**
	 * @param ICCPresentChanged
	 *            the card was inserted or removed since the last message.
	 */
	void onCCIDMessage(byte slot, boolean ICCPresent, boolean ICCPresentChanged);

	void onCCIDHardwareError(byte slot, byte hardwareErrorCode);
}
