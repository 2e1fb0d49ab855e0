/*
 * Holds the parameters of a license request and turns them into URLs whose single data query
 * parameter is a URL-encoded JSON object. The constructor derives the license file name from the
 * uid file path, serial and projectId, and reads the uid file content once. refreshUidFile repeats
 * both for a .uid file in the same folder. testMode, set through setTestMode, picks test or
 * production endpoints.
 */
package com.welleren;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权请求类
 */
public class LicenseRequest {
	private boolean testMode = false;//测试模式开关
	private String uidFilePath;//uid文件路径
	private String hardwareId;//手机硬件ID
	private String appId;//APP_ID
	private String serial;//序列号
	private String uidContent;//uid文件内容
	private String userInfo;//用户信息
	private String licenseFileName;//授权文件名称
	private String projectId;
	private String protocolVersion;
	/**
	 * Sent as a JSON string under remarkKey, not as a nested object.
	 */
	private JSONObject extraParams;

	public LicenseRequest(Context context, String uidFilePath, String hardwareId, String appId, String serial, String projectId,String userInfo) {
		this.uidFilePath = uidFilePath;
		this.hardwareId = hardwareId;
		this.appId = appId;
		this.serial = serial;
		this.projectId = projectId;
		this.protocolVersion = "1";
		// Example: /a/dev.uid with serial S1 and projectId P2 gives /a/dev_S1_P2.lic. A path
		// without '.' makes substring throw.
		this.licenseFileName = uidFilePath.substring(0, uidFilePath.lastIndexOf('.'));
		this.licenseFileName = licenseFileName + "_" + serial + "_" + projectId + ".lic";
		uidContent = readUidFile();
		extraParams = new JSONObject();
	}

	/**
	 * 获取授权文件名称
     */
	public String getLicenseFileName() {
		return licenseFileName;
	}

	/**
	 * 生成授权请求URL
     */
	public String buildLicenseUrl() {
		String baseUrl = testMode ? "https://192.168.1.91:8443/dlxkpt/license/get-license.do"
				: "https://app.auth-portal.example:993/dlxkpt/license/get-license.do";

		JSONObject object = new JSONObject();
		String url = "";

		try {
			//按顺序添加数据
			object.put(ResponseKeys.versionKey, appId);
			object.put(ResponseKeys.deviceIdKey, uidContent);
			object.put(ResponseKeys.serialNumKey, projectId);
			object.put(ResponseKeys.productIdKey, serial);
			object.put(ResponseKeys.platformTypeKey, protocolVersion);
			object.put(ResponseKeys.phoneNoKey, hardwareId);
			// org.json's put with a null value removes the key, so a null userInfo leaves
			// locationKey out.
			object.put(ResponseKeys.locationKey, userInfo);
			object.put(ResponseKeys.remarkKey, extraParams.toString());

			// After a JSON or encoding error, the exception is printed and an empty string is
			// returned.
			url = String.format("%s?%s=%s", baseUrl, "data", URLEncoder.encode(object.toString(), "UTF-8"));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * 读取Uid 文件
     */
	public String readUidFile(){
		String uOuteLabel = "";
		try {
			File localFile = new File(uidFilePath);
			BufferedReader br = new BufferedReader(new FileReader(localFile));
			StringBuffer buffer = new StringBuffer();
			String uOuteLabelObj = "";
			while ((uOuteLabelObj = br.readLine()) != null) {
				buffer.append(uOuteLabelObj);
			}
			br.close();
			uOuteLabel = buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uOuteLabel;
	}

	/**
	 * 获取uid 文件路径
     */
	public String getUidFilePath() {
		return uidFilePath;
	}

	/**
	 * 是否处于测试模式
     */
	public boolean isTestMode() {
		return testMode;
	}

	/**
	 * Takes files[0] from listFiles, whose order is not defined, so with several .uid files any
	 * one may be chosen. An empty result or a null array from an unreadable folder throws.
	 */
	public void refreshUidFile() {
		File path = new File(uidFilePath);
		path = path.getParentFile();
		File[] files = path.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Without a dot, lastIndexOf gives -1 and ext is the whole name, so a file named
				// exactly uid also matches.
				String ext = filename.substring(filename.lastIndexOf(".") + 1);
				if (ext.equals("uid")) {
					return true;
				}
				return false;
			}
		});

		uidFilePath = files[0].getAbsolutePath();
		this.licenseFileName = uidFilePath.substring(0, uidFilePath.lastIndexOf('.'));
		this.licenseFileName = licenseFileName + "_" + serial + "_" + projectId + ".lic";
		uidContent = readUidFile();
	}

	public void setExtraParams(JSONObject params) {
		extraParams = params;
	}

	public void setTestMode(boolean  testMode) {
		this.testMode = testMode;
	}

	/**
	 * 构建授权申请的结果信息
	 * @param result 授权状态 "1" 为授权成功，"2" 为授权失败
	 * @param info  授权失败时的具体原因，成功时为""
	 */
	public String buildValidateUrl(String result, String info) {
		// Sends only the uid content, projectId, serial, status and reason. On error it returns an
		// empty string, as buildLicenseUrl does.
		String baseUrl = testMode ? "https://192.168.1.91:8443/dlxkpt/license/get-license.do"
				: "https://app.auth-portal.example:993/dlxkpt/license/validate.do";

		JSONObject object = new JSONObject();
		String url = "";

		try {
			object.put(ResponseKeys.deviceIdKey, uidContent);
			object.put(ResponseKeys.serialNumKey, projectId);
			object.put(ResponseKeys.productIdKey, serial);
			object.put(ResponseKeys.validateKey, result);
			object.put(ResponseKeys.reasonsKey, info);
			url = String.format("%s?%s=%s", baseUrl, "data", URLEncoder.encode(object.toString(), "UTF-8"));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
}
