/*
 * A Cordova plugin that downloads an APK from a URL sent by JavaScript, shows download progress in
 * a notification and then opens the system installer. The install path is chosen by API level. It
 * also returns the external storage root, finds the newest-sorting APK name in a directory, and
 * empties a directory's files. The appUpdate action fills the shared fields in order: callback,
 * notification manager and builder, URL and saveFileName. The download runnable, the permission
 * callback and the install methods all read those fields later. On API 26+ without install
 * permission, the settings screen is opened and onActivityResult retries the install.
 */
package com.app.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.b2b.dchyy.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdatePlugin extends CordovaPlugin {
    /**
     * Action strings matched by execute; JavaScript must pass exactly these values.
     */
    private static final String ACTION_APPUPDATE="appUpdate";
    private static final String ACTION_GETPATH="getPath";
    private static final String ACTION_GETNEWAPP="getNewApp";
    private static final String ACTION_INSTALL="install";
    private static final String ACTION_DELETEDIR="deletedir";

    /**
     * Set only by the install action; the install methods null-check it before reporting.
     */
    private CallbackContext installAppCallback;//安装新APP的callback

    private Context mcontext;
    /**
     * Replaced on each appUpdate call and read later by the download callbacks to report the
     * result.
     */
    private CallbackContext updateCallback;
    private Thread downLoadThread;
    /**
     * Static full path of the APK, shared by download and install; written by both appUpdate and
     * install.
     */
    private static String saveFileName = "";

    /**
     * Request code for the unknown-sources settings screen, matched again in onActivityResult.
     */
    public static int UNKNOWN_CODE = 2020;

    private String apkUrl;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application context is used for notifications and for starting activities, which is
        // why the install intents add FLAG_ACTIVITY_NEW_TASK.
        mcontext=this.cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e("AppUpdatePlugin","action："+action);
        Log.e("AppUpdatePlugin","args："+args.toString());
        if (action.equals(ACTION_APPUPDATE)){
            updateCallback=callbackContext;
            // Both init calls must come before showProgressNotify, which dereferences mBuilder and
            // mNotificationManager.
            initService();
            initNotify();
            // downloadState becomes 1 only when onLoading first fires and goes back to 0 on
            // success or failure; while it is 1, the call answers with state "false".
            if (downloadState==0){
                showProgressNotify(0,"开始下载");
                apkUrl=args.getString(0);
                //保存文件名，带路径
                saveFileName = args.getString(1)+args.getString(2);
                // On API 23+ without storage permission, the download is deferred to
                // onRequestPermissionResult under request code 1.
                if (Build.VERSION.SDK_INT >= 23 &&
                        !PermissionHelper.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                        ) {
                    Log.e("AppUpdatePlugin","请求权限");
                    requestPermissionsPhone(1);
                } else {
                    downloadApk();
                }
            }else {
                updateCallback.success(jsondata("false","正在下载"));
            }

        }else if (action.equals(ACTION_GETPATH)){
                String ml = Environment.getExternalStorageDirectory().getPath();
                callbackContext.success(jsondata("true",ml));

        }else if (action.equals(ACTION_GETNEWAPP)){
            // Names come back without extension, sorted as strings, and the last one is returned:
            // "1.0.10" and "1.0.2" sort in that order, so "1.0.2" wins.
            ArrayList<String> allFile = refreshFileList(args.getString(0));
            Log.e("AppUpdatePlugin","所有文件："+String.valueOf(allFile));
            // A null list means the directory could not be listed; both null and empty give state
            // "false".
            if (allFile != null && allFile.size() > 0){
                String result = allFile.get(allFile.size()-1);
                callbackContext.success(jsondata("true",result));
            }else {
                callbackContext.success(jsondata("false","目录下没有apk"));
            }

        }else if (action.equals(ACTION_INSTALL)){
            installAppCallback = callbackContext;
            // Arg 0 must be the full APK path; it overwrites any path left by appUpdate.
            saveFileName = args.getString(0);
            installApk();

        }else if (action.equals(ACTION_DELETEDIR)){
            File dir = new File(args.getString(0));
            deleteFile(dir);
            // Reports success without checking whether any delete succeeded.
            callbackContext.success(jsondata("true","文件夹已清空"));
        }
        return true;
    }


    // ----------------------------------------检测权限------------------------------------------

    private  String permissionsPhone[]={
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    public void requestPermissionsPhone(int requestCode) {
        // PermissionHelper sends the answer to onRequestPermissionResult with the same request
        // code.
        PermissionHelper.requestPermissions(this, requestCode, permissionsPhone);
    }

    /**权限请求有了答复再下载；被拒绝时下载失败会告诉前端*/
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            downloadApk();
        }
    }


    // ----------------------------------------检测权限------------------------------------------

    // ----------------------------------------下载APK------------------------------------------
    int notifyId = 102;
    NotificationCompat.Builder mBuilder;
    public NotificationManager mNotificationManager;

    private void initService() {
        mNotificationManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /***
     * 初始化下载通知
     */
    private void initNotify() {
        // A new builder on each appUpdate call, so progress and texts start fresh.
        mBuilder = new NotificationCompat.Builder(mcontext);
        mBuilder.setWhen(System.currentTimeMillis()).setContentIntent(getDefalutIntent(0)).setPriority(NotificationCompat.PRIORITY_DEFAULT)//设置该通知优先级
                .setOngoing(false)//不是正在运行的项目，能清楚
                .setDefaults(32)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle("下载新版APP")
                .setContentText("已下载:" + "0%")
                .setTicker("开始是下载");
    }

    public PendingIntent getDefalutIntent(int flags) {
        // Wraps an empty Intent with request code 1, used as the notification's content intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mcontext, 1, new Intent(), flags);
        return pendingIntent;
    }

    /***
     * 显示下载通知
     */
    public void showProgressNotify(int sj, String title) {
        mBuilder.setContentTitle(title).setContentText("已下载:" + sj + "%").setTicker("开始下载");
        mBuilder.setProgress(100, sj, false);
        // Always uses notifyId 102, so each update replaces the same notification instead of
        // adding one.
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    /**
     * 下载更新APK
     */
    int downloadState=0;
    private void downloadApk() {
        // Each call starts a new thread whose only job is to begin the HttpUtils download.
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            // When storage is not mounted, this only logs: updateCallback is never answered and
            // downloadState stays 0.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final String target = saveFileName;
                HttpUtils http = new HttpUtils();
                http.download(apkUrl, target, new RequestCallBack<File>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        downloadState=1;
                        super.onLoading(total, current, isUploading);
                        // Percent is computed in long before the cast: 2,500,000 of 10,000,000
                        // bytes gives 25.
                        int sj = (int) (current * 100 / total);
                        mBuilder.setProgress(100, sj, false).setContentText("已下载:" + current * 100 / total + "%");
                        mNotificationManager.notify(notifyId, mBuilder.build());
                        Log.e("AppUpdatePlugin", "下载中：" + current + "--" + total);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // Resetting to 0 lets a later appUpdate start a new download.
                        downloadState=0;
                        updateCallback.success(jsondata("true", "下载完成"));
                        // Installs straight away from saveFileName; any result goes to
                        // installAppCallback, not updateCallback.
                        installApk();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        downloadState=0;
                        // Denial is detected only from the message text, which covers a download
                        // started after the permission was refused.
                        if (s.toString().contains("Permission denied")){
                            mBuilder.setContentText("已停止下载,原因：权限被拒绝").setContentTitle("下载失败");
                        }else {
                            mBuilder.setContentText("已停止下载").setContentTitle("下载失败");
                        }
                        mNotificationManager.notify(notifyId, mBuilder.build());
                        // Failure is sent through success with state "false", so JavaScript must
                        // read "state" instead of relying on the error callback.
                        updateCallback.success(jsondata("false", "下载失败，原因："+s.toString()));
                        Log.e("AppUpdatePlugin", "下载失败：" + s.toString());
                    }
                });
            } else {
                Log.e("AppUpdatePlugin", "没有找到sdcard");
            }
        }
    };

    // ----------------------------------------下载APK------------------------------------------


    // ---------------------------------------安装APK--------------------------------------------
    /**安装APK*/
    private void installApk() {
        try {
            Log.e("AppUpdatePlugin", "SDK_INT:" + Build.VERSION.SDK_INT);
                // API 26+ first checks the unknown-sources permission; API 24+ must pass a
                // FileProvider content URI because plain file URIs may not be shared there.
                if (Build.VERSION.SDK_INT >= 26) {
                    startInstallO();
                } else if (Build.VERSION.SDK_INT >= 24) {
                    startInstallN();
                } else {
                    startInstall();
                }

        } catch (Exception e) {
            Log.e("AppUpdatePlugin", "44444444444444444444444444安装失败");
            e.printStackTrace();
            // Any exception from the three start methods is reported with state "false" when an
            // install callback exists.
            if (installAppCallback != null) installAppCallback.success(jsondata("false", "安装失败，原因：" + e.toString()));
        }
    }

    private void startInstall() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + saveFileName), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mcontext.startActivity(intent);
        if (installAppCallback != null) installAppCallback.success(jsondata("true", "开始安装"));
    }

    private void startInstallN() {
        String nowPackageName = this.cordova.getActivity().getPackageName();
        // The authority must match a provider declared as package name + ".provider";
        // getUriForFile throws if the path is outside that provider's paths, which installApk's
        // catch reports.
        Uri apkUri = FileProvider.getUriForFile(mcontext, nowPackageName + ".provider", new File(saveFileName));
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 给目标应用一个临时授权
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        mcontext.startActivity(install);
        if (installAppCallback != null) installAppCallback.success(jsondata("true", "开始安装"));
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallO() {
        // True only if this app may currently request package installs.
        boolean result = this.cordova.getActivity().getPackageManager().canRequestPackageInstalls();
        //没有权限时开启安装未知来源应用权限界面
        Log.e("AppUpdatePlugin","权限检验："+result);
        if (result){
            startInstallN();
        }else {
            // openInstallSetting does not use its argument; the outcome arrives later through
            // onActivityResult.
            openInstallSetting(installAppCallback);
        }
    }

//---------------------------------------安装APK--------------------------------------------
public void openInstallSetting(CallbackContext callbackContext) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        //打开安装未知来源应用的权限设置界面
        String mPackName = this.cordova.getActivity().getPackageName();
        Log.e("AppUpdatePlugin","mPackName："+mPackName);
        Uri packageURI = Uri.parse("package:" + mPackName);
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        // Passing this plugin routes the settings result back to onActivityResult under
        // UNKNOWN_CODE.
        this.cordova.startActivityForResult(this, intent, UNKNOWN_CODE);
    }
}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("AppUpdatePlugin","onActivityResult："+requestCode+"=="+resultCode);
        // Retries through startInstallN whatever the resultCode, without rechecking permission and
        // outside installApk's try block.
        if (requestCode == UNKNOWN_CODE){
            startInstallN();
        }
    }



    /**返回给前端的json，包含state和data
     * */
    private JSONObject jsondata(String state,String jbject){
        // Every reply has this shape, for example {"state":"true","data":"开始安装"}; both values are
        // strings.
        JSONObject jsonObject =new JSONObject();
        try {
            jsonObject.put("state",state);
            jsonObject.put("data",jbject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("AppUpdatePlugin","返回的json："+jsonObject.toString());
        return jsonObject;
    }

    /**
     * 获取选定目录下的安装包
     * */
    public ArrayList<String> refreshFileList(String strPath) {
        ArrayList<String> apkNames = new ArrayList<String>();
        File dir = new File(strPath);
        File[] files = dir.listFiles();

        // Returning null here, rather than an empty list, is what getNewApp tests for an
        // unreadable directory.
        if (files == null)
             return null;

        for (int i = 0; i < files.length; i++) {
            // Subdirectories are only printed, not searched.
            if (files[i].isDirectory()) {
                System.out.println("---" + files[i].getAbsolutePath());
            } else {
                String filename = files[i].getName();
                int j = filename.lastIndexOf(".");
                // The text after the last dot is compared ignoring case, so "App.APK" matches and
                // "App" is added.
                if (filename.substring(j + 1).equalsIgnoreCase("apk")) {
                    files[i].getAbsolutePath().toLowerCase();
                    apkNames.add(filename.substring(0,j));
                }
            }
        }
        Log.e("AppUpdatePlugin","排序1："+apkNames.toString());
        // Natural String order, character by character, not numeric version order.
        Collections.sort(apkNames);
        Log.e("AppUpdatePlugin","排序2："+apkNames.toString());
        return apkNames;
    }
    /**删除文件夹
     * */
    private void deleteFile(File file) {
        // Recursion deletes files at every depth, but deletes no directories, so the folder tree
        // stays in place.
        if (file.isDirectory()){
            File[] files = file.listFiles();
            for (int i = 0;i<files.length;i++){
                File f = files[i];
                deleteFile(f);
            }
        }else if (file.exists()){
            file.delete();
        }
    }

    /**
     * Static helper that reads the package name through PackageManager; returns null if the lookup
     * throws.
     */
    public static String getPackageName(Context context) {
        String packageName = null;
        try {
            // ---get the package info---
            PackageManager pm= context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            Log.e("AppUpdatePlugin","app包名:"+ packageInfo.packageName);
             packageName= packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

}
