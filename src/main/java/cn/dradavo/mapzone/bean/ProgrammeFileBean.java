/*
 * Serializable holder for one programme record, covering creation info, mission, project, scheme
 * and scope. Every value is set and read through a plain accessor pair, with no checks or
 * conversion. Because all fields are String, int or long, standard Java serialization can write
 * out a whole instance.
 */
package cn.dradavo.mapzone.bean;

public class ProgrammeFileBean implements java.io.Serializable {
	
	private String createTime;
	private String createUserID;
	private String downLoadType;
	
	/**
	 * The two enable flags are kept as raw ints, not booleans. This class gives no meaning to any
	 * value, so callers decide what counts as enabled.
	 */
	private int enableDownload;
	private int enableUpload;
	private String missionID;
	private String missionName;
	private String projcetName;
	/**
	 * A long, so it reads as 0 rather than null when never set.
	 */
	private long projectCount;
	private String projectId;
	private String schemeID;
	private String schemeName;
	/**
	 * Scope is carried as unparsed JSON text, and nothing here validates it.
	 */
	private String scopeJson;
	private String scopeMessage;
	
	
	
	
	public String getCreateTime() {
		return createTime;
	}
	public String getCreateUserID() {
		return createUserID;
	}
	public String getDownLoadType() {
		return downLoadType;
	}
	
	public String getMissionID() {
		return missionID;
	}
	public String getMissionName() {
		return missionName;
	}
	public String getProjcetName() {
		return projcetName;
	}
	
	public long getProjectCount() {
		return projectCount;
	}
	public String getProjectId() {
		return projectId;
	}
	public String getSchemeID() {
		return schemeID;
	}
	public String getSchemeName() {
		return schemeName;
	}
	public String getScopeJson() {
		return scopeJson;
	}
	public String getScopeMessage() {
		return scopeMessage;
	}
	
	/**
	 * Despite the is- prefix, these return the stored int unchanged, so a caller testing for
	 * enabled must compare the value itself.
	 */
	public int isEnableDownload() {
		return enableDownload;
	}
	public int isEnableUpload() {
		return enableUpload;
	}
	
	
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public void setCreateUserID(String createUserID) {
		this.createUserID = createUserID;
	}
	public void setDownLoadType(String downLoadType) {
		this.downLoadType = downLoadType;
	}
	
	
	public void setEnableDownload(int enableDownload) {
		this.enableDownload = enableDownload;
	}
	
	
	public void setEnableUpload(int enableUpload) {
		this.enableUpload = enableUpload;
	}
	
	
	
	public void setMissionID(String missionID) {
		this.missionID = missionID;
	}
	
	
	public void setMissionName(String missionName) {
		this.missionName = missionName;
	}
	public void setProjcetName(String projcetName) {
		this.projcetName = projcetName;
	}
	public void setProjectCount(long projectCount) {
		this.projectCount = projectCount;
	}
	
	
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	
	
	public void setSchemeID(String schemeID) {
		this.schemeID = schemeID;
	}
	
	
	public void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
	}
	
	
	
	public void setScopeJson(String scopeJson) {
		this.scopeJson = scopeJson;
	}
	
	
	public void setScopeMessage(String scopeMessage) {
		this.scopeMessage = scopeMessage;
	}
	


}
