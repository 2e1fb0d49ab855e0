/*
 * Command with execute, undo and redo steps driven by UndoManager.
 */
package com.draderio.undo;

public interface UndoableAction {
	
	public void execute();

	public void undo();

	public void redo();
	
}
