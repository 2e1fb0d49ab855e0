/*
 * Process-wide singleton that maps form ids to hosts and services and holds a default of each,
 * plus a rule executor and an action handler. Each lookup and registration shown uppercases the id
 * first, so ids match regardless of case. A miss returns the default, which stays null until its
 * setter has been called.
 */
package com.lorvetec.common.binding;

import com.lorvetec.common.form.RuleExecutor;

import java.util.HashMap;

public class FormRegistry {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static FormRegistry instance = new FormRegistry();

	private BaseFormService defaultService;
	private FormActionHandler actionHandler;
	private HashMap<String, BaseFormService> services = new HashMap<String, BaseFormService>();

	private BaseFormHost defaultHost;
	private RuleExecutor dataSource;

	private HashMap<String, BaseFormHost> hosts = new HashMap<String, BaseFormHost>();

	private FormRegistry() {
	}

	public static FormRegistry getInstance() {
		return instance;
	}

	public RuleExecutor getDataSource() {
		return dataSource;
	}

	public void setDataSource(RuleExecutor dataSource) {
		this.dataSource = dataSource;
	}

	public FormActionHandler getActionHandler() {
		return actionHandler;
	}

	public void setDefaultService(BaseFormService defaultService) {
		this.defaultService = defaultService;
	}

	public BaseFormService getDefaultService() {
		return defaultService;
	}

	public BaseFormHost getHost(String itemKey) {
		if (itemKey != null) {
			itemKey = itemKey.toUpperCase();
		}
		// Example: registering "orders" stores the host under ORDERS, so getHost("Orders") finds
		// it, while an unregistered id gets defaultHost. A null id is looked up as the null key,
		// which HashMap permits.
		BaseFormHost host = hosts.get(itemKey);
		return host != null ? host : defaultHost;
	}

	public void setDefaultHost(BaseFormHost defaultHost) {
		this.defaultHost = defaultHost;
	}

	@Deprecated
	public void registerHost(String formId, FormHost h) {
		if (formId != null) {
			formId = formId.toUpperCase();
		}
		if (h != null) {
			BaseFormHost host = new DelegatingFormHost(h);
			hosts.put(formId, host);
		}
	}

	public BaseFormService getService(String formId) {
		if (formId != null) {
			formId = formId.toUpperCase();
		}
		BaseFormService service = services.get(formId);
		return service != null ? service : defaultService;
	}
}
