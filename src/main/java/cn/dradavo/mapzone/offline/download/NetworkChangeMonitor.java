/*
 * Watches connectivity changes and, on each one, asks the OfflineDownloadManager singleton to
 * react through an ImmediateTask. The constructor picks the mechanism by API level: on API 21 and
 * above it builds a NetworkCallback that fires on both availability and loss, and below that a
 * BroadcastReceiver for connectivity broadcasts. Only one of the two fields is ever set. register
 * and unregister test the same API levels, so each uses the field the constructor created.
 * register must run before unregister.
 */
package cn.dradavo.mapzone.offline.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import cn.dradavo.mapzone.download.OfflineDownloadManager;

import com.calvira.dradavo.error.ImmediateTask;

/**
 * <p>
 * 网络变化监听配置
 * </p>
 */
public class NetworkChangeMonitor {

	/**
	 * Created only below API 21; stays null otherwise.
	 */
	private BroadcastReceiver connectivityReceiver;
	/**
	 * Created only on API 21 and above; stays null otherwise.
	 */
	private ConnectivityManager.NetworkCallback connectivityCallback;
	/**
	 * Constructor context: handed to callback handlers through getContext, and used to register
	 * the receiver on old API levels.
	 */
	private Context context;

	/**
	 * API 21 及以上使用网络回调，以下使用广播接收者
	 * @param context
	 */
	public NetworkChangeMonitor(Context context) {
		super();
		this.context = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.connectivityCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					super.onAvailable(network);
					Log.i("TAG", "网络可用的回调");
					// NetworkCallback methods receive no Context, so the stored one is used.
					onNetworkChanged(getContext());
				}

				@Override
				public void onLost(Network network) {
					super.onLost(network);
					Log.i("TAG", "网络丢失的回调");
					onNetworkChanged(getContext());
				}
			};
		} else {
			this.connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					Log.i("TAG", "网络变化的回调");
					onNetworkChanged(context);
				}
			};
		}
	}

	/**
	 * Gain and loss of a network both end here, so onNetworkAvailable runs on loss as well as on
	 * gain. The call is wrapped in an ImmediateTask built with the given context.
	 */
	private void onNetworkChanged(Context context) {
		new ImmediateTask(context) {
			@Override
			public void performTask(Context context) throws Exception {
				OfflineDownloadManager.getInstance().onNetworkAvailable(context);
			}
		};
	}

	/**
	 * 反注册
	 * 
	 * @param context 上下文
	 */
	public void unregister(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			connectivityManager.unregisterNetworkCallback(this.connectivityCallback);
		} else {
			context.unregisterReceiver(this.connectivityReceiver);
		}
	}

	public void register(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and above, only changes of the system default network are reported.
			connectivityManager.registerDefaultNetworkCallback(this.connectivityCallback);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The request uses only the builder's defaults, with no extra capabilities or
			// transports added.
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			connectivityManager.registerNetworkCallback(builder.build(), this.connectivityCallback);
		} else {
			IntentFilter networkIntentFilter = new IntentFilter();
			networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// The receiver is registered on the constructor's context, not on the method argument.
			this.context.registerReceiver(this.connectivityReceiver, networkIntentFilter);
		}
	}

	public Context getContext() {
		return context;
	}
}
