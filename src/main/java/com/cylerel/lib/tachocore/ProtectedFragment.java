/*
 * Contract for fragments: permission to destroy, Back handling, and selection notifications.
 */
package com.cylerel.lib.tachocore;

public interface ProtectedFragment
{
	boolean canDestroy();

	boolean ConsumeOnBack();

	void YouSelected();

	void YouUnSelected();
}
