/*
 * Callback for a memory update of the issues, registered with MemoryController.
 */
package com.ralvavan.dp.kioskwidgets.memory;

public interface MemoryUpdateListener
{
	public void onMemoryUpdateIssue();
}
