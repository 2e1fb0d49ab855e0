/*
 * Runs a license check on a background thread. startAuthorization initialises mzDradavoAuth with
 * the device id and account; loadModules then builds one AuthRecord per module and picks
 * activeModule among those of the target type. The result goes to callback or to the observers.
 * The time comes from the Date header of the first timeServers entry that answers; failing that,
 * the local clock is checked against a date stored Base64-encoded in licenseFile. networkTime is
 * shared state where -1L means unknown, and NetWorkStateReceiver reruns a pass that lacked network
 * time once connectivity returns.
 */
package com.welleren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.lorvetec.api.superauthority.mzDradavoAuth;
import com.lorvetec.api.superauthority.mzModuleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AuthorizationManager3 {
	private Context context;
	private String account;
	private String authCode;

	private DeviceInfoManager deviceInfo;
	private List<AuthRecord> modules;
	/**
	 * notifyResult sets this flag. While it is set, notifyResult skips callback, and
	 * notifyWithTime calls callback only when it is set.
	 */
	private boolean listenerNotified;
	/**
	 * Only the keys are used, as the observers to notify.
	 */
	private Map<AuthorizationObserver, AuthorizationObserver> listeners;
	private AuthorizationListener callback;
	private AuthRecord activeModule;
	/**
	 * Milliseconds used as the current time for module checks; -1L means not yet obtained.
	 * startAuthorization resets it to -1L after each pass.
	 */
	private long networkTime;
	private File licenseFile;
	private NetWorkStateReceiver networkReceiver;
	private LocationListener locationListener;
	/**
	 * Reruns startAuthorization with the stored account and authCode only when the active module
	 * carries stateDefault and networkTime is still -1L. Below API 21 Wi-Fi or mobile must report
	 * connected; from 21 on, any network returned by getAllNetworks is enough.
	 */
	public class NetWorkStateReceiver extends BroadcastReceiver{
		AuthorizationManager3 manager;

		@Override
		public void onReceive(Context context, Intent intent) {
			//网络恢复后，未取得网络时间的授权重新检查
			if (manager.activeModule != null && manager.activeModule.getRetryCount() == stateDefault) {
				if (manager.networkTime == -1L) {
					if (Build.VERSION.SDK_INT < 21) {
						ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info2 = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						NetworkInfo info3 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if((info2 != null && info2.isConnected()) || (info3 != null && info3.isConnected())){
							manager.startAuthorization(context, manager.account, manager.authCode);
						}
					}else {
						ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						Network []netWorks = cm.getAllNetworks();
						if(netWorks != null && netWorks.length > 0){
							manager.startAuthorization(context, manager.account, manager.authCode);
						}
					}
				}
			}
		}

	}

	/**
	 * Stored through setRetryCount to record the source of time for a pass. stateDefault means no
	 * network time, stateOnline means a server answered, and stateCached means networkTime was
	 * already set. loadModules also stores 0 when the local date passes the stored-date check.
	 */
	private static int stateDefault = 1;
	private static int stateOnline = 2;
	private static int stateCached = 3;
	/**
	 * Only modules whose getCount() equals this value compete for activeModule.
	 */
	private static int targetModuleType = 181;

	private long localTime;

	/**
	 * Writes the networkTime day as an eight-digit yyyyMMdd string, Base64-encoded, replacing any
	 * earlier file; readLicenseFile reverses this.
	 */
	private void writeLicenseFile(){
		if(licenseFile.exists()){
			licenseFile.delete();
		}
		try {
			licenseFile.createNewFile();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			formatter.setLenient(false);
			String src = formatter.format(new Date(networkTime));
			String  licenseBase64Data = Base64.encodeToString(src.getBytes("utf-8"), Base64.DEFAULT);
			FileOutputStream fo = new FileOutputStream(licenseFile);
			fo.write(licenseBase64Data.getBytes());
			fo.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Returns null when the file is absent, the decoded text on success, and "0" on any exception;
	 * loadModules treats "0" as an unreadable record.
	 */
	private String readLicenseFile(){
		if(!licenseFile.exists()){
			return null;
		}

		StringBuilder filecontent = null;
		try {
			filecontent = new StringBuilder("");
			FileInputStream fi = new FileInputStream(licenseFile);
			byte[] buf = new byte[1024];
			int limit = fi.read(buf);
			// Chunks become text before decoding; Base64 text is ASCII, so 1024-byte splits cannot
			// cut a character.
			while (limit > 0) {
				filecontent.append(new String(buf, 0, limit));

				limit = fi.read(buf);
			}
			fi.close();
			byte[] encodeByte = Base64.decode(filecontent.toString(), Base64.DEFAULT);
			return new String(encodeByte);

		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	/**
	 * A missing ConnectivityManager or no connected active network counts as offline.
	 */
	private boolean isNetworkAvailable(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns without change when offline or when networkTime is already set. Otherwise it tries
	 * the servers in order with a 3000 ms connect timeout and keeps the first non-zero Date
	 * header. If every server fails, networkTime stays -1L.
	 */
	private void fetchServerTime(Context context) {
		if(isNetworkAvailable(context) == false){
			return ;
		}
		//从网站响应头中读取网络时间
		boolean jobDone = false;
		for (String url : timeServers) {
			if (jobDone != false || networkTime != -1L) {
				break;
			}
			try {
				URL r = new URL(url);
				URLConnection uc = r.openConnection();
				int time_out = 3000;
				uc.setConnectTimeout(time_out);
				uc.connect();

				// getDate returns 0 when the header is absent, so that server is skipped.
				if (uc.getDate() != 0) {
					networkTime = uc.getDate();
					jobDone = true;
					break;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With cared true, every observer gets onSuccess. With false, only callback is told, and only
	 * if listenerNotified is still false. Both branches set the flag.
	 */
	private void notifyResult(boolean cared) {
		if (cared) {
			for(AuthorizationObserver o:listeners.keySet()){
				o.onSuccess(activeModule);
			}
			listenerNotified = true;
		} else {
			if (!listenerNotified && callback != null) {
				callback.onSuccess(activeModule);
			}
			listenerNotified = true;
		}
	}

	/**
	 * The callback branch runs only once listenerNotified is set, so a callback that never got
	 * onSuccess also gets no onSuccessAt.
	 */
	private void notifyWithTime(boolean cared) {
		if (cared) {
			for(AuthorizationObserver o:listeners.keySet()){
				o.onSuccessAt(activeModule, localTime);
			}
		} else {
			if (listenerNotified && callback != null) {
				callback.onSuccessAt(activeModule, localTime);
			}
		}
	}

	/**
	 * First fixes the time source and a shared failure code. maxUsers stays 0 when time is
	 * trusted, when the stored record is missing, or when the local date passes the check; in
	 * those cases each module goes through refreshModule. Otherwise every module is forced to -2
	 * (local date earlier than the stored one) or -3 (the record is "0" or cannot be parsed).
	 */
	private void loadModules(int moduleCount) {
		int maxUsers = 0;
		int retryBy;
		if (networkTime == -1L) {
			fetchServerTime(context);
			if (networkTime == -1L) {
				//没有网络时间时，用本地时间与上次记录的日期比较
				String licenseString = readLicenseFile();
				networkTime = System.currentTimeMillis();
				if(licenseString != null){
					if(licenseString.equals("0")){
						retryBy = stateDefault;
						maxUsers = -3;
					}else {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
						formatter.setLenient(false);
						String dateString = formatter.format(new Date(networkTime));
						try {
							// yyyyMMdd orders the same way as a number, so a smaller clocktime
							// means an earlier day.
							long clocktime = Long.parseLong(dateString);
							long licensetime = Long.parseLong(licenseString);
							if (clocktime < licensetime) {

								retryBy = stateDefault;
								maxUsers = -2;
							} else {
								retryBy = 0;
							}
						}catch (Exception e){
							retryBy = stateDefault;
							maxUsers = -3;
						}
					}

				}else {
					retryBy = stateDefault;
				}
			} else {
				writeLicenseFile();
				retryBy = stateOnline;
			}
		} else {
			writeLicenseFile();
			retryBy = stateCached;
		}
		for (int i = 0; i < moduleCount; i++) {
			AuthRecord t = new AuthRecord();
			mzModuleInfo moduleInfo = mzDradavoAuth.getModuleByIndex(i);
			t.setRemark(moduleInfo.getModuleName());
			t.setPlatform(moduleInfo.getSubModuleName());
			t.setFingerprint(moduleInfo.getModuleId());
			t.setCount(moduleInfo.getSubModuleId());
			t.setToken(moduleInfo.getDeviceCode());
			t.setExpiryDate(moduleInfo.getLicenseType());
			t.setExpiryDays(moduleInfo.getStartTime());
			t.setFingerprint(moduleInfo.getStopTime());
			t.setReason(moduleInfo.getUseTimes());
			t.setPlatform(moduleInfo.getReserved());
			if (maxUsers != 0) {
				t.setMaxUsers(maxUsers);
			} else {
				refreshModule(t, context);
			}
			t.setRetryCount(retryBy);
			modules.add(t);

			// Picks among target-type modules. The first one becomes active. A later module with
			// getReason()==1 replaces an active one without it and returns at once, so later
			// modules are not loaded. A positive maxUsers beats a non-positive one. When both are
			// on the same side of zero, the larger numeric getFingerprint wins, and unparsable
			// values keep the current module.
			if (t.getCount() == targetModuleType  && activeModule == null) {
				activeModule = t;

			}else if(t.getCount() == targetModuleType && activeModule.getReason() != 1 && t.getReason() == 1){
				activeModule = t;
				return;
			} else if(t.getCount() == targetModuleType && activeModule.getMaxUsers() <= 0 && t.getMaxUsers() > 0){
				activeModule = t;
			}else if (t.getCount() == targetModuleType && (activeModule.getMaxUsers() <= 0 && t.getMaxUsers() <= 0 || (activeModule.getMaxUsers() > 0 && t.getMaxUsers() > 0)))
			try {
					if(Double.parseDouble(activeModule.getFingerprint()) <Double.parseDouble(t.getFingerprint())){
						activeModule = t;
					}
			}catch (Exception e){
			}
		}
	}

	/**
	 * Sets the timestamp and stores checkModuleValid's code for the yyyyMMdd day of networkTime in
	 * maxUsers, which the caller reads from the same object. A module whose getReason() is not 1
	 * and whose getFingerprint day is before that day gets -1. A non-numeric fingerprint throws
	 * NumberFormatException out of loadModules.
	 */
	private AuthRecord refreshModule(AuthRecord sdmodule, Context context) {
		AuthRecord module = sdmodule;
		Date systemTime = new Date(networkTime);
		module.setTimestamp(networkTime);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String datestr = formatter.format(systemTime);
		Log.i("Authorization", datestr);
		module.setMaxUsers(mzDradavoAuth.checkModuleValid(module.getCode(),module.getCount(), datestr));
		if (module.getReason() !=1 && Integer.parseInt(module.getFingerprint()) < Integer.parseInt(datestr)) {
			module.setMaxUsers(-1);
		}
		return module;
	}

	/**
	 * Clears activeModule and modules on the calling thread; library setup and loadModules run on
	 * a new thread, so results arrive off it. A pass succeeds only when activeModule exists, has a
	 * positive getMaxUsers() and its code as text equals authCode. Success goes to notifyResult
	 * and anything else to notifyWithTime. Unless the time source was stateDefault, the location
	 * updates and the network receiver are removed, because no retry is wanted.
	 */
	private void startAuthorization(final Context context, final String account, final  String authCode) {
		deviceInfo = new DeviceInfoManager(context);
		activeModule = null;
		modules.clear();
		LocationManager lm = (LocationManager) (context.getSystemService(Context.LOCATION_SERVICE));
		new Thread() {
			@Override
			public void run() {
				mzDradavoAuth.setDeviceId(deviceInfo.getUid());
				mzDradavoAuth.init(account);
				int moduleCount = mzDradavoAuth.getModuleCount();
				loadModules(moduleCount);
				if (activeModule == null || activeModule.getMaxUsers() <= 0 || !authCode.equals(""+activeModule.getCode())) {
					notifyWithTime(false);
				} else {
					notifyResult(false);
				}
				if(activeModule != null && activeModule.getRetryCount() != stateDefault){
					lm.removeUpdates(locationListener);
					context.unregisterReceiver(networkReceiver);

				}
				// The next pass then fetches time again instead of taking the stateCached branch.
				networkTime = -1L;
			}
		}.start();
	}




	private static String[] timeServers = new String[] { "https://www.baidu.com", "https://www.taobao.com", "https://www.360.cn" };
}
