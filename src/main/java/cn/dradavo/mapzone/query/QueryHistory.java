/*
 * Keeps query history in SharedPreferences as one string per key, with entries wrapped in
 * fullwidth bars such as "｜a｜b｜", oldest first. One shared instance is used, and init must be
 * called before any read or write because it opens the preferences. loadItems reverses the stored
 * order so callers see the newest entry first. saveAdvancedItems writes a list back in reverse
 * order, so that round trip keeps the order.
 */
package cn.dradavo.mapzone.query;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradavo.mapzone.query.range.RangeCode;

import java.util.ArrayList;

public class QueryHistory {

	private SharedPreferences prefs;
	private final Context context;
	private static QueryHistory instance = null;

	private QueryHistory(Context context) {
		this.context = context;
	}

	/**
	 * The first caller's context is kept for the life of the instance; later contexts are ignored.
	 */
	public static QueryHistory getInstance(Context context) {
		if (instance == null) {
			instance = new QueryHistory(context);
		}
		return instance;
	}

	// 插入记录到最前面，并检查数量，如果超过指定数量限制，则删除过期记录
	private boolean addToHistory(String key, String val) {
		String history = prefs.getString(key, "");
		if (TextUtils.isEmpty(history)) {
			this.saveString(key, new StringBuilder().append("｜").append(val).append("｜").toString());
			return true;
		}
		// An entry already present, matched between its bars, is not added again.
		if (history.contains("｜" + val + "｜")) {
			return true;
		}

		this.saveString(key, new StringBuilder().append(history).append(val).append("｜").toString());

		// The loaded list is newest first, so removing from index maxSize onward drops the oldest
		// entries: with 11 entries, index 10 goes and 10 remain. The trimmed list is always
		// written to the advanced key.
		ArrayList<RangeCode> kvs = loadItems(key);
		if (kvs.size() > maxSize) {
			for (int i = kvs.size() - 1; i >= maxSize; i--) {
				kvs.remove(i);
			}
			saveAdvancedItems(kvs);
		}
		return true;
	}

	private void clearKey(String key) {
		saveString(key, "");
	}


	private ArrayList<RangeCode> loadItems(String key) {
		String stored = prefs.getString(key, "");
		String s = stored;

		if (s.isEmpty()) {
			return new ArrayList<RangeCode>();
		}

		// Strips the outer bars and splits, so "｜a｜b｜" gives [a, b], which is returned as [b, a].
		String[] arrays = s.substring(1, s.length() - 1).split("｜");
		ArrayList<RangeCode> list = new ArrayList<RangeCode>(arrays.length);
		int last = arrays.length - 1;
		for (int i = 0; i < arrays.length; i++) {
			RangeCode kv = new RangeCode(arrays[last - i]);
			list.add(kv);
		}

		return list;
	}

	public void saveString(String key, String val) {
		// commit writes the change before returning.
		prefs.edit().putString(key, val).commit();
	}

	/**
	 * 打开历史记录存储，名称为空时使用默认名称
	 */
	public void init(String sharedName) {
		if (TextUtils.isEmpty(sharedName)) {
			sharedName = "history_sp";
		}

		prefs = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);

		resetKey(FUZZY_HISTORY_KEY);
		resetKey(ADVANCED_HISTORY_KEY);

	}

	private void resetKey(String a_History_Key) {
	}

	public boolean addAdvancedItem(String val) {
		return addToHistory(ADVANCED_HISTORY_KEY, val);
	}

	public void clearAdvancedHistory() {
		clearKey(ADVANCED_HISTORY_KEY);
	}


	public void saveAdvancedItems(ArrayList<RangeCode> items) {
		StringBuffer b = new StringBuffer();

		for (int i = items.size() - 1; i >= 0; i--) {
			RangeCode item = items.get(i);
			b.append("｜").append(item.encode());
		}
		if (items.size() > 0) {
			b.append("｜");
		}
		saveString(ADVANCED_HISTORY_KEY, b.toString());
	}


	public ArrayList<RangeCode> getAdvancedHistory() {
		return loadItems(ADVANCED_HISTORY_KEY);
	}

	private int maxSize = 10;
	private final static String FUZZY_HISTORY_KEY = "fuzzy_history_key";
	private final static String ADVANCED_HISTORY_KEY = "advanced_history_key";

}
