/*
 * Builds a FormPage from a JSON form script. parseForm, parseFormJson and parseFormText turn text
 * into a JSONObject, and parseFormObject then does the real work. It checks the version and
 * creates the page. It then fills the page's sections from "views" through parseTabs, parseCells
 * and parseFormCell. After that it adds linkage rules, a DictManager, enum lists, templates,
 * attachment settings and an optional external rule file. The static listener, when set, sees the
 * whole script before anything is read and each widget's JSON before that widget is read. Most bad
 * entries are skipped with a printed stack trace, while version and overall failures are reported
 * to a MessageCollector.
 */
package com.lorvetec.common.form2;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.dictionary.DictCache;
import com.lorvetec.common.dictionary.DictManager;
import com.lorvetec.common.dictionary.DictSource;
import com.lorvetec.common.dictionary.FormDictCache;
import com.lorvetec.common.expression.ExpressionParser;
import com.lorvetec.common.expression.ExpressionRule;
import com.lorvetec.common.rule.Rule;
import com.lorvetec.common.model.CalcOption;
import com.lorvetec.common.model.CellStyle;
import com.lorvetec.common.model.FieldGroup;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.KeyValuePair;
import com.lorvetec.common.model.ListCell;
import com.lorvetec.common.model.NamedValue;
import com.lorvetec.common.model.SourceFillRule;
import com.lorvetec.common.model.UnitFillRule;
import com.lorvetec.common.validator.NumberRangeValidator;
import com.lorvetec.common.form.MessageCollector;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.common.SafeJsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the only state shared between parses is the listener field.
 */
public class FormParser {
	/**
	 * Callbacks receive the same SafeJsonObject wrapper the parser reads right afterwards.
	 * beforeParse runs once per widget in parseFormCell, and afterParse runs once at the start of
	 * parseFormObject.
	 */
	public interface FormListener {
		/**
		 * 解析单个控件脚本之前调用
		 */
		void beforeParse(SafeJsonObject json);

		/**
		 * 解析表单脚本之前调用
		 */
		void afterParse(SafeJsonObject json);
	}

	/**
	 * Shared by all parses in the process; when it is null, no callbacks are made.
	 */
	public static FormListener listener;

	/**
	 * 由表单脚本初始化表单模型
	 */
	public static FormPage parseForm(String js, MessageCollector msgCollector) {
		// The empty src means messages carry no 【src】 prefix. The chain also passes a null context
		// and an empty rule-file directory.
		return parseFormJson("", js, msgCollector);
	}


