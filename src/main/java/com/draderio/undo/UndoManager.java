/*
 * Keeps two action stacks: execute runs an action and pushes it for undo, undo moves the top
 * action to the redo stack, and redo moves it back.
 */
package com.draderio.undo;

import java.util.Stack;

public class UndoManager {
	private Stack<UndoableAction> undoStack = new Stack<UndoableAction>();
	private Stack<UndoableAction> redoStack = new Stack<UndoableAction>();

	public void execute(UndoableAction action){
		action.execute();
		undoStack.push(action);
		// A newly executed action discards any redo history.
		if(redoStack.size() > 0){
			redoStack.clear();
		}
	}
	
	public boolean canUndo(){
		return undoStack.size() > 0;
	}
	
	public boolean canRedo(){
		return redoStack.size() > 0;
	}
	
	public void undo(){
		if(undoStack.size() > 0){
			UndoableAction action = undoStack.pop();
			action.undo();
			redoStack.push(action);
		}
	}
	
	public void redo(){
		if(redoStack.size() > 0){
			UndoableAction action = redoStack.pop();
			action.redo();
			undoStack.push(action);
		}
	}

	public void clear() {
		undoStack.clear();
		redoStack.clear();
	}	
}
