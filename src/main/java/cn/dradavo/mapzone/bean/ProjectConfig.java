/*
 * Read-only snapshot of a project's mission, scheme and scope strings. The constructor fills it
 * once and only getters expose it, so an instance cannot change after creation.
 */
package cn.dradavo.mapzone.bean;

public class ProjectConfig {

	private String mission_id;
	private String projcet_name;
	private String project_id;
	private String scheme_id;
	private String scheme_name;
	private String scope_json;
	private String scope_message;

	/**
	 * Parameter order differs from field order, and all seven are Strings. Swapped arguments
	 * compile without error, so callers must match them by position.
	 */
	public ProjectConfig(String project_id, String scheme_id, String scheme_name, String scope_message, String scope_json, String projcet_name, String mission_id) {
		this.project_id = project_id;
		this.scheme_id = scheme_id;
		this.scheme_name = scheme_name;
		this.scope_message = scope_message;
		this.scope_json = scope_json;
		this.projcet_name = projcet_name;
		this.mission_id = mission_id;

	}

	public String getMission_id() {
		return mission_id;
	}

	public String getProjcet_name() {
		return projcet_name;
	}

	public String getProject_id() {
		return project_id;
	}

	public String getScheme_id() {
		return scheme_id;
	}

	public String getScheme_name() {
		return scheme_name;
	}

	public String getScope_json() {
		return scope_json;
	}

	public String getScope_message() {
		return scope_message;
	}

}
