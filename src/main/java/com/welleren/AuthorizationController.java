/*
 * Fetches a license file from a server and reports validation results back to it, leaving
 * onLicenseReceived and onError to subclasses. requestLicense shows a loading dialog and posts the
 * URL from the LicenseRequest through an HttpManager. That manager gets a test or production
 * certificate asset, chosen by isTestMode. Replies go to responseHandler, which hands usable ones
 * to handleResponse; that writes the returned data to the request's license file and then calls
 * onLicenseReceived. reportResult sends a separate report whose reply is only logged.
 */
package com.welleren;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.HttpManager;
import app.net.ResponseCallback;
import app.net.SplitResponseCallback;
import com.calvira.dradavo.task.LoadingDialog;

public abstract class AuthorizationController {

	private Context context;

	private LicenseRequest request;
	private LoadingDialog dialog;

	public AuthorizationController(Context context, LicenseRequest request) {
		this.context = context;
		this.request = request;
		dialog = new LoadingDialog(context);
		// Touches outside do not close the dialog, so it stays up until responseHandler dismisses
		// it or a caller does through getDialog.
		dialog.setCanceledOnTouchOutside(false);
	}

	public abstract void onLicenseReceived(LicenseRequest request);
	public abstract void onError(String error);


	/**
	 * The result arrives later in responseHandler. If a certificate asset cannot be opened, the
	 * IOException is only printed, no request is posted and the dialog stays shown.
	 */
	public void requestLicense(){
		dialog.show();
		try {
			SplitResponseCallback httpCallback = new SplitResponseCallback(request.buildLicenseUrl());
			httpCallback.setListener(responseHandler);
			HttpManager httpManager = new HttpManager();
			if (request.isTestMode()) {
				httpManager.setCertificates(context.getAssets().open("DradavoAuthTest.cer"));
			} else {
				httpManager.setCertificates(context.getAssets().open("DradavoAuth.cer"));
			}

			httpManager.postFile(httpCallback);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The success path in handleResponse does not dismiss the dialog, so callers can reach it
	 * here.
	 */
	public LoadingDialog getDialog() {
		return dialog;
	}

	/**
	 * A legal result sends status "1" with an empty reason. Otherwise status "2" goes out with a
	 * fixed reason text: one text when highestAuth is null, else one chosen by getMaxUsers(),
	 * where 0, -1 and -2 each have their own text and any other value the generic one. Example: a
	 * record with getMaxUsers() == -2 gives buildValidateUrl("2", <its -2 text>).
	 */
	protected void reportResult(boolean isLegal,AuthRecord highestAuth){
		String url = "";
		if (isLegal) {
			//授权合法
			url = request.buildValidateUrl("1", "");
		} else {
			//授权不合法
			if (highestAuth == null) {
				url = request.buildValidateUrl("2", "授权文件错误");
			} else {
				switch (highestAuth.getMaxUsers()){
					case 0:
						url = request.buildValidateUrl("2", "硬件不匹配");
						break;
					case -1:
						url = request.buildValidateUrl("2", "时间不在正常范围内");
						break;
					case -2:
						url = request.buildValidateUrl("2", "没有获取到gps时间或者网络时间");
						break;
					default:
						url = request.buildValidateUrl("2", "未知原因");
						break;
				}
			}
		}

		SplitResponseCallback httpCallback = new SplitResponseCallback(url);
		// Replies go to logCallback, so nothing about the report reaches subclasses.
		httpCallback.setListener(logCallback);
		HttpManager httpManager = new HttpManager();
		try {
			if (request.isTestMode()) {
				httpManager.setCertificates(context.getAssets().open("DradavoAuthTest.cer"));
			} else {
				httpManager.setCertificates(context.getAssets().open("DradavoAuth.cer"));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		httpManager.postFile(httpCallback);
	}

	/**
	 * Only code "1001" counts as a usable reply. Any other code dismisses the dialog and passes
	 * the code and message, joined, to onError.
	 */
	private ResponseCallback responseHandler = new ResponseCallback() {
		@Override
		public void onSuccess(String code, String msg) {
			switch (code) {
				case "1001":
					handleResponse(msg);
					break;
				default:
					dialog.dismiss();
					onError("解析请求失败: " + code + msg);
					break;
			}
		}

		@Override
		public void onFailure(String errorMsg) {
			dialog.dismiss();
			onError(errorMsg);
		}
	};

	/**
	 * Handles replies to reportResult; both outcomes are only logged under the tag
	 * AuthorizationOL.
	 */
	private ResponseCallback logCallback = new ResponseCallback() {
		@Override
		public void onSuccess(String code, String msg) {
			Log.i("AuthorizationOL","成功");
		}

		@Override
		public void onFailure(String msg) {
			Log.i("AuthorizationOL","失败");
		}
	};

	/**
	 * Parses msg as JSON and compares its result field with ResponseKeys.successKey. On a match,
	 * the data field is written as UTF-8 to getLicenseFileName(); otherwise the message field goes
	 * to onError. A missing field throws JSONException and a failed write throws IOException, and
	 * both reach onError as exception text.
	 */
	private void handleResponse(String msg) {
		try {
			JSONObject resultObj = new JSONObject(msg);

			String result = resultObj.getString(ResponseKeys.resultKey);
			String data = "";

			if (result.equals(ResponseKeys.successKey)) {
				//请求成功

				data = resultObj.getString(ResponseKeys.dataKey);
				File licenseFile = new File(request.getLicenseFileName());
				// createNewFile returns false when the file already exists, but FileOutputStream
				// truncates it, so an older license is replaced.
				licenseFile.createNewFile();
				FileOutputStream fo = new FileOutputStream(licenseFile);
				fo.write(data.getBytes("UTF-8"));
				fo.close();
				onLicenseReceived(request);

			} else {
				//请求失败
				data = resultObj.getString(ResponseKeys.messageKey);
				onError(data);

			}
		} catch (JSONException e) {
			onError(e.toString());
		} catch (IOException e) {
			onError(e.toString());
		}
	}
}
