/*
 * Groups undoable actions and forwards undo, execute and redo to each one in the order they were
 * added; undo does not reverse that order.
 */
package listener;

import com.draderio.undo.UndoableAction;

import java.util.ArrayList;
import java.util.List;

public class CompositeListener implements UndoableAction{

	private List<UndoableAction> items;
	
	public CompositeListener(){
		items = new ArrayList<UndoableAction>();
	}
	
	/**
	 * 添加监听
	 * @param item
	 */
	public void add(UndoableAction item){
		items.add(item);
	}
	
	@Override
	public void undo() {
		for (UndoableAction i : items){
			i.undo();
		}
	}

	@Override
	public void execute() {
		for (UndoableAction i : items){
			i.execute();
		}
	}

	@Override
	public void redo() {
		for (UndoableAction i : items){
			i.redo();
		}
	}

}