	/**
	 * 解析templates
	 */
	private static void parseTemplates(FormPage page, SafeJsonObject json) {
		// Each entry needs templates_id and template_list. A JSONException in one entry drops only
		// that entry, and the rest are still collected.
		if (!json.has("templates")) {
			return;
		}
		JSONArray templates = json.optJSONArray("templates");
		if (templates.length() <= 0) {
			return;
		}
		// Keys are upper-cased ids, so "tpl_a" and "TPL_A" collide and the later entry replaces
		// the earlier one.
		HashMap<String, FieldGroup> entries = new HashMap<>();
		for (int i = 0; i < templates.length(); i++) {
			try {
				JSONObject o = templates.getJSONObject(i);
				String id = o.getString("templates_id");
				JSONArray templatesList = o.getJSONArray("template_list");
				List<KeyValuePair> entry = new ArrayList<>();
				for (int j = 0; j < templatesList.length(); j++) {
					JSONObject train = templatesList.getJSONObject(j);
					String element = train.getString("title");
					String vale = train.getString("content");
					KeyValuePair pair = new KeyValuePair(element, vale);
					entry.add(pair);
				}
				FieldGroup field = new FieldGroup(id, entry);
				entries.put(field.getName().toUpperCase(), field);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached even when every entry failed, in which case the page gets an empty map; it is
		// not reached when the array is absent or empty.
		page.setEntries(entries);
	}

	/**
	 * Trims in place. String.split never yields null elements, so every slot is safe to trim.
	 */
	private static void trimAll(String[] ruleStrs) {
		int len = ruleStrs.length;
		for (int i = 0; i < len; i++) {
			ruleStrs[i] = ruleStrs[i].trim();
		}
	}

	/**
	 * 解析控件取值动作类型
	 */
	private static int parseCheckType(String code) {
		// Matching ignores case and surrounding spaces, so " Value " gives 1; anything
		// unrecognised, including an empty string, falls back to 0.
		code = code.trim().toLowerCase();
		// 0:yn，1:value，2:check，其余按0处理
		switch (code) {
			case "yn":
				return 0;
			case "value":
				return 1;
			case "check":
				return 2;
		}
		return 0;
	}
	/**
	 * Returns 1 only for "SUBMIT_SAVE" in any letter case; null, empty or any other text gives 0.
	 */
	private static int isSubmitSave(String saveType){
		if(TextUtils.isEmpty(saveType)){
			return 0;
		}
		if(!saveType.toUpperCase().equals("SUBMIT_SAVE")){
			return 0;
		}
		return 1;
	}

	/**
	 * 解析控件初始状态
	 */
	public static int parseStateType(String code) {
		// Trimmed and case-insensitive: "y" gives 1, "r" gives 2, "n" gives 3, and anything else
		// (including empty) gives 0.
		code = code.trim().toLowerCase();
		switch (code) {
			case "y":
				return 1;
			case "n":
				return 3;
			case "r":
				return 2;
		}
		return 0;
	}

	/**
	 * 解析控件类型
	 */
	public static int parseControlType(String code) {
		// Unlike the other code parsers this does not trim, so "text " returns -1. Both adjunct
		// spellings map to 18. A result of -1 makes parseFormCell discard the widget.
		code = code.toLowerCase();
		switch (code) {
			case "text":
				return 0;
			case "ltext":
				return 1;
			case "int":
				return 2;
			case "double":
				return 3;
			case "date":
				return 8;
			case "time":
				return 9;
			case "date_time":
				return 10;
			case "date_range":
				return 11;
			case "gps":
				return 7;
			case "group":
				return 15;
			case "switch":
				return 4;
			case "single_selection":
				return 5;
			case "multi_choice":
				return 6;
			case "line":
				return 12;
			case "label":
				return 13;
			case "custom_view":
				return 17;
			case "adjunct":
				return 18;
			case "adjunct_view":
				return 18;
		}
		return -1;
	}

	/**
	 * 解析单条联动规则
	 */
	private static ExpressionRule parseRule(String line) {
		// type | keys | value_expression | rules
		String[] terms = line.split("\\|");
		// Trailing empty fields are dropped by split, so "yn|a|x|" yields only 3 terms and is
		// rejected. Terms beyond the fourth are ignored.
		if (terms.length < 4) {
			return null;
		}

		int type = parseCheckType(terms[0].trim());
		// The keys term is comma-separated, e.g. "a, b" becomes [a, b].
		List<String> keys = splitList(terms[1].trim());

		String valueExpr = terms[2].trim();

		normalizeKey(valueExpr);

		List<Rule> rules = selectRules(type, terms);

		// A rule survives only with non-empty keys, rules and expression; an empty fourth term
		// yields no rules and so no ExpressionRule.
		if (keys.isEmpty() || rules.isEmpty() || TextUtils.isEmpty(valueExpr)) {
			return null;
		}
		return new ExpressionRule(keys, valueExpr, rules);
	}

	private static String normalizeKey(String valueExpr) {
		return valueExpr;
	}

	public static FormPage parseFormJson(String src, String json, MessageCollector msgCollector) {
		// Goes through parseFormText with no Context and an empty directory, so a yn_infor file
		// name is resolved against an empty parent path.
		return parseFormText(null, src, json, msgCollector, "");
	}

	public static FormPage parseFormText(Context context, String src, String js, MessageCollector msgCollector, String dir) {
		JSONObject json = null;
		try {
			// Text that is not valid JSON returns null here without adding anything to the
			// collector.
			json = new JSONObject(js);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return parseFormObject(context, src, json, msgCollector, dir);
	}

	/**
	 * An empty input still yields one empty entry, because "".split(",") returns a single empty
	 * string.
	 */
	private static List<String> splitList(String str) {
		List<String> list = new ArrayList<>();
		String[] terms = str.split(",");
		if (terms != null) {
			for (String term : terms) {
				list.add(term.trim());
			}
		}
		return list;
	}

	public static FormPage parseFormObject(Context context, String src, JSONObject jsonBase, MessageCollector msgCollector, String dir) {
		// Falls back to the shared collector instance, so callers may pass null.
		if (msgCollector == null) {
			msgCollector = MessageCollector.getInstance();
		}
		MessageCollector msg = msgCollector;
		// 创建表单后解析出错时，返回已解析的部分
		FormPage page = null;
		try {
			SafeJsonObject json = new SafeJsonObject(jsonBase);
			if (listener != null) {
				listener.afterParse(json);
			}

			// 1、创建表单结构对象
			int version = json.optInt("version", 4);
			int structVersion = json.optInt("struct_version", 1);
			// A version of 0 or less gets warning -1 and then also fails the range check below
			// with error -2. For example, version 0 produces both messages and a null result,
			// while version 5 produces only error -2.
			if (version <= 0) {
				msg.addWarning("解析表单", -1, (TextUtils.isEmpty(src) ? "" : "【" + src + "】") + "表单版本号配置不正确，请检查配置信息。");
			}
			String name = json.optString("form_name");
			String fid = json.optString("form_id");
			boolean isReadonly = false;
			boolean isNeedImage = json.optBoolean("take_photo", false);
			JSONArray views = json.optJSONArray("views");
			if (json.has("isreadonly")) {
				isReadonly = json.optBoolean("isreadonly", false);
			}
			int type = parseFormType(json.optString("form_type"));
			int saveType=isSubmitSave(json.optString("save_type"));
			String ynExpr = json.optString("yn_infor");
			String defaultSrcId = json.optString("default_dic_source_id");

			if (version != 1
					&& version != 2
					&& version != 3
					&& version != 4) {
				msg.addError("解析表单", -2, (TextUtils.isEmpty(src) ? "" : "【" + src + "】")
						+ "表单配置版本号高于程序支持版本号，请将程序升级到最新版本。");
				return null;
			}

			page = new FormPage(version, fid, name, type, saveType);
			page.setCurrentRow(1);
			// The constructor receives version, and setVersion is then given struct_version.
			page.setVersion(structVersion);

			// 2、解析多tab
			parseTabs(page, views);
			// The take_photo flag is what gets stored through setModified.
			page.setModified(isNeedImage);

			// 3、解析联动关系（规则表达式）
			JSONArray ruleArray = json.optJSONArray("relate_rule");
			// Rules from relate_rule are set first; loadRuleFile runs later and calls setItems
			// again when its file yields rules.
			parseRuleArray(ruleArray, page);

			// 3-2 解析数据源
			DictManager dict = parseDataSources(context, defaultSrcId, json.optJSONObject("dic_source"));
			// dict is null when the script has no dic_source object.
			page.setFormStyle(dict);

			// 4、解析枚举对象
			JSONArray valueArray = json.optJSONArray("enum_values");
			parseEnumValues(page, valueArray);
			// 解析模板
			parseTemplates(page, json);
			// 附件设置
			parseAdjunctSettings(page, json);

			// 5、解析联动规则文件
		    loadRuleFile(ynExpr, dir, page);

			page.setReadOnly(isReadonly);

			return page;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		msg.addWarning("解析表单", -3, (TextUtils.isEmpty(src) ? "" : "【" + src + "】") + "表单解析失败，请检查表单配置是否正确。");
		return page;
	}

	private static void parseTabs(FormPage page, JSONArray tabs) throws
			JSONException {
		// In single mode the whole views array is one section, named after the page for both its
		// form id and its tab id, with an empty title.
		if (page.isModeOne()) {
			List<FormCell> cells = parseCells(tabs);
			String formId = page.getName();
			FormModel tab = new FormModel(formId, formId, "", cells);

			page.addSection(tab);
		} else {
			int len = tabs.length();

			int index = 0;
			// One wrapper is reused for every tab through setJson, so it must not be kept beyond
			// one iteration.
			SafeJsonObject json = new SafeJsonObject();
			for (int i = 0; i < len; i++) {
				json.setJson(tabs.getJSONObject(i));

				index++;
				// tab_id defaults to the 1-based position, e.g. the third tab without an id
				// becomes "3".
				String tabId = json.optString("tab_id", Integer.toString(index));
				String tabName = json.optString("tab_name", "tab标题");
				List<FormCell> cells = parseCells(json.optJSONArray("widgets"));

				FormModel tab = new FormModel(page.getName(), tabId, tabName, cells);

				page.addSection(tab);
			}
		}
	}

	private static List<FormCell> parseCells(JSONArray cellArray) throws
			JSONException {
		// Works in two passes: first every widget is parsed and indexed by data_key, then parent
		// links are resolved. This way a parent listed after its child is still found.
		List<FormCell> list = new ArrayList<FormCell>();
		// 按data_key索引控件，用于查找父级控件
		HashMap<String, FormCell> parentMap = new HashMap<String, FormCell>();
		if (cellArray != null) {
			int len = cellArray.length();
			for (int j = 0; j < len; j++) {
				FormCell cell = parseFormCell(cellArray.getJSONObject(j));
				if (cell == null) {
					Log.e("TAG", "form cell 解析失败：");
				} else {
					list.add(cell);
					// Top-level keys are indexed exactly as written, while group children are
					// indexed trimmed and lower-cased. A later duplicate key replaces the earlier
					// one.
					parentMap.put(cell.getDataKey(), cell);
					List<ListCell> subList = cell.getChildren();
					if (subList != null) {
						for (FormCell parent : subList) {
							String data_key = parent.getDataKey();
							String pkey = data_key != null ? data_key.trim().toLowerCase() : "";
							parentMap.put(pkey, parent);
						}
					}
				}
			}

			for (FormCell cell : list) {
				String parentKey = cell.getParentKey();
				if (!TextUtils.isEmpty(parentKey)) {
					// A top-level cell's parent_field is looked up without normalising, so it only
					// matches a top-level key spelled identically or a lower-case child key.
					FormCell parent = parentMap.get(parentKey);
					if (parent == null) {
						// An unresolvable parent key is cleared, so later code never sees a
						// dangling reference.
						cell.setParentKey(null);
					} else {
						cell.setParent(parent);
					}
				}

				List<ListCell> subList = cell.getChildren();
				if (subList != null) {
					for (FormCell child : subList) {
						parentKey = child.getParentKey();
						if (TextUtils.isEmpty(parentKey)) {
							continue;
						}
						// Child keys are normalised before lookup, so " Org " finds a group child
						// whose data_key was "ORG".
						parentKey = parentKey.trim().toLowerCase();
						FormCell parent = parentMap.get(parentKey);
						if (parent == null) {
							child.setParentKey(null);
						} else {
							child.setParent(parent);
						}
					}
				}
			}
		}

		// Only top-level widgets are returned; group children stay reachable through getChildren
		// of their owner.
		return list;
	}

	/**
	 * 解析附件设置
	 */
	private static void parseAdjunctSettings(FormPage page, SafeJsonObject json) {
		if (json.has("adjunct_settings")) {
			JSONObject object = json.optJSONObject("adjunct_settings");
			// Gson maps the adjunct_settings object straight onto AdjunctGroup.
			AdjunctGroup group = new Gson().fromJson(object.toString(), AdjunctGroup.class);
			page.setStore(group);
		}
		// Guarantees that a default, empty group is set whenever the script supplied none.
		if (page.getStore() == null) {
			page.setStore(
					new AdjunctGroup(
							"", "",
							new ArrayList<>(),
							null,
							false
					));
		}
	}

	private static void parseEnumValues(FormPage page, JSONArray enumArray) {
		if (enumArray == null) {
			return;
		}
		HashMap<String, List<String>> valueLists = new HashMap<String, List<String>>();
		int arrayLen = enumArray.length();
		for (int j = 0; j < arrayLen; j++) {
			try {
				JSONObject jobj = enumArray.getJSONObject(j);
				SafeJsonObject json = new SafeJsonObject(jobj);
				// Entries lacking enum_id or items are skipped. A JSONException from a non-string
				// item drops that whole enum, and a repeated enum_id replaces the earlier list.
				if (!json.has("enum_id") || !json.has("items")) {
					continue;
				}

				String enum_id = json.optString("enum_id");
				JSONArray itemArray = json.optJSONArray("items");
				int itemLen = itemArray.length();
				List<String> items = new ArrayList<String>();
				for (int m = 0; m < itemLen; m++) {
					String item = itemArray.getString(m);
					items.add(item);
				}

				valueLists.put(enum_id, items);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Called whenever the array exists, even if every entry was skipped.
		page.setValueLists(valueLists);
	}

	/**
	 * 解析表单类型：MULTI_PAGE为2，其余为1
	 */
	private static int parseFormType(String type) {
		// Case-insensitive: "multi_page" gives 2, while empty or any other value gives 1.
		if (!TextUtils.isEmpty(type)) {
			if (type.toUpperCase().equals("MULTI_PAGE"))
				return 2;
		}
		return 1;
	}

	/**
	 * 解析表单分组
	 */
	private static List<ListCell> parseGroup(SafeJsonObject cell) {
		//"group":[{ "title":"项目组织", "dictionary_key":"org_code","data_key":"org_code"}, ...]
		JSONArray array = cell.optJSONArray("group");
		// Returns null rather than an empty list when the widget has no group, which parseCells
		// relies on through its null checks.
		if (array == null) {
			return null;
		}

		List<ListCell> group = new ArrayList<ListCell>();
		SafeJsonObject obj = new SafeJsonObject();
		// The try wraps the whole loop, so an exception keeps the children already parsed and
		// drops the rest.
		try {
			int len = array.length();
			for (int k = 0; k < len; k++) {
				obj.setJson(array.getJSONObject(k));
				String title = obj.optString("title");
				String data_key = obj.optString("data_key");
				String dictionary_key = obj.optString("dictionary_key");
				// dic_source_id and parent_field are stored as hint key and parent key, to be
				// resolved later by parseCells.
				String hint_key = obj.optString("dic_source_id");
				String parent_key = obj.optString("parent_field");
				ListCell gpcell = new ListCell(title, data_key, dictionary_key);
				gpcell.setHintKey(hint_key);
				gpcell.setParentKey(parent_key);
				group.add(gpcell);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return group;
	}

	/**
	 * 解析联动关系
	 */
	private static void parseRuleArray(JSONArray ruleArray, FormPage page) {
		if (ruleArray == null) {
			return;
		}
		List<ExpressionRule> rules = new ArrayList<>();
		int ruleLen = ruleArray.length();
		for (int k = 0; k < ruleLen; k++) {
			try {
				String line = ruleArray.getString(k);
				// Blank lines and lines parseRule rejects are skipped silently, and a
				// JSONException skips only that element.
				if (TextUtils.isEmpty(line)) {
					continue;
				}
				ExpressionRule rule = parseRule(line);
				if (rule == null) {
					continue;
				}

				rules.add(rule);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// setItems is called only when at least one rule parsed.
		if (rules.size() > 0) {
			page.setItems(rules);
		}
	}

	private static List<Rule> selectRules(int type, String[] terms) {
		List<Rule> rules = new ArrayList<>();
		// The fourth term holds the rules separated by ";", e.g. "a>1; b<2" becomes ["a>1",
		// "b<2"].
		String ruleStr = terms[3].trim();
		if (TextUtils.isEmpty(ruleStr)) {
			return rules;
		}
		String[] ruleStrs = ruleStr.split(";");
		trimAll(ruleStrs);

		// parseCheckType only returns 0, 1 or 2, so exactly one branch is taken.
		switch (type) {
			case 0:
				rules = parseYnRules(ruleStrs);
				break;
			case 1:
				rules = parseValueRules(ruleStrs);
				break;
			case 2:
				rules = parseCheckRules(ruleStrs);
				break;
		}
		return rules;
	}

	private static void loadRuleFile(String ynExpr, String dir, FormPage page) {
		if (TextUtils.isEmpty(ynExpr)) {
			return;
		}

		// yn_infor has the form "file,index" with a 1-based index. For example, "rules.txt, 2"
		// gives name rules.txt and index 1.
		String[] args = ynExpr.split(",");
		String name = "";
		if (args.length > 0) {
			name = args[0].trim();
		}
		int index = -1;
		if (args.length > 1) {
			String argIndex = args[1].trim();
			if (!TextUtils.isEmpty(argIndex)) {
				try {
					// A non-numeric index throws before the decrement, leaving index at -1, which
					// is also the value when no index is given.
					index = Integer.parseInt(argIndex);
					index--;// 从1计数改为从0计数
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (!TextUtils.isEmpty(name)) {
			// The caption gets the whole yn_infor text as soon as a name exists, even if the file
			// is missing.
			page.setCaption(ynExpr);
			File yn = new File(dir, name);
			if (yn.exists()) {
				// The file is resolved under dir and read only if it exists; a null or empty
				// result leaves the earlier rules in place.
				List<ExpressionRule> rules = ExpressionParser.loadRules(yn.getAbsolutePath(), index);
				if (rules != null) {
					if (rules.size() > 0) {
						page.setItems(rules);
					}
				}
			}
		}
	}

	private static List<Rule> parseYnRules(String[] ruleStrs) {
		// 尚未实现
		return null;
	}

	private static List<Rule> parseValueRules(String[] ruleStrs) {
		// 尚未实现
		return null;
	}

	private static List<Rule> parseCheckRules(String[] ruleStrs) {
		// 尚未实现
		return null;
	}

	public static DictManager parseDataSources(Context context, String defaultSrcId, JSONObject obj) {
		// Without dic_source there is no manager at all, and callers receive null.
		if (obj == null) {
			return null;
		}
		DictManager dict = new DictManager();
		dict.setDefaultName(defaultSrcId);
		{
			SafeJsonObject dicSource = new SafeJsonObject(obj);

			// 1、寻找自带数据源
			List<SafeJsonObject> dics = dicSource.optList("dictionaries");
			// All inline dictionaries go into a single FormDictCache keyed by upper-cased tree
			// name. Dictionaries that fail to parse are left out, and duplicate names keep the
			// last one.
			if (dics != null) {
				DictCache self = new FormDictCache();// 自带数据源
				HashMap<String, CodeTree> trees = new HashMap<>();
				int count = dics.size();
				for (int k = 0; k < count; k++) {
					CodeTree tree = parseDictionary(dics.get(k));
					if (tree != null) {
						trees.put(tree.getName().toUpperCase(), tree);
					}
				}
				self.setCache(trees);

				// The form's own cache is added before any external source.
				dict.addForm(self);
			}

			// 2、设置外部数据源
			List<SafeJsonObject> deps = dicSource.optList("dependencies");
			for (SafeJsonObject json : deps) {
				// Each dependency becomes a source from its source_id, source_type and param; a
				// null source is skipped.
				DictSource source = DataSourceLoader.createSource(context,
						json.optString("source_id"),
						json.optString("source_type"),
						json.optString("param"));
				if (source == null) {
					continue;
				}

				dict.addForm(source);
			}
		}
		return dict;
	}

	private static CodeTree parseDictionary(SafeJsonObject dict) {
		CodeTree tree = null;
		try {
			// Without either id key, or without items, the result stays null and the caller drops
			// the dictionary.
			if (!dict.has("dictionary_id") && !dict.has("dictionaryId")) {
				return tree;
			}
			if (dict.has("items")) {
				// dictionary_id wins, and dictionaryId is used only when the former is empty.
				String dictId = dict.optString("dictionary_id");
				if (TextUtils.isEmpty(dictId)) {
					dictId = dict.optString("dictionaryId");
				}
				JSONArray items = dict.optJSONArray("items");
				int len = items.length();

				tree = new CodeTree(dictId);
				CodeNode root = null;
				for (int j = 0; j < len; j++) {
					String item = items.getString(j);
					item = item.trim();
					// 全角逗号替换为半角逗号

					item = item.replace("，", ",");

					// The -1 limit keeps trailing empty fields, so "A01,Alpha," has three parts
					// with an empty third.
					String[] codes = item.split(",", -1);
					switch (codes.length) {
						case 1:
							// A single field is used for both node arguments, e.g. "Red" becomes
							// CodeNode("Red", "Red").
							root = new CodeNode(codes[0], codes[0]);
							break;
						case 2:
							root = new CodeNode(codes[0], codes[1]);
							break;
						case 3:
							root = new CodeNode(codes[0], codes[1], codes[2]);
							break;
					}
					tree.addNode(root);
				}
			}
		} catch (Exception e) {
			// Any failure stops reading the items but still returns the tree with the nodes added
			// so far.
			e.printStackTrace();
		}
		return tree;
	}

	private static FormCell parseFormCell(JSONObject jsonObject) {
		SafeJsonObject json = new SafeJsonObject(jsonObject);
		if (listener != null) {
			// The listener runs before any field is read, so it sees the raw widget JSON first.
			listener.beforeParse(json);
		}

		String controlTypeStr = json.optString("type");
		int type = parseControlType(controlTypeStr);
		// Unknown types return null, which parseCells logs and leaves out of the result.
		if (type == -1) {
			return null;
		} //控件样式，默认1
		int style = json.optInt("style", 1);

		String name = json.optString("title");
		String hint = json.optString("hint");
		String stateSrc = json.optString("state");
		int state = parseStateType(stateSrc);
		String key = json.optString("data_key");
		// The templates_id value is what gets passed to setDefaultValue.
		String formula = json.optString("templates_id");
		int length = json.optInt("max_len");
		JSONObject tip = json.optJSONObject("label");
		CellStyle labelStyle = null;
		if (tip != null) {
			labelStyle = new CellStyle();
			SafeJsonObject jsonTip = new SafeJsonObject(tip);

			labelStyle.setLabel(jsonTip.optString("content"));
			labelStyle.setColor(jsonTip.optString("color"));
		}
		//错误处理
		String alarm = json.optString("error_handling");
		//控件高度
		int height = json.optInt("height");
		//是否显示标题
		boolean showFirst = json.optBoolean("show_title", true);
		//is_show_title存在时优先使用
		if (json.has("is_show_title")) {
			showFirst = json.optBoolean("is_show_title", true);
		}
		//范围控制
		String range = json.optString("range");
		//小数位：优先decimal_digits，其次decimals
		int showDecimals = -1;
		// Precedence is show_decimals, then decimal_digits, then decimals, and otherwise -1. For
		// example, {"decimals":2,"show_decimals":4} gives 4.
		if (json.has("decimal_digits")) {
			showDecimals = json.optInt("decimal_digits");
		} else if (json.has("decimals")) {
			showDecimals = json.optInt("decimals");
		}
		//显示小数位，配置show_decimals时覆盖上面的值
		if (json.has("show_decimals")) {
			showDecimals = json.optInt("show_decimals");
		}
		int saveDecimals = -1;
		if (json.has("save_decimals")) {
			saveDecimals = json.optInt("save_decimals");
		}
		String unit = json.optString("unit");
		String yes = json.optString("on_value");
		String no = json.optString("off_value");
		boolean check = false;
		if (json.has("init_state")) {
			String initState = json.optString("init_state");
			initState = initState.trim();
			// Only "on", in any letter case and with spaces trimmed, starts the widget checked; a
			// missing init_state leaves it unchecked.
			if (initState.equalsIgnoreCase("on")) {
				check = true;
			}
		}
		//字典关联
		String dictionaryKey = json.optString("dictionary_key");
		//父级字段
		String parentKey = json.optString("parent_field");
		//数据源
		String hintKey = json.optString("dic_source_id");
		//显示格式
		String showFormat = json.optString("show_format");
		//保存格式
		String saveFormat = json.optString("save_format");

		String hint2 = json.optString("data_key2");
		String hint3 = json.optString("data_key3");
		//坐标系
		String srid = json.optString("srid");
		//viewId
		String viewId = json.optString("view_id");
		//背景色
		int bgColor = parseColor(json.optString("bg_color"));
		//内容
		String content = json.optString("content");
		//文字色
		int textColor = json.optInt("text_color");
		//文字大小
		int textSize = json.optInt("text_size");
		//是否显示历史
		boolean isExpend = json.optBoolean("is_show_history");
		//数量
		int count = json.optInt("count");
		//枚举id
		String enum_id = json.optString("enum_id");
		String isExtendField = json.optString("is_extend_field");
		//下拉菜单选项
		JSONArray menusJson = json.optJSONArray("menus");
		List<NamedValue> menus = parseMenus(menusJson);
		String showType = json.optString("show_type");
		//是否为富文本
		boolean isRichText = json.optBoolean("is_rich_text", false);
		//是否为有符号数
		boolean isSignedNumber = json.optBoolean("is_signed_number", true);

		//是否为扩展字段
		boolean isExtend = false;
		// The extend flag is set only when is_extend_field, trimmed, equals "是".
		if (!TextUtils.isEmpty(isExtendField) && isExtendField.trim().equalsIgnoreCase("是")) {
			isExtend = true;
		}
		//字段自动填充规则
		CalcOption fillRule = parseFillRule(key, json);

		boolean isEnabled = json.optBoolean("is_custom_layout");

		List<ListCell> group = parseGroup(json);
		FormCell item = new FormCell(type, style, name, hint, state, key);
		item.setDefaultValue(formula);
		item.setMaxLen(length);
		item.setHeight(height);
		item.setShowTitle(showFirst);
		// The range text is handed to NumberRangeValidator.parse, and its result becomes the range
		// control.
		item.setRangeControl(NumberRangeValidator.parse(range));
		item.setShowDecimals(showDecimals);
		item.setSaveDecimals(saveDecimals);
		item.setSaveFormat(saveFormat);
		item.setShowFormat(showFormat);
		item.setContent(content);
		item.setCount(count);
		item.setBgColor(bgColor);
		item.setTextColor(textColor);
		item.setTextSize(textSize);
		item.setUnit(unit);
		item.setDictionaryKey(dictionaryKey);
		item.setChecked(check);
		item.setOffValue(no);
		item.setOnValue(yes);
		item.setDataKey2(hint2);
		item.setChildren(group);
		item.setSrid(srid);
		item.setDataKey3(hint3);
		item.setViewId(viewId);
		item.setParentKey(parentKey);
		item.setLabel(labelStyle);
		item.setErrorHandling(alarm);
		item.setRangeText(enum_id);
		item.setOptions(menus);
		item.setSelectable(isExtend);
		item.setHintKey(hintKey);
		item.setCalcOption(fillRule);
		item.setRequired(isRichText);
		item.setHidden(isExpend);
		item.setLocked(isSignedNumber);
		item.setTip(showType);
		item.setEnabled(isEnabled);

		return item;
	}

	private static CalcOption parseFillRule(String dataKey, SafeJsonObject json) {
		// Only fill rule options 2 and 1 produce an object; any other option, or a missing
		// fieldFillRule, gives null.
		if (json.has("fieldFillRule")) {
			SafeJsonObject obj = json.optObject("fieldFillRule");
			int option = CalcOption.parseOption(obj.optString("fillrule"));
			SafeJsonObject fillParam;
			switch (option) {
				case 2:
					String source = obj.optString("source");
					// A source rule needs a non-empty source name, otherwise the result is null.
					if (!TextUtils.isEmpty(source)) {
						return new SourceFillRule(dataKey, source);
					}
					break;
				case 1:
					fillParam = obj.optObject("c_fillparams");
					// A unit that codeOf maps to 0 yields no rule, and digits defaults to 0 when
					// absent.
					int unit = UnitFillRule.codeOf(fillParam.optString("unit"));
					int digits = fillParam.optInt("digits");
					if (unit != 0) {
						return new UnitFillRule(dataKey, unit, digits);
					}
					break;
			}
		}
		return null;
	}

	private static List<NamedValue> parseMenus(JSONArray menusArray) {
		// Returns null rather than an empty list when there are no menus.
		if (menusArray == null || menusArray.length() <= 0) {
			return null;
		}
		List<NamedValue> menus = new ArrayList<>();

		int len = menusArray.length();
		for (int i = 0; i < len; i++) {
			String menu;
			try {
				menu = menusArray.getString(i).trim();
				if (TextUtils.isEmpty(menu)) {
					continue;
				}
				// Only the text before the first "|" is kept, e.g. "High | 3" becomes "High";
				// entries that are blank or start with "|" are skipped.
				String[] terms = menu.split("\\|");
				String value = terms[0].trim();
				if (!TextUtils.isEmpty(value)) {
					menus.add(new NamedValue(value));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return menus;
	}

	private static int parseColor(String str) {
		if (!TextUtils.isEmpty(str)) {
			return Color.parseColor(str);
		}
		// 0 is the fully transparent ARGB colour, used when no bg_color is given.
		return 0;
	}

}
