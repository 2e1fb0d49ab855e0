/*
 * Singleton that builds sidebar form and list fragments for tables. Each builder first asks an
 * optional `FragmentFactory`, then falls back to the fragment class's `newInstance` when there is
 * no factory or it returns null. It also keeps a registry of classes keyed by upper-cased layer
 * name, and holds shared helpers and listeners that other code reads through getters.
 */
package cn.dradavo.mapzone.helper;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.AppCallback;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.DetailsSidebarFormFragment;
import cn.dradavo.mapzone.fragment.SidebarChildListFragment;
import cn.dradavo.mapzone.fragment.SidebarFormChildListFragment;
import cn.dradavo.mapzone.fragment.SidebarFormFragment;
import cn.dradavo.mapzone.fragment.update.FragmentListener;
import cn.dradavo.mapzone.fragment.update.ItemStateListener;
import cn.dradavo.mapzone.fragment2.FormFragmentFactory;
import cn.dradavo.mapzone.fragment2.FormFragmentHost;

import java.util.HashMap;
import java.util.Map;

public class FragmentRouter {
	private FormFragmentFactory formHelper;
	private FormFragmentHost layerHelper;
	private FragmentFactory fragmentFactory;

	/**
	 * Created eagerly at class load, so `getInstance` never returns null.
	 */
	private static FragmentRouter instance = new FragmentRouter();

	private FragmentRouter() {
		new HashMap<>();
	}

	public static FragmentRouter getInstance() {
		return instance;
	}

	private Map<String, Class<?>> classRegistry = new HashMap<String, Class<?>>();

	public void registerFragmentClass(String layerName, Class<?> clazz) {
		// Keys are upper-cased and null becomes "", so "road" and "ROAD" share an entry;
		// registering again replaces the earlier class.
		layerName = layerName == null ? "" : layerName;
		classRegistry.put(layerName.toUpperCase(), clazz);
	}

	public Class<?> getFragmentClass(String layerName) {
		layerName = layerName == null ? "" : layerName;
		return classRegistry.get(layerName.toUpperCase());
	}

	public SidebarFormFragment createSidebarFragmentWithTitle(String tableName,
                                                              String primaryKeyName, String title, int resId) {
		SidebarFormFragment result = null;
		// A factory result wins; a missing factory and a null result both lead to the default
		// below.
		if (fragmentFactory != null) {
			result = fragmentFactory.createSidebarFragmentWithTitle(tableName,
					primaryKeyName, title, resId);
		}
		if (result == null) {
			result = SidebarFormFragment.newInstance(tableName, primaryKeyName,
					title, resId);
		}
		return result;
	}

	public DetailsSidebarFormFragment createFeatureFragmentWithTitle(
			String tableName, String foreignKeyField, String primaryKeyValue,
			String title, int resId) {
		DetailsSidebarFormFragment result = null;
		if (fragmentFactory != null) {
			result = fragmentFactory.createFeatureFragmentWithTitle(tableName,
					foreignKeyField, primaryKeyValue, title, resId);
		}
		if (result == null) {
			result = DetailsSidebarFormFragment.newInstance(tableName,
					foreignKeyField, primaryKeyValue, title, resId);
		}
		return result;
	}

	public SidebarFormFragment createSidebarFragment(String tableName,
                                                     String primaryKeyName, int resId) {
		SidebarFormFragment result = null;
		if (fragmentFactory != null) {
			result = fragmentFactory.createSidebarFragment(tableName,
					primaryKeyName, resId);
		}
		if (result == null) {
			// This fallback ignores `resId` and always targets `R.id.fl_layout_sidebar_form`.
			result = SidebarFormFragment.newInstance(tableName, primaryKeyName,
					R.id.fl_layout_sidebar_form);
		}
		return result;
	}

	public SidebarFormChildListFragment createFeatureFragment(String tableName,
			String foreignKeyField, String primaryKeyValue, int resId) {
		SidebarFormChildListFragment result = null;
		if (fragmentFactory != null) {
			result = fragmentFactory.createFeatureFragment(tableName,
					foreignKeyField, primaryKeyValue, resId);
		}
		if (result == null) {
			result = SidebarFormChildListFragment.newInstance(tableName,
					foreignKeyField, primaryKeyValue, resId);
		}
		return result;
	}
	
	/**
	 * 侧栏中打开一条记录的表单，keyNames/keyValues 为逗号分隔的（复合）主键字段和值
	 */
	public DetailsSidebarFormFragment createFragment(String tableName, String keyValues, String keyNames, int layoutId) {
		// No factory is consulted; note that `keyValues` precedes `keyNames` in the parameters,
		// for example names "A,B" with values "1,2".
		return DetailsSidebarFormFragment.newInstance("", tableName, keyValues, keyNames, layoutId);
	}

	public SidebarChildListFragment createSurveyFragment(String relateTable,
                                                         String idField, String idValue, String title, int layoutId) {
		SidebarChildListFragment result = null;
		if(fragmentFactory != null) {
			result = fragmentFactory.createSurveyFragment(relateTable, idField, idValue, title, layoutId);
		}
		if(result == null) {
			result = SidebarChildListFragment.newInstance(relateTable, idField, idValue, title, layoutId);
		}
		return result;
	}

	// 是否为SurveyCloud自建的数据表
	public static boolean isSurveyCloudTable(String tableName) {
		// Always false while `initFlagC` is off; otherwise `tableName` must be non-null and is
		// matched case-insensitively against three fixed names.
		if (!MapSourceConfig.initFlagC) {
			return false;
		}
		tableName = tableName.toUpperCase();
		if ("SURVEYCLOUD_POINT_T".equals(tableName))
			return true;
		if ("SURVEYCLOUD_POLYLINE_T".equals(tableName))
			return true;
		if ("SURVEYCLOUD_POLYGON_T".equals(tableName))
			return true;
		return false;
	}


	/**
	 * Shared app callback, held here for other components; null until `setAppCallback` is called.
	 */
	private AppCallback appCallback;

	public AppCallback getAppCallback() {
		return appCallback;
	}

	public void setAppCallback(AppCallback appCallback) {
		this.appCallback = appCallback;
	}
	public FormFragmentHost getLayerHelper() {
		return layerHelper;
	}
	public void setLayerHelper(FormFragmentHost layerHelper) {
		this.layerHelper = layerHelper;
	}
	public FormFragmentFactory getFormHelper() {
		return formHelper;
	}
	private FragmentListener sidebarState;

	public FragmentListener getSidebarState() {
		return sidebarState;
	}

	private ItemStateListener sidebarListener;

	public ItemStateListener getSidebarListener() {
		return sidebarListener;
	}
	public void setSidebarListener(ItemStateListener listener) {
		this.sidebarListener = listener;
	}
}
