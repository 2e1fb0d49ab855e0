/*
 * Holds a form's field list, a lowercase lookup map built from it, and an optional host that
 * supplies the name, relations, resolver and view state. Every field change goes through
 * buildFieldMap, which both indexes the cells and gives each top-level cell the host's view-state
 * source. The constructor runs with no host, so setHost is needed afterwards to attach a real
 * source. swapFieldBackup snapshots the fields on its first call and restores from that snapshot
 * afterwards, until setFields discards it.
 */
package com.lorvetec.common.model;

import android.text.TextUtils;

import com.lorvetec.common.binding.ViewStateSource;
import com.lorvetec.common.expression.ExpressionRule;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.calvira.dradavo.base.model.AdjunctGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormModel {
	private List<FormCell> fields;
	private HashMap<String, FormCell> fieldMap;

	private String name;
	private String tableName;
	private String alias;

	private List<FormCell> backupFields;
	private boolean backupPending = false;
	private boolean backupActive = false;

	private FormContext host;

	public FormModel() {
		this("", "", "", new ArrayList<FormCell>());
	}

	/**
	 * Keys are lowercased data keys, up to three per cell plus each child's primary key. A later
	 * entry with the same key replaces an earlier one: cells keyed "Code" and "CODE" leave only
	 * the second under "code".
	 */
	private HashMap<String, FormCell> buildFieldMap(List<FormCell> fields) {
		HashMap<String, FormCell> map = new HashMap<String, FormCell>();
		// While the constructor runs, host is still null, so the cells first get a null source.
		ViewStateSource fixedSource = host != null ? host.getRecord() : null;
		for (FormCell cell : fields) {
			cell.setRecordModel(fixedSource);

			String dataKey = cell.getDataKey();
			if (!TextUtils.isEmpty(dataKey)) {
				map.put(dataKey.toLowerCase(), cell);
			}
			String dataKey2 = cell.getDataKey2();
			if (!TextUtils.isEmpty(dataKey2)) {
				map.put(dataKey2.toLowerCase(), cell);
			}
			String dataKey3 = cell.getDataKey3();
			if (!TextUtils.isEmpty(dataKey3)) {
				map.put(dataKey3.toLowerCase(), cell);
			}

			List<ListCell> children = cell.getChildren();
			if (children != null && !children.isEmpty()) {
				for (ListCell child : children) {
					String childKey = child.getDataKey();
					if (!TextUtils.isEmpty(childKey)) {
						map.put(childKey.toLowerCase(), child);
					}
				}
			}
		}
		return map;
	}

	public void setFields(List<FormCell> fields) {
		this.fields = fields;
		this.fieldMap = buildFieldMap(fields);
		// Dropping the snapshot makes the next swapFieldBackup call take a fresh one of these
		// fields.
		backupFields = null;
	}

	public List<FormCell> getFields() {
		return fields;
	}

	public FieldResolver getResolver() {
		return host != null ? host.getFormStyle() : null;
	}

	public AdjunctGroup getConfig() {
		return host.getStore();
	}

	/**
	 * A non-empty host name wins over the stored name; with no host, or an empty host name, the
	 * stored one is used.
	 */
	public String getName() {
		String realName = name;
		if (host != null) {
			String estimatedTableName = host.getName();
			if (!TextUtils.isEmpty(estimatedTableName)) {
				realName = estimatedTableName;
			}
		}
		return realName;
	}

	public List<ExpressionRule> getRelations() {
		if (host != null) {
			return host.getItems();
		}
		return null;
	}

	public List<String> getRelatedNames(String name1) {
		return host != null ? host.getValueList(name1) : null;
	}

	public FieldGroup getGroupByKey(String key) {
		return host.findEntry(key);
	}

	public String getTableName() {
		return tableName;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isBackupActive() {
		return backupActive;
	}

	public FormCell resolveField(String name) {
		return host != null ? host.findCell(name) : null;
	}

	/**
	 * Matches only the primary data key of top-level cells, ignoring case; returns -1 when none
	 * match.
	 */
	public int indexOfField(String keyName) {
		for (int i = 0; i < fields.size(); i++) {
			FormCell cell = fields.get(i);
			String dataKey = cell.getDataKey();
			if (!TextUtils.isEmpty(dataKey) && dataKey.equalsIgnoreCase(keyName)) {
				return i;
			}
		}
		return -1;
	}

	// The first call keeps a copy of the fields and the flag; later calls restore from that copy.
	public void swapFieldBackup() {
		// Both branches clone each cell, so the snapshot never shares cells with the live list and
		// can be restored any number of times.
		if (backupFields == null) {
			backupPending = backupActive;
			backupFields = copyFields(fields);
		} else {
			backupActive = backupPending;
			fields = copyFields(backupFields);
			// The map must be rebuilt because the restored cells are new objects.
			fieldMap = buildFieldMap(fields);
		}
	}

	public FormContext getHost() {
		return host;
	}

	private List<FormCell> copyFields(List<FormCell> fields) {
		List<FormCell> copy = new ArrayList<FormCell>();
		for (final FormCell f : fields) {
			copy.add(f.clone());
		}
		return copy;
	}

	public void setBackupActive(boolean backupActive) {
		this.backupActive = backupActive;
	}

	public FormModel(List<FormCell> fields) {
		this("", "", "", fields);
	}

	public FormCell removeField(String keyName) {
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				FormCell cell = fields.get(i);
				if (keyName.equalsIgnoreCase(cell.getDataKey())) {
					return fields.remove(i);
				}
			}
		}
		return null;
	}

	@Override
	public FormModel clone() {
		List<FormCell> copiedFields = new ArrayList<FormCell>();
		for (FormCell field : fields) {
			copiedFields.add(field.clone());
		}
		// The copy starts with no host and no snapshot, and takes the stored name rather than
		// getName.
		return new FormModel(name, tableName, alias, copiedFields);
	}

	public FormCell findField(String keyName) {
		// A null key becomes the empty string before lowercasing; since the lookup uses fieldMap,
		// any of a cell's keys or a child's key matches.
		if (keyName == null) {
			keyName = "";
		}
		keyName = keyName.toLowerCase();
		return fieldMap.get(keyName);
	}

	public FormModel(String name, String tableName, String alias, List<FormCell> fields) {
		this.name = name;
		this.tableName = tableName;
		this.alias = alias;
		setFields(fields);
	}

	public void setHost(FormContext host) {
		this.host = host;
		// Only top-level cells get the new source here; the map is not rebuilt.
		if (fields != null && host != null) {
			ViewStateSource fixedSource = host.getRecord();
			for (FormCell cell : fields) {
				cell.setRecordModel(fixedSource);
			}
		}
	}
}
