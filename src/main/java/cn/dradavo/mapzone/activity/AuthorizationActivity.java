/*
 * Runs the software activation screen. On create it loads the current authorization record from
 * AuthorizationManager and turns its max-user value into a status message. It also shows the
 * device model and an ID taken from the .uid file in the base directory, then wires up the
 * activation form. The activate button checks the code and phone number, builds a LicenseRequest
 * from the .uid path and the form values, and hands it to AuthorizationManager; a QR scan
 * returning with request code 0 can fill in the code instead. The formalMode and
 * internalClickCount fields are shared by the click handlers, the scan result and the activation
 * request, while backPressState and the handler implement press-twice-to-exit.
 */
package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.FeedbackMailer;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.welleren.AuthorizationManager;
import com.welleren.AuthRecord;
import com.welleren.LicenseRequest;
import cn.dradavo.mapzoneloginmodule.DESedeUtil;
import com.welleren.device.DeviceInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import yangxixi.zxinglib.CaptureActivity;

public class AuthorizationActivity extends MzTitleBarActivity {
	private TextView resultView;
	private TextView deviceIdView;
	private EditText activationCodeEdit, phoneEdit;
	private TextView switchModeView;
	private TextView authorizationTextView;
	/**
	 * Loaded in onCreate_try and reloaded by refreshMenu; null means no authorization file, and
	 * getMaxUsers selects which status text is shown.
	 */
	private AuthRecord authFile;
	/**
	 * Set to 1 by keycodeBack and reset to 0 by handler message 2 about 2.1 seconds later.
	 */
	private int backPressState = 0;// 0:点一次退出系统的提示。
	/**
	 * Toggled by switchModeView, and forced back to 0 when a valid code is scanned.
	 */
	private int formalMode = 0;//试用版：1，正式版：0 
	/**
	 * Counts taps on authorizationTextView; once it reaches 7 the activation request is sent with
	 * test mode on.
	 */
	private int internalClickCount = 0;//内测模式 
	/**
	 * Reads authFile and the inflated layout, so it must run after setContentView and after
	 * authFile is assigned, as onCreate_try does.
	 */
	private void initView() {
		// 授权模块
		resultView = findViewById(R.id.authorization_result);
		deviceIdView = findViewById(R.id.deviceid);
		activationCodeEdit = findViewById(R.id.zuthorization_code);
		phoneEdit = findViewById(R.id.telepone_code);
		switchModeView = findViewById(R.id.authorization_change);
		switchModeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		authorizationTextView = findViewById(R.id.authorization_text);

		Button activateButton = findViewById(R.id.activate_dialog);// 激活按钮
		ImageButton qrButton = findViewById(R.id.qr_code);
		// Non-lenient, so an out-of-range month or day throws ParseException instead of rolling
		// over into a later date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setLenient(false);
		if (authFile == null) {
			resultView.setText("无授权文件");
		} else if (authFile.getMaxUsers() <= 0 || !getResources().getString(R.string.mapzone_id).equals("" + authFile.getCode())) {
			if (authFile.getMaxUsers() == 0) {
				resultView.setText("授权文件不匹配");
			} else if (authFile.getMaxUsers() == -1) {
				sdf.format(new Date());
				try {
					// The expiry date gives the start and the fingerprint gives the end of the
					// shown validity range, both in yyyyMMdd form; on a parse failure the result
					// text stays unchanged.
					Date start = sdf.parse(authFile.getExpiryDate());
					Date end = sdf.parse(authFile.getFingerprint());
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日");
					resultView.setText("授权文件已过期  " + "\n有效期:" + sdf1.format(start) + "到" + sdf1.format(end));
				} catch (ParseException e) {
					e.printStackTrace();
				}

			} else if (authFile.getMaxUsers() == -2) {
				resultView.setText("本地时间被篡改");
			} else if (authFile.getMaxUsers() == -3) {
				resultView.setText("本地时间文件被篡改");
			} else if (authFile.getMaxUsers() == -4) {
				resultView.setText("UID文件不匹配");
			} else {
				resultView.setText("授权文件无效");
			}
		}
		((TextView) findViewById(R.id.devicename)).setText(android.os.Build.MODEL);
		File baseDir = new File(MapSettings.getInstanceNoContext().getBaseDir());
		File uid = null;
		// The text after the last dot is compared with "uid". If several files match, the last one
		// listed wins. A name without a dot gives lastIndexOf -1, so the whole name is compared
		// and only a file named exactly "uid" matches.
		for (File file : baseDir.listFiles()) {
			String shortName = file.getName().substring(file.getName().lastIndexOf(".") + 1);
			if (shortName.equals("uid")) {
				uid = file;
			}
		}
		// For a file named UUID_ab12.uid this shows ab12; a name without the prefix loses only its
		// ".uid" suffix.
		String line = uid.getName().replace("UUID_", "").replace(".uid", "");
		deviceIdView.setText(line);
		TextView activationCodeHelp = findViewById(R.id.activation_code_help);
		activateButton.setOnClickListener(activateClickListener);
		qrButton.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {

				// A granted camera starts the scanner, and its result comes back in
				// onActivityResult_try under request code 0. Otherwise only the permission request
				// with code 112 is made here, so the scan is not started in that branch.
				if (AppStartup.hasCameraPermission(AuthorizationActivity.this)) {
					Intent newintent = new Intent(AuthorizationActivity.this, CaptureActivity.class);
					startActivityForResult(newintent, 0);
				} else {
					ActivityCompat.requestPermissions(AuthorizationActivity.this, MapToolHelper.permissions, 112);  
				}
			}
		});
		activationCodeHelp.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				// getRealScreenHeight actually shows the activation-code help dialog with the
				// contact details.
				getRealScreenHeight();
			}
		});

		authorizationTextView.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				internalClickCount++; 
				// The toast appears only on exactly the seventh tap; later taps keep counting, and
				// the activation handler tests for 7 or more.
				if(internalClickCount==7) {
					Toast.makeText(AuthorizationActivity.this,"授权进入内网模式",Toast.LENGTH_LONG).show();
				}
			}
			
		});
		switchModeView.setOnClickListener(new ViewClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				// Trial mode fills in the fixed code S000000000 and locks the field, so a trial
				// activation always sends that code. Switching back clears the field, makes it
				// editable again and focuses it.
				if (formalMode == 0) {
					formalMode = 1;
					switchModeView.setText("切换到激活正式版");
					activationCodeEdit.setText("S000000000");
					activationCodeEdit.setFocusable(false);
					activationCodeEdit.setFocusableInTouchMode(false);
					authorizationTextView.setText(
							Html.fromHtml("请输入激活信息进行软件激活。激活后可以正常使用软件所有功能。<font color='#FF0000'>试用版 试用时间为7天</font>"));
				} else {
					formalMode = 0;
					switchModeView.setText("切换到激活试用版");
					authorizationTextView.setText(Html.fromHtml("请输入激活信息进行软件激活。激活后可以正常使用软件所有功能。"));
					activationCodeEdit.setText("");
					activationCodeEdit.setFocusableInTouchMode(true);
					activationCodeEdit.setFocusable(true);
					activationCodeEdit.requestFocus();
				}
			}

		});
		// When the configuration flag is off, the switch is hidden and formalMode cannot leave 0
		// from this screen.
		if (APPConfiguration.Authorization.isAllowUsedTryOutAuthorization) {
			switchModeView.setVisibility(View.VISIBLE);
		} else {
			switchModeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Item positions index the text and icon lists in the same order as the switch cases, so any
	 * new item needs a matching icon and case.
	 */
	private void showMorePop(final View view) {
		ArrayList<String> itemList = new ArrayList<>();
		itemList.add("验证授权");
		itemList.add("发送授权信息");
		ArrayList<Integer> iconList = new ArrayList<>();
		iconList.add(R.drawable.ic_verify_authorization_normal);
		iconList.add(R.drawable.ic_data_upload_normal);
		new BasePopup(this, view, iconList, itemList, false, new ItemClickListener() {
			@Override
			public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					setActionInfo("验证授权");
					AuthorizationManager.getInstance().startAuthorization(AuthorizationActivity.this,
							MapSettings.getInstanceNoContext().getBaseDir());
					break;
				case 1:
					setActionInfo("发送授权信息");
					// A network type of 0 is treated as offline, and the report dialog is not
					// opened.
					if (FeedbackMailer.getNetworkType(AuthorizationActivity.this) == 0) {
						DialogUtils.getInstance();
						DialogUtils.showMessageDialog(AuthorizationActivity.this, "当前网络不可用,请您稍后再试！");
						return;
					} else {
						LayoutInflater factory = LayoutInflater.from(context);// 提示框
						final View dialogView = factory.inflate(R.layout.dialog_authorization_layout, null);
						final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
						// Prefills app name, version and the logged-in user name when one is
						// present. The cursor is placed after "问题说明:" so the user types the
						// description there.
						String msg = "";
						msg += "软件名:" + getResources().getString(R.string.app_name);
						msg += "\n软件版本:" + getResources().getString(R.string.app_version);
						if (LoginSet.userLogin.getLoginInfo() != null) {
							msg += "\n用户名:" + LoginSet.userLogin.getLoginInfo().getUserName();
						}
						msg += "\n问题说明:";
						editText.setText(msg);
						editText.setSelection(editText.getText().length());
						// The button labelled 取消 is the positive one with no listener. The one
						// labelled 确定 is the negative one, and it sends the report.
						new AlertDialog.Builder(AuthorizationActivity.this).setTitle("问题说明").setView(dialogView)
								.setPositiveButton("取消", null)// 设置按钮
								.setNegativeButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogs, int which) {
										dialogs.dismiss();
										// doingOperate collects the local and stored device info,
										// each as JSON passed through DESedeUtil.get3DesString,
										// plus the Wi-Fi connection info and the user's text, and
										// mails them. Its Boolean result goes to resultOperate,
										// which shows a success or failure toast.
										OperationCallback carCallback = new OperationCallback() {
											@Override
											public Object doingOperate() {
												setActionInfo("获取设备信息");
												DeviceInfo myDeviceInfo  = AuthorizationManager.getInstance().getAuthStore().getDeviceInfo();
												DeviceInfo cloudDeviceInfo  = AuthorizationManager.getInstance().getAuthStore().getFileInfo();
												FeedbackMailer saver = new FeedbackMailer();
												String content = "";
												content += "本机信息:" + DESedeUtil.get3DesString(myDeviceInfo.toJson().toString());
												content += "\n保存信息:" + DESedeUtil.get3DesString(cloudDeviceInfo.toJson().toString());
												content += "\nwifi状况:" + ((WifiManager) context.getSystemService(WIFI_SERVICE)).getConnectionInfo().toString();
												boolean issend = saver.sendFeedbackMail(false,
														content + "\n问题说明:" + editText.getText().toString());
												return issend;
											}
											@Override
											public boolean resultOperate(Context context, Object result) {
												if ((Boolean) result) {
													Toast.makeText(context, "授权验证信息发送成功", Toast.LENGTH_LONG).show();
												} else {
													Toast.makeText(context, "授权验证信息发送失败", Toast.LENGTH_LONG).show();
												}
												return false;
											}

											@Override
											public void resultCancel(Context context) {
											}
										};
										new OperationTask(context, "请稍后", false, carCallback).execute();
									}
								}).setCancelable(true).create().show();
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Message 2 is the only one handled; it re-arms the first-press warning in keycodeBack.
	 */
	private SafeHandler handler = new SafeHandler(this) {
		@Override
		public void handleMessageTry(Message msg) throws Exception {
			switch (msg.what) {
			case 2:
				backPressState = 0;
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected boolean keycodeBack() {
		// The first press warns and sets the state to 1. A second press before the delayed reset
		// passes this activity to MapzoneApplication.attachContext. Returning true consumes the
		// back key in both cases.
		if (backPressState == 0) {
			Toast.makeText(context, "再按一次退出" + MapSourceConfig.appName, Toast.LENGTH_SHORT).show();
			backPressState = 1;
			// The thread only posts the delayed message, and the handler performs the reset 2100
			// ms later.
			new Thread() {
				public void run() {
					Message msg = Message.obtain();
					msg.what = 2;
					handler.sendMessageDelayed(msg, 2100);
				}
			}.start();
		} else if (backPressState == 1) {
			MapzoneApplication.getInstance().attachContext(this);
		}
		return true;
	}

	@Override
	protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
		super.onActivityResult_try(requestCode, resultCode, data);
		// The update manager sees every request code before the scan result is handled.
		com.dradavo.update.bean.UpdateManager.getInstance().handleRequestCode(this, requestCode);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK && data != null) {
				try {
					String content = data.getStringExtra("codedContent");
					// For a payload like serialparams-a-b-c-1, param3 "c" must equal mapzone_id
					// and param4 must be "1"; param2 "b" then becomes the activation code. A
					// payload with fewer than five parts, or no content, throws and is caught
					// below as a parse failure.
					String[] items = content.split("-");
					switch (items[0]) {
					case "serialparams":
						String param1 = items[1];
						String param2 = items[2];
						String param3 = items[3];
						String param4 = items[4];
						if (param3.equals(getResources().getString(R.string.mapzone_id))) {
							if (param4.equals("1")) {
								if (param3.equals(getResources().getString(R.string.mapzone_id)) && param4.equals("1")) {
									// A scanned code always uses formal mode, so trial mode is
									// left and the locked field is unlocked before the code is
									// set.
									if (formalMode == 1) {//当前为试用版 切换回正式版
										formalMode = 0;
										switchModeView.setText("切换到激活试用版");
										authorizationTextView.setText(
												Html.fromHtml("请输入激活信息进行软件激活。激活后可以正常使用软件所有功能。"));
										activationCodeEdit.setFocusableInTouchMode(true);
										activationCodeEdit.setFocusable(true);
										activationCodeEdit.requestFocus();
									}
									activationCodeEdit.setText(param2);
								}
							} else {
								DialogUtils.getInstance();
								DialogUtils.showMessageDialog(this, "该激活码不是移动端激活码");
							}
						} else {
							DialogUtils.getInstance();
							DialogUtils.showMessageDialog(this, "产品编号不匹配");
						}
						break;
					default:
						DialogUtils.getInstance();
						DialogUtils.showMessageDialog(this, "二维码解析失败");
						break;
					}
				} catch (Exception e) {
					DialogUtils.getInstance();
					DialogUtils.showMessageDialog(this, "二维码解析失败");
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart_try() throws Exception {
		super.onStart_try();
	}

	@Override
	protected void onResume_try() throws Exception {
		super.onResume_try();
		// The update check runs on every resume and is released on pause, so the two calls stay
		// paired across the activity's visible lifetime.
		com.dradavo.update.bean.UpdateManager.getInstance().checkUpdate(this);
	}

	@Override
	protected void onPause_try() throws Exception {
		super.onPause_try();
		com.dradavo.update.bean.UpdateManager.getInstance().release(this);
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setActionInfo("软件激活界面初始化");
		setContentView(R.layout.mapzoneauthorization);
		hideBackButton();
		setTitle(getResources().getString(R.string.app_name) + " v" + getResources().getString(R.string.app_version)
				+ "软件激活");
		authFile = AuthorizationManager.getInstance().getCurrentModule();
		initView();
		initMoreButton();
	}

	/**
	 * Takes the inflated help layout. The underlined phone text starts the call flow, and the web
	 * address text auto-links and opens tapped links.
	 */
	public void handleContactWay(View authorizationView) {
		TextView tvTel = (TextView) authorizationView.findViewById(R.id.tv_tel_auth);
		TextView tv_web_address_auth = (TextView) authorizationView.findViewById(R.id.tv_web_address_auth);
		tvTel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线

		tvTel.setOnClickListener(callClickListener);
		tv_web_address_auth.setAutoLinkMask(Linkify.ALL);
		tv_web_address_auth.setLinkTextColor(context.getResources().getColor(R.color.gps_blue));
		tv_web_address_auth.setHighlightColor(Color.parseColor("#330F88EB"));
		tv_web_address_auth.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void initMoreButton() {
		addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				setActionInfo("加载更多");
				showMorePop(v);
			}
		});
	}

	/** 打电话 */
	private ViewClickListener callClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			boolean hasPermission = true;
			// Below Android M the permission is granted at install, so only newer versions check
			// at runtime.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				hasPermission = AppStartup.hasPermission(Manifest.permission.CALL_PHONE, context);
			}
			// 检测是否有拨打电话权限
			if (!hasPermission) {
				ActivityCompat.requestPermissions(AuthorizationActivity.this, new String[] { Manifest.permission.CALL_PHONE }, 112);
			} else {
				DialogUtils.getInstance();
				DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName, "是否确定拨打客服热线", false, new DialogUtils.ClickHandler() {
					@Override
					public void onClickListener_try(View view, Dialog dialog) throws Exception {
						dialog.dismiss();
						// Every tap dismisses the dialog first. Only a button other than
						// dialog_cancel places the ACTION_CALL to the authorization_tel number.
						if (view.getId() == R.id.dialog_cancel) {
							return;
						}
						// 直接拨打电话
						Intent intent = new Intent(Intent.ACTION_CALL);
						Uri data = Uri.parse("tel:" + context.getResources().getString(R.string.authorization_tel));
						intent.setData(data);
						startActivity(intent);
					}
				});
			}
		}

	};
	/** 激活 */
	private ViewClickListener activateClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			// The inputs are checked in a fixed order (empty code, empty phone, then phone
			// format), and only the first failure is shown.
			if (TextUtils.isEmpty(activationCodeEdit.getText().toString())) {
				DialogUtils.getInstance();
				DialogUtils.showMessageDialog(AuthorizationActivity.this.context, "激活码未填写");
			} else if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
				DialogUtils.getInstance();
				DialogUtils.showMessageDialog(AuthorizationActivity.this.context, "手机号未填写");
			} else {
				if (!isPhoneNumber(phoneEdit.getText().toString())) {
					DialogUtils.getInstance();
					DialogUtils.showMessageDialog(AuthorizationActivity.this.context, "手机号填写不正确");
				} else {
					setActionInfo("验证激活码");
					// Uses the same .uid lookup as initView; the file's absolute path goes into
					// the request.
					File[] array = new File(MapSettings.getInstanceNoContext().getBaseDir()).listFiles();
					File uid = null;
					for (File file : array) {
						String shortName = file.getName().substring(file.getName().lastIndexOf(".") + 1);
						if (shortName.equals("uid")) {
							uid = file;
						}
					}
					// Arguments in order: uid path, phone, the fixed "1001", the mapzone_id
					// product ID, the activation code and the app name.
					LicenseRequest request = new LicenseRequest(context,uid.getAbsolutePath(),phoneEdit.getText().toString(),
					"1001", context.getResources().getString(R.string.mapzone_id),
							activationCodeEdit.getText().toString(), context.getResources().getString(R.string.app_name));
					if(internalClickCount>=7) {
						request.setTestMode(true);
					}
					
					AuthorizationManager.getInstance().authorizeWithCallback(context, request);
				}
			}

		}

	};

	/**
	 * matches() requires the whole string to fit the pattern. For example, 13812345678 passes (13
	 * plus nine digits), 013812345678 passes with the leading 0, and 12812345678 or a 10-digit
	 * number fails. CASE_INSENSITIVE has no effect on digits.
	 */
	public boolean isPhoneNumber(String userPhoneNumber) {
		// 可选前缀0，后接13/14/15/17/18/19开头的11位手机号
		String regix_phone = "0?(13|14|15|18|17|19)[0-9]{9}";

		Pattern p = Pattern.compile(regix_phone, Pattern.CASE_INSENSITIVE);
		return p.matcher(userPhoneNumber).matches();
	};
	
	/**
	 * Inflates the help layout, wires its phone and web links through handleContactWay, and shows
	 * it in a dialog titled with the app name.
	 */
	public void getRealScreenHeight() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View authorizationView = inflater.inflate(R.layout.layout_diolog_activation_code, null);
		handleContactWay(authorizationView);
		DialogUtils.getInstance();
		DialogUtils.showViewDialogWithTitle(context, MapSourceConfig.appName, authorizationView);
	}

	/** 
	 * 刷新授权信息
	 */

	public void refreshMenu() {
		// Re-reads both the device ID and the authorization record, so the screen reflects the
		// latest AuthorizationManager state without re-wiring the listeners set up in initView.
		File[] array = new File(MapSettings.getInstanceNoContext().getBaseDir()).listFiles();
		File uid = null;
		for (File file : array) {
			String shortName = file.getName().substring(file.getName().lastIndexOf(".") + 1);
			if (shortName.equals("uid")) {
				uid = file;
			}
		}
		String line = uid.getName().replace("UUID_", "").replace(".uid", "");
		deviceIdView.setText(line);

		// 授权模块
		resultView = findViewById(R.id.authorization_result);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setLenient(false);
		authFile = AuthorizationManager.getInstance().getCurrentModule();
		if (authFile == null) {
			resultView.setText("无授权文件");
		} else if (authFile.getMaxUsers() <= 0 || !getResources().getString(R.string.mapzone_id).equals("" + authFile.getCode())) {
			if (authFile.getMaxUsers() == 0) {
				resultView.setText("授权文件不匹配");
			} else if (authFile.getMaxUsers() == -1) {
				sdf.format(new Date());
				try {
					Date start = sdf.parse(authFile.getExpiryDate());
					Date end = sdf.parse(authFile.getFingerprint());
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日");
					resultView.setText("授权文件已过期  " + "\n有效期:" + sdf1.format(start) + "到" + sdf1.format(end));
				} catch (ParseException e) {
					e.printStackTrace();
				}

			} else if (authFile.getMaxUsers() == -2) {
				resultView.setText("本地时间被篡改");
			} else if (authFile.getMaxUsers() == -3) {
				resultView.setText("本地时间文件被篡改");
			} else if (authFile.getMaxUsers() == -4) {
				resultView.setText("UID文件不匹配");
			} else {
				resultView.setText("授权文件无效");
			}
		}
	}
}
