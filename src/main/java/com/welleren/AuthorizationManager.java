/*
 * Checks whether this device holds a valid license module for product 181 that matches the given
 * user, and reports the result either to every registered observer or to one single listener.
 * initialize, startAuthorization and verifyInBackground run verifyAuthorization inside an
 * OperationTask. verifyAuthorization picks a padded device code, initializes mzDradavoAuth on the
 * data path, and calls loadModules. loadModules fixes a reference time (an already-set value, a
 * server Date header, or the local clock with rollback checks), builds one AuthRecord per module,
 * and selects currentModule. While the chosen module was checked against the local clock, a GPS
 * fix or a connectivity broadcast runs the check again through verifyInBackground. All paths share
 * the singleton's lastCheckTime, currentModule, modules and notified fields.
 */
package com.welleren;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lorvetec.api.superauthority.mzDradavoAuth;
import com.lorvetec.api.superauthority.mzModuleInfo;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MzLog;
import com.welleren.crypto.DeviceInfoStore;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthorizationManager {
    /**
     * fetchServerTime tries these in order and reads only the Date header of each response, never
     * the body.
     */
    private static String[] timeServers = { "https://www.baidu.com", "https://www.taobao.com","https://www.360.cn"};
    /**
     * In loadModules, only a module whose getCount() equals this value can become currentModule.
     */
    private static int productId = 181;//本产品的模块ID
    private static AuthorizationManager instance = null;
    /**
     * These values are stored with setRetryCount to record which time source verified a module.
     * While a module is tagged stateNone, the GPS listener and the network receiver stay active
     * and can trigger a recheck.
     */
    private static int stateNone = 1;//使用本地时间验证
    /**
     * Used when lastCheckTime came from a time server's Date header.
     */
    private static int stateServer = 2;
    /**
     * Used when lastCheckTime was already set before loadModules ran, as gpsListener does with the
     * GPS fix time.
     */
    private static int stateCached = 3;
    private Context context;
    /**
     * A value of -1 means no reference time is held. Every verification path resets it to -1
     * afterwards, and gpsListener and NetWorkStateReceiver act only while it is -1.
     */
    private long lastCheckTime = -1L;//最后验证的时间戳
    /**
     * Stays null until loadModules finds a matching module. The first branch of
     * verifyAuthorization may instead replace it with a new record whose maxUsers is -4.
     */
    private AuthRecord currentModule;//当前生效的授权模块
    private AuthorizationListener listener;
    private String userId;
    private List<AuthRecord> modules = new ArrayList<AuthRecord>();//所有的授权模块
    /**
     * Used as a set: key and value are the same observer, so adding one observer twice keeps a
     * single entry.
     */
    private Map<AuthorizationObserver,AuthorizationObserver> listeners = new HashMap<AuthorizationObserver, AuthorizationObserver>();
    private NetWorkStateReceiver networkReceiver;
    private DeviceInfoManager authStore;//设备信息管理器引用
    private String dataPath;//数据存贮的目录
    /**
     * Set after a success notification. When notifyAuthorized is called with backgroup false, the
     * single listener gets onSuccess only if this is still false.
     */
    private boolean notified = false;
    /**
     * Compared with the current module's license code only in the first branch of
     * verifyAuthorization, where no uid exists but file info does.
     */
    private String expectedLicenseCode = "BZM4R26PB8YBFEXMEBCA";

    /**
     * Private, so callers obtain the shared instance through getInstance.
     */
    private AuthorizationManager(){
    }

    /**
     * 验证授权信息
     */
    private void verifyAuthorization(){
        // First branch: no uid, but stored file info exists. Its device id is padded to 20
        // characters and becomes the library's device id.
        if (TextUtils.isEmpty(authStore.getUid()) && authStore.getFileInfo() != null) {
            mzDradavoAuth.setDeviceId(padCode(authStore.getFileInfo()
                    .getDeviceId()));
            mzDradavoAuth.init(dataPath);
            int count = mzDradavoAuth.getModuleCount();
            if(count != 0){
                loadModules(count);
                if(expectedLicenseCode.equals(currentModule.getLicenseCode())){
                    // When true, notifications go to the observers map; when false, they go to the
                    // single listener. It is true when no module was chosen or the chosen one was
                    // checked against the local clock.
                    boolean backgroup = currentModule == null || currentModule.getRetryCount() == stateNone;
                    // Success needs a positive getMaxUsers status and a code that, as a string,
                    // equals userId. For example, a code of 5 matches only the userId "5".
                    if(currentModule != null && currentModule.getMaxUsers() > 0 && this.userId.equals(""+currentModule.getCode())){
                        //验证成功，通知切回界面，或者切回页面
                        notifyAuthorized(backgroup);
                    }else{
                        //验证失败，通知切回界面，或者切回页面
                        notifyAuthState(backgroup);
                    }
                    // Resetting lastCheckTime lets the GPS and network guards, which require -1,
                    // start a new check later.
                    lastCheckTime = -1L;//执行一次验证后验证时间戳失效
                }else{
                    // On a license code mismatch, the loaded modules are discarded and a bare
                    // record with maxUsers -4 is reported to every observer.
                    modules.clear();
                    currentModule = new AuthRecord();
                    currentModule.setMaxUsers(-4);
                    notifyAuthState(true);
                }
            }else{
                // With zero modules, the same -4 record is reported.
                currentModule = new AuthRecord();
                currentModule.setMaxUsers(-4);
                notifyAuthState(true);
            }
            // Returning here keeps the uid path below from running a second verification.
            return;
        }

        // Second branch: neither a uid nor file info exists, but device info has a device id. A
        // local check with that id is tried first.
        if (TextUtils.isEmpty(authStore.getUid()) && authStore.getFileInfo() == null && !TextUtils.isEmpty(authStore.getDeviceInfo().getDeviceId())) {
            if(tryLocalAuthorization()){
                // tryLocalAuthorization has already sent a notification, so verification stops
                // after authStore.initFileInfo().
                authStore.initFileInfo();
                return;
            }else{
                // If the local check is not conclusive, uid files are deleted, device info is
                // saved and a uid is initialized. Execution then continues on the uid path.
                DeviceInfoStore.deleteUidFiles();
                authStore.saveDeviceInfo();
                authStore.initUid();
            }
        }
        // The uid path is also taken directly whenever a uid is already set.
        mzDradavoAuth.setDeviceId(padCode(authStore.getUid()));

        mzDradavoAuth.init(dataPath);
        int count = mzDradavoAuth.getModuleCount();
        // With no modules, observers receive whatever currentModule holds, which initialize has
        // left null.
        if(count == 0){
            //没有授权模块
            notifyAuthState(true);//直接通知切回界面
        }else{
            loadModules(count);
            boolean backgroup = currentModule == null || currentModule.getRetryCount() == stateNone;
            if(currentModule != null && currentModule.getMaxUsers() > 0 && this.userId.equals(""+currentModule.getCode())){
                //验证成功，通知切回界面，或者切回页面
                notifyAuthorized(backgroup);
            }else{
                //验证失败，通知切回界面，或者切回页面
                notifyAuthState(backgroup);
            }
            lastCheckTime = -1L;//执行一次验证后验证时间戳失效
        }
    }

    /**
     * Creates the singleton lazily under a class lock. The null check is repeated inside the lock
     * so that only the first caller constructs it.
     */
    public static AuthorizationManager getInstance(){
        if (AuthorizationManager.instance == null){
            synchronized(AuthorizationManager.class) {
                if (AuthorizationManager.instance == null){
                    AuthorizationManager.instance = new AuthorizationManager();
                }
            }
        }

        return AuthorizationManager.instance;
    }

    /**
     * 执行授权业务
     *
     * @param context 上下文实例
     */
    public void initialize(final Context context,final String path,String userId){
        // Stores the user, context and data path that verifyAuthorization and loadModules read
        // later. startAuthorization and authorizeWithCallback rely on the authStore and
        // networkReceiver created here, so this must run first.
        this.userId = userId;
        this.context = context;
        dataPath = path;
        //获取Location管理器
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        DeviceInfoStore.deleteUidFiles();
        //初始化设备信息管理器
        authStore = new DeviceInfoManager(context);
        //加载授权模块重新获取最新模块
        currentModule = null;
        // Clearing earlier results lets loadModules start its selection fresh, because its first
        // rule fires only while currentModule is null.
        modules.clear();
        //注册GPS和网络状态改变监听器
        networkReceiver = new NetWorkStateReceiver();
        try{
            // GPS updates use a minimum time of zero and a minimum distance of zero, so any fix
            // can reach gpsListener. A failure here, for example a missing permission, is only
            // logged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0L,0F,gpsListener);
        }catch (Exception e){
            MzLog.logDebug("授权GPS监听注册失败");
        }

        // Connectivity broadcasts let the receiver rerun verification once a network appears while
        // a module is still on local time.
        context.registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        if(authStore == null){
            notifyAuthState(true);//直接通知界面
            return;
        }

        //执行授权逻辑
        OperationTask verifyTask = new OperationTask(context, "正在验证授权,请稍后", false,
                new OperationCallback() {
                    @Override
                    public void resultCancel(Context context) {
                    }

                    @Override
                    public Object doingOperate() {
                        //验证模块授权
                        verifyAuthorization();

                        // Once a module was verified by server or cached time, GPS updates and the
                        // receiver are removed. Exceptions, such as unregistering a receiver that
                        // is not registered, are swallowed.
                        if(currentModule != null && currentModule.getRetryCount() != stateNone){
                            //不再使用本地时间验证时，去掉GPS监听器
                            try{
                                locationManager.removeUpdates(gpsListener);
                                //取消对网络的监听
                                context.unregisterReceiver(networkReceiver);
                            }catch (Exception e){}
                        }

                        return null;
                    }

                    @Override
                    public boolean resultOperate(Context context, Object Obj) {
                        return false;
                    }

                }) {
            @Override
            public boolean isErrorHandled(Exception ex) throws Exception {
                // On any exception in the task: uid files are deleted, the library is
                // reinitialized with a fixed padded id, and observers get the current module.
                // Returning true marks the exception as handled.
                MzLog.logDebug("授权崩溃:"+Log.getStackTraceString(ex));
                DeviceInfoStore.deleteUidFiles();
                mzDradavoAuth.setDeviceId("xxxxxxxxxx");
                mzDradavoAuth.init(path);
                notifyAuthState(true);
                return true;
            }

        };

        // Both result callbacks do nothing, so all reporting happens inside verifyAuthorization
        // through notifyAuthorized or notifyAuthState.
        verifyTask.execute();
    }

    /**
     * 通知授权成功并切回原来页面
     */
    private void notifyAuthorized(boolean backgroup){
        // On the observer path, every observer receives onSuccess regardless of notified.
        if(backgroup){
            Collection<AuthorizationObserver> watchers = listeners.keySet();
            Iterator<AuthorizationObserver> interator = watchers.iterator();
            while (interator.hasNext()){
                AuthorizationObserver observer = interator.next();
                observer.onSuccess(currentModule);
            }

            notified = true;
        }else{
            // On the listener path, a repeated success is not delivered once notified is true.
            if(!notified && listener != null){
                listener.onSuccess(currentModule);
            }

            notified = true;
        }
    }

    public DeviceInfoManager getAuthStore(){
        return authStore;
    }

    /**
     * 手动触发授权认证流程
     */
    public void startAuthorization(final Context context,final String path){
        // Repeats the full verification with new module state. Unlike initialize, it calls
        // authStore.initUid() before verifying and reuses the networkReceiver from initialize.
        this.context = context;
        currentModule = null;
        modules.clear();
        DeviceInfoStore.deleteUidFiles();
        authStore.initUid();
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        try{
            // Registers the same gpsListener again so that a local-time result can be rechecked by
            // GPS.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0L,0F,gpsListener);//注册GPS监听器
        }catch (Exception e){
            MzLog.logDebug("授权注册gps监听失败"+e.toString());
        }

        //注册网络状态改变监听器
        context.registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        //执行授权逻辑
        OperationTask verifyTask = new OperationTask(context, "请稍后", false,
                new OperationCallback() {
                    @Override
                    public void resultCancel(Context context) {
                    }

                    @Override
                    public Object doingOperate() {
                        //验证模块授权
                        verifyAuthorization();

                        //不再使用本地时间验证时，移除GPS和网络监控
                        if(currentModule != null && currentModule.getRetryCount() != stateNone){
                            try{
                                locationManager.removeUpdates(gpsListener);
                                //取消对网络的监听
                                context.unregisterReceiver(networkReceiver);
                            }catch (Exception e){}
                        }

                        return null;
                    }

                    @Override
                    public boolean resultOperate(Context context, Object Obj) {
                        return false;
                    }

                }) {
            @Override
            public boolean isErrorHandled(Exception ex) throws Exception {
                MzLog.logDebug("授权崩溃:"+Log.getStackTraceString(ex));
                DeviceInfoStore.deleteUidFiles();
                mzDradavoAuth.setDeviceId("xxxxxxxxxx");
                mzDradavoAuth.init(path);
                notifyAuthState(true);
                return true;
            }

        };

        verifyTask.execute();
    }

    /**
     * 使用指定的lic文件进行授权
     * @param context
     * @param callback
     */
    public void authorizeWithCallback(final Context context,final LicenseRequest callback){
        // Requires initialize to have created authStore.
        this.context = context;
        authStore.initUid();
        // The device code is the file-info id when no uid is set, otherwise the uid, padded to 20
        // characters. The library is initialized in the directory of the callback's uid file, then
        // the callback refreshes that file and receives the device's extra params.
        new ImmediateTask(context) {
            @Override
            public void performTask(final Context context) {
                setActionInfo("生成uid文件");
                DeviceInfoStore.deleteUidFiles();
                String path = "";
                if(TextUtils.isEmpty(authStore.getUid())){
                    path = padCode(authStore.getFileInfo()
                            .getDeviceId());
                }else{
                    path = padCode(authStore.getUid());
                }
                mzDradavoAuth.setDeviceId(path);
                mzDradavoAuth.init(new File(callback.getUidFilePath()).getParent());
                callback.refreshUidFile();
                callback.setExtraParams(authStore.getDeviceInfo().getExtraParams());
            }
        };

        // When the license arrives, the library is reinitialized in the same directory and modules
        // are reloaded. The outcome goes to every observer and back to the controller.
        AuthorizationController controller = new AuthorizationController(context,callback) {
            @Override
            public void onLicenseReceived(LicenseRequest request) {
                currentModule = null;
                modules.clear();
                String path = "";
                if(TextUtils.isEmpty(authStore.getUid())){
                    path = padCode(authStore.getFileInfo()
                            .getDeviceId());
                }else{
                    path = padCode(authStore.getUid());
                }
                mzDradavoAuth.setDeviceId(path);
                mzDradavoAuth.init(new File(request.getUidFilePath()).getParent());
                int moduleCount = mzDradavoAuth.getModuleCount();
                loadModules(moduleCount);
                // Uses the same rule as verifyAuthorization: a positive status plus a code equal
                // to userId.
                if(currentModule != null && currentModule.getMaxUsers() > 0 && userId.equals(""+currentModule.getCode())){
                    //验证成功，切回原来页面
                    notifyAuthorized(true);
                    this.reportResult(true,currentModule);
                }else{
                    //验证失败
                    notifyAuthState(true);
                    this.reportResult(false,currentModule);
                }

                lastCheckTime = -1L;//执行一次验证后验证时间戳失效

                // The controller's dialog is dismissed only after reporting.
                getDialog().dismiss();
            }

            @Override
            public void onError(String message) {
                // The error text is passed as a message with what 1 so that messageHandler builds
                // the alert dialog.
                getDialog().dismiss();
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                msg.setData(bundle);
                msg.what = 1;
                messageHandler.sendMessage(msg);
            }
        };

        controller.requestLicense();
    }

    /**
     * 通知授权状态
     */
    private void notifyAuthState(boolean backgroup){
        // Reports a non-success state with a second argument of 0. currentModule may be null, or
        // may hold a status of zero or below.
        if(backgroup){
            Collection<AuthorizationObserver> watchers = listeners.keySet();
            Iterator<AuthorizationObserver> interator = watchers.iterator();
            while (interator.hasNext()){
                AuthorizationObserver observer = interator.next();
                observer.onSuccessAt(currentModule,0);
            }
        }else{
            if(listener != null)
                listener.onSuccessAt(currentModule,0L);
        }
    }

    public AuthRecord getCurrentModule(){
        return currentModule;
    }

    /**
     * 设置监听器
     * @param listener
     */
    public void setListener(AuthorizationListener listener){
        this.listener = listener;
    }

    /**
     * 添加授权结果监听器
     * @param observer
     */
    public void addListener(AuthorizationObserver observer){
        // The observer is used as both key and value.
        listeners.put(observer, observer);
    }

    /**
     * Sets the time source first: an existing lastCheckTime gives stateCached, a server time gives
     * stateServer, and otherwise the local clock gives stateNone. It then builds a record for each
     * of the length module indexes.
     */
    private void loadModules(int length){
        int state = stateNone;
        // A non-zero status replaces checkModuleValid for every module in this call.
        int status = 0;//非0时所有模块直接使用此状态
        //判断是否是可以验证的周期
        if(lastCheckTime != -1L){
            // A server or cached time is saved with DeviceInfoStore.saveAuthTime. The local-clock
            // branch below reads a stored date with readAuthTime.
            DeviceInfoStore.saveAuthTime(lastCheckTime);
            state = stateCached;
        }else{
            fetchServerTime(context);//获取服务器时间，无网络或连接超时时无效
            if(lastCheckTime != -1L){
                DeviceInfoStore.saveAuthTime(lastCheckTime);
                state = stateServer;
            }else{
                //获取本地验证时间
                String mobileDate = DeviceInfoStore.readAuthTime();
                // Only this branch uses the local clock as the check time.
                lastCheckTime = System.currentTimeMillis();
                state = stateNone;//本地时间验证
                if(mobileDate != null){
                    // A stored value of "0" marks every module -3.
                    if(mobileDate.equals("0")){
                        status = -3;//当前时间被修改
                    }else{
                        // Non-lenient eight-digit dates compare correctly as numbers, because
                        // year, month and day shrink in weight from left to right. A stored date
                        // later than today gives -2.
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");//日期格式
                        df.setLenient(false);
                        Date datePrevious = new Date(lastCheckTime);
                        String currentDate = df.format(datePrevious);
                        try {
                            if (Long.parseLong(currentDate) < Long.parseLong(mobileDate)) {
                                status = -2;//当前时间早于上次验证时间
                            }
                        }catch (Exception e){
                            status = -3;//当前时间被修改
                        }

                    }
                }
            }
        }

        for(int i = 0;i< length;i++){
            AuthRecord moduleInfo = new AuthRecord();
            mzModuleInfo moduleByIndex = mzDradavoAuth.getModuleByIndex(i);
            moduleInfo.setRemark(moduleByIndex.getModuleName());//模块名称
            moduleInfo.setPlatform(moduleByIndex.getSubModuleName());
            moduleInfo.setFingerprint(moduleByIndex.getModuleId());
            moduleInfo.setCount(moduleByIndex.getSubModuleId());
            moduleInfo.setToken(moduleByIndex.getDeviceCode());
            moduleInfo.setExpiryDate(moduleByIndex.getLicenseType());
            moduleInfo.setExpiryDays(moduleByIndex.getStartTime());//模块的有效期开始日期
            moduleInfo.setCode(moduleByIndex.getStopTime());//模块的有效期结束日期
            moduleInfo.setReason(moduleByIndex.getUseTimes());//模块指定的最大使用次数
            moduleInfo.setPlatform(moduleByIndex.getReserved());
            // Otherwise, each module's status comes from applyModuleStatus against lastCheckTime.
            if(status != 0){
                moduleInfo.setMaxUsers(status);
            }else{
                moduleInfo = applyModuleStatus(moduleInfo);
            }

            // Tags each module with the time source used, which later decides whether the GPS and
            // network listeners stay active.
            moduleInfo.setRetryCount(state);
            modules.add(moduleInfo);

            //从本产品的模块中选出当前生效的模块
            if(moduleInfo.getCount() == productId && currentModule == null){//第一个匹配的模块
                currentModule = moduleInfo;
            }else if(moduleInfo.getCount() == productId && currentModule.getExpiryDays() != 1 && moduleInfo.getExpiryDays() == 1){
                //新模块类型为1时直接以新模块为准
                currentModule = moduleInfo;
                // Returning here stops the loop, so later modules are neither built nor added to
                // modules.
                return;
            }else if(moduleInfo.getCount() == productId && currentModule.getMaxUsers() <=0 && moduleInfo.getMaxUsers() >0){//当前模块无效,新模块有效，新模块为当前模块
                currentModule = moduleInfo;
            }else if(moduleInfo.getCount() == productId && ((currentModule.getMaxUsers() <=0 && moduleInfo.getMaxUsers() <= 0)||(currentModule.getMaxUsers() > 0 && moduleInfo.getMaxUsers() > 0))){//有效性相同时取日期最大的模块
                try {
                    if(Double.parseDouble(currentModule.getFingerprint()) < Double.parseDouble(moduleInfo.getFingerprint())){
                        currentModule = moduleInfo;
                    }
                }catch (Exception e){}
            }
        }
    }

    /**
     * 获取模块的验证状态
     * @param moduleInfo
     * @return
     */
    private AuthRecord applyModuleStatus(AuthRecord moduleInfo){
        // Converts lastCheckTime to a yyyyMMdd string and stores the result of checkModuleValid as
        // the status. For modules whose expiryDays is not 1, a fingerprint below today's number
        // forces -1. A fingerprint that is not an integer throws NumberFormatException out of
        // loadModules.
        Date currentDate = new Date(lastCheckTime);
        moduleInfo.setTimestamp(lastCheckTime);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");//日期格式
        String sDate = df.format(currentDate);
        Log.i("Authorization",sDate);
        int start = mzDradavoAuth.checkModuleValid(moduleInfo.getCode(),moduleInfo.getCount(), sDate);
        moduleInfo.setMaxUsers(start);

        //日期早于当前日期时标记为过期
        if(moduleInfo.getExpiryDays() != 1){
            if(Integer.parseInt(moduleInfo.getFingerprint()) < Integer.parseInt(sDate)){
                moduleInfo.setMaxUsers(-1);
            }
        }

        return moduleInfo;
    }

    /**
     * 获取服务器时间
     * @param context
     */
    private void fetchServerTime(Context context){
        // Without a network, lastCheckTime is left unchanged.
        if(!DeviceInfoStore.isNetworkConnected(context))
            return;

        boolean gotTime = false;
        for (String url: AuthorizationManager.timeServers) {
            // Stops as soon as some server has supplied a time.
            if(lastCheckTime != -1L)
                break;

            try {
                URL urls = new URL(url);
                URLConnection uc = urls.openConnection();
                // One-second connect and read timeouts keep an unreachable server from stalling
                // the loop for long.
                uc.setConnectTimeout(1000);
                uc.setReadTimeout(1000);
                uc.connect();
                long ld = uc.getDate();
                // getDate returns 0 when the Date header is absent, so the next server is tried.
                if(ld != 0L){
                    lastCheckTime = uc.getDate();
                    gotTime = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(gotTime){
                break;
            }
        }
    }

    /**
     * 补全设备码
     * @param path
     * @return
     */
    private String padCode(String path){
        // Appends 'x' until the length is 20. For example, a six-character code gains 14 x's.
        // Codes already 20 or more characters long are returned unchanged, and a null code throws.
        while (path.length() < 20){
            path = path + "x";
        }

        return path;
    }

    /**
     * Built in a field initializer, which runs in the private constructor, so the handler is bound
     * to the looper of the thread that first calls getInstance.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Bundle data = msg.getData();
                String message = data.getString("message");
                String authMessage;
                // The timeout text is shown as it is. Any other message gets a server-error
                // prefix.
                if("链接超时".equals(message)){
                    authMessage = message;
                }else{
                    authMessage = "服务器返回错误:"+message;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true)
                        .setMessage(authMessage)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dlg = builder.create();
                // The dialog cannot be cancelled by touch or back, so only its button closes it.
                dlg.setCanceledOnTouchOutside(false);
                dlg.setCancelable(false);
                dlg.show();
            }
            super.handleMessage(msg);
        }
    };

    //使用设备信息验证本地授权，已处理时返回true
    private boolean tryLocalAuthorization(){
        // Checks with the padded device-info id. It returns false when no module was chosen, when
        // the code differs from userId, or when the status is exactly 0 (which also clears
        // currentModule). Any other status is reported, and the method returns true.
        mzDradavoAuth.setDeviceId(padCode(authStore.getDeviceInfo()
                .getDeviceId()));
        mzDradavoAuth.init(dataPath);
        int count = mzDradavoAuth.getModuleCount();
        loadModules(count);
        // Reset so that the uid path that may follow fetches its own time.
        lastCheckTime = -1L;
        if(currentModule == null || !userId.equals(""+currentModule.getCode())){
            return false;
        }

        if(currentModule.getMaxUsers() == 0){
            currentModule = null;
            return false;
        }else{
            boolean backgroup = currentModule == null || currentModule.getRetryCount() == stateNone;
            if(currentModule.getMaxUsers() > 0){
                notifyAuthorized(backgroup);
            }else{
                //验证失败，通知切回界面，或者切回页面
                notifyAuthState(backgroup);
            }

            return true;
        }
    }

    /**
     * Performs the same verification as initialize, with the progress display hidden. GPS fixes
     * and connectivity changes call it.
     */
    private void verifyInBackground(final Context context){
        currentModule = null;
        modules.clear();
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        //在后台重新执行授权验证
        OperationTask task = new OperationTask(context, "正在验证授权,请稍后", false, new OperationCallback() {
            @Override
            public void resultCancel(Context context) {

            }

            @Override
            public Object doingOperate() {
                verifyAuthorization();
                if(currentModule != null && currentModule.getRetryCount() != stateNone){
                    //不再使用本地时间验证时，去掉GPS监听器
                    try{
                        locationManager.removeUpdates(gpsListener);
                        //取消对网络的监听
                        context.unregisterReceiver(networkReceiver);
                    }catch (Exception e){}
                }

                return null;
            }

            @Override
            public boolean resultOperate(Context context, Object Obj) {
                return false;
            }
        }) {
            @Override
            public boolean isErrorHandled(Exception ex) throws Exception {
                MzLog.logDebug("授权崩溃:"+Log.getStackTraceString(ex));
                DeviceInfoStore.deleteUidFiles();
                mzDradavoAuth.setDeviceId("xxxxxxxxxx");
                mzDradavoAuth.init(dataPath);
                notifyAuthState(true);
                return true;
            }
        };

        // Hiding the progress UI keeps rechecks triggered by GPS or network silent.
        task.setShowProgress(false);
        task.execute();

    }

    private LocationListener gpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            //获取到GPS时间后，回调此验证方法
            if(currentModule != null && currentModule.getRetryCount() == stateNone && lastCheckTime == -1L){
                //当前模块使用本地时间验证时，用GPS时间重新验证
                lastCheckTime = location.getTime();
                verifyInBackground(context);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Registered in initialize and startAuthorization. It reruns verification only while the
     * module is on local time and no reference time is held.
     */
    public class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //当前模块使用本地时间验证时，联网后重新验证
            if(currentModule != null && currentModule.getRetryCount() == stateNone && lastCheckTime == -1L) {
                // Below API 21, Wi-Fi or mobile must report connected. From API 21, any network
                // returned by getAllNetworks triggers the recheck.
                if (Build.VERSION.SDK_INT < 21) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileInfo = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    if ((wifiInfo != null && wifiInfo.isConnected())
                            || (mobileInfo != null && mobileInfo.isConnected())) {
                        //联网后执行验证方法
                        verifyInBackground(context);
                    }
                } else {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network[] networks = cm.getAllNetworks();
                    if (networks != null && networks.length > 0) {
                        verifyInBackground(context);
                    }
                }
            }
        }
    }
}
