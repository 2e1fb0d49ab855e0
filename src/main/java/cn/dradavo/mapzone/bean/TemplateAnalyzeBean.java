/*
 * Holds the settings of one analysis template: its name, target table, show-total flag, buffer
 * distance, icon, and two lists of condition and field strings. Field names are lowercased when
 * they come in through setAnalyzeFields or the full constructor. That lowercasing rewrites the
 * caller's own list. The list getters never return null.
 */
package cn.dradavo.mapzone.bean;

import java.util.ArrayList;
import java.util.List;

public class TemplateAnalyzeBean implements Cloneable {
	/**
	 * 分析名字
	 */
	private String analyzeName;
	/**
	 * 目标表
	 */
	private String targetTable;
	/**
	 * 是否显示统计数据
	 */
	private String isShowTotal;
	/**
	 * 缓存距离
	 */
	private double cacheDistance;
	/**
	 * 模版显示的图标
	 */
	private String templateIcon;
	/**
	 * 分析条件
	 */
	private List<String> analyzeConditions;
	/**
	 * 分析字段
	 */
	private List<String> analyzeFields;

	public TemplateAnalyzeBean() {
	}

	@Override
	public Object clone() {
		TemplateAnalyzeBean o = null;
		try {
			// The copy is shallow, so the clone and the original share the same condition and
			// field lists. Because the class implements Cloneable the catch is not expected to
			// run, but if it did the method would return null.
			o = (TemplateAnalyzeBean) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	public List<String> getAnalyzeConditions() {
		// A null list gives a fresh empty list that is not stored, so anything added to it is
		// lost; call setAnalyzeConditions first to keep additions.
		return analyzeConditions == null ? new ArrayList<String>()
				: analyzeConditions;
	}

	public List<String> getAnalyzeFields() {
		return analyzeFields == null ? new ArrayList<String>() : analyzeFields;
	}

	public String getAnalyzeName() {
		return analyzeName;
	}

	public double getCacheDistance() {
		return cacheDistance;
	}

	public String getIsShowTotal() {
		return isShowTotal;
	}

	public String getTargetTable() {
		return targetTable;
	}

	public String getTemplateIcon() {
		return templateIcon;
	}

	public void setAnalyzeConditions(List<String> analyzeConditions) {
		this.analyzeConditions = analyzeConditions;
	}

	public void setAnalyzeFields(List<String> analyzeFields) {
		if (analyzeFields != null) {
			// Each entry of the caller's list is replaced in place, for example ["Area","NAME"]
			// becomes ["area","name"]. A null element throws NullPointerException, and an
			// unmodifiable list throws UnsupportedOperationException.
			for (int i = 0; i < analyzeFields.size(); i++) {
				analyzeFields.set(i, analyzeFields.get(i).toLowerCase());
			}
		}
		this.analyzeFields = analyzeFields;
	}

	public void setAnalyzeName(String analyzeName) {
		this.analyzeName = analyzeName;
	}

	public void setCacheDistance(double cacheDistance) {
		this.cacheDistance = cacheDistance;
	}

	public void setIsShowTotal(String isShowTotal) {
		this.isShowTotal = isShowTotal;
	}

	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	public void setTemplateIcon(String templateIcon) {
		this.templateIcon = templateIcon;
	}

	public TemplateAnalyzeBean(String analyzeName, String targetTable,
			String isShowTotal, double cacheDistance, String templateIcon,
			List<String> analyzeConditions, List<String> analyzeFields) {
		super();
		this.analyzeName = analyzeName;
		this.targetTable = targetTable;
		this.isShowTotal = isShowTotal;
		this.cacheDistance = cacheDistance;
		this.templateIcon = templateIcon;
		this.analyzeConditions = analyzeConditions;
		// Field names get the same in-place lowercasing as in setAnalyzeFields, while conditions
		// are stored unchanged.
		if (analyzeFields != null) {
			for (int i = 0; i < analyzeFields.size(); i++) {
				analyzeFields.set(i, analyzeFields.get(i).toLowerCase());
			}
		}
		this.analyzeFields = analyzeFields;
	}

}
