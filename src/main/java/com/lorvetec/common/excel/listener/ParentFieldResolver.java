/*
 * Resolves the CodeTree dictionary for a form cell by walking up its parent cascade chain. The
 * recursive call resolves the parent's dictionary first. It then translates the parent's value in
 * the record into a node id and asks the DictionaryProvider for the child's dictionary filtered by
 * that id. A cell without a parent is looked up with an empty parent value. Each failure reaches
 * the caller only through onError, with a message naming the field involved.
 */
package com.lorvetec.common.excel.listener;

import android.text.TextUtils;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.dictionary.DictSource;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;

/**
 * 按父级联字段的值查找字段对应的字典
 */
public class ParentFieldResolver implements FieldResolver {
	private DictionaryProvider resolver;

	public ParentFieldResolver(DictionaryProvider resolver) {
		this.resolver = resolver;
	}

	@Override
	public DictSource findForm(String formId) {
		return null;
	}

	@Override
	public boolean addForm(DictSource form) {
		return false;
	}

	@Override
	public boolean resolve(FormCell formCell, RecordModel data, ResultCallback<CodeTree> callback) {
		// Each ancestor is resolved before its child. For a cell whose parent has no parent, that
		// is two provider calls, parent first.
		if (formCell.hasParent()) {
			resolve(formCell.getParent(), data, new ResultCallback<CodeTree>() {

				@Override
				public void onSuccess(CodeTree parentResult) {
					FormCell parent = formCell.getParent();
					// The parent's value is read with getDataKey, while dictionary lookups use
					// getEffectiveDataKey.
					String value = data.getValue(parent.getDataKey());
					if (TextUtils.isEmpty(value)) {
						callback.onError("父级联字段【" + parent.getTitle() + "】没有值。");
						return;
					}

					// The record holds the parent's code, but the child dictionary is filtered by
					// the matching node's id.
					CodeNode code = parentResult.getNodeByCode(value);
					if (code == null) {
						callback.onError("父级联字段【" + parent.getTitle() + "】翻译code失败。");
						return;
					}
					String parentValue = code.getId();
					lookupDictionary("", formCell.getEffectiveDataKey(), parentValue, callback);
				}

				@Override
				public void onError(String errorMsg) {
					FormCell parent = formCell.getParent();
					// Any failure higher in the chain is reported with this message instead of the
					// original error text.
					callback.onError("父级联字段【" + parent.getTitle() + "】没获取到字典。");
				}

			});
		} else {
			lookupDictionary("", formCell.getEffectiveDataKey(), "", callback);
		}
		// The outcome goes only through the callback; this return value is always false.
		return false;
	}

	/**
	 * Calls the provider synchronously and always returns true. On a miss for key X with parent
	 * value 12, the message gets the parent clause appended; with an empty parent value that
	 * clause is left off.
	 */
	public boolean lookupDictionary(String dictId, String dataKey, String parentValue,
			ResultCallback<CodeTree> callback) {
		CodeTree tree = resolver.findDictionary(dataKey, parentValue);
		if (tree != null) {
			callback.onSuccess(tree);
		} else {
			String message = "获取" + dataKey + "字典失败";
			if (!TextUtils.isEmpty(parentValue)) {
				message += ",父级节点的值等于" + parentValue;
			}
			callback.onError(message);
		}
		return true;
	}
}
