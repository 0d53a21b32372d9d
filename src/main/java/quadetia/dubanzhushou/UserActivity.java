/*
 * Hosts the main task-list screen after login, choosing its tabs, toolbar and pages from the
 * stored account type, and also runs a photo-stamping and upload flow and two spreadsheet exports.
 * Startup is split across threads: onCreate reads the stored account on a worker thread and posts
 * message 2 to userActivityHandler. That message makes initScreen build the layout on the UI
 * thread and starts a second worker, which fetches section names and posts message 3 for the
 * spinner. The photo flow runs through handler: the location listener posts 41 or -41, the options
 * button stamps, saves and uploads the image, and when a QR code is wanted a worker posts 31 with
 * a short link so the handler can append the code before uploading. Static fields such as
 * instance, adapter, bankuai, sousuoci and the task lists are shared with the fragments and
 * helpers, and isSet switches the screen between the task pages and a single settings page.
 */
package quadetia.dubanzhushou;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.tts.client.TtsMode;
import com.bumptech.glide.Glide;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;
import org.json.JSONObject;

import quadetia.dubanzhushou.datepicker.CustomDatePicker;
import quadetia.dubanzhushou.datepicker.DateFormatUtils;
import quadetia.dubanzhushou.datepicker.MingdanCuijindu;
import quadetia.service.LocationService;

public class UserActivity extends AppCompatActivity  implements UnifiedInterstitialADListener {

    /**
     * Task number used both in uploaded object names and in objnames; showDialogOptions treats -1
     * as no task and then leaves objnames as it was.
     */
    public static long id;
    /**
     * Chooses both the photo group and the slot: 0–9 upload as "yaoqiu", 10–19 as "jindu", 20–29
     * as "yishen", and 30 or more upload nothing. For example, id 7 with requestCode 11 gives the
     * object name "ducha_7_jindu_11.jpg".
     */
    public static int requestCode;
    /**
     * Last value reported by the location SDK; a 0 here is what turns isguonei off in the
     * listener.
     */
    static int where;
    /**
     * Set at the start of onCreate; the static progress dialog and the photo code use it as their
     * Context, so neither works before onCreate has run.
     */
    public static UserActivity instance;
    /**
     * Static so that message 1 on userActivityHandler can refresh the pages; initScreen and
     * freshPages each replace it with a new adapter.
     */
    public static FragmentAdapter adapter;
    /**
     * Raw section text from the server, split on ASCII or full-width semicolons by message 3.
     */
    public static String bankuais = "";
    /**
     * Section chosen in the spinner; the "all sections" entry is stored as an empty string, so an
     * empty value means no section filter.
     */
    public static String bankuai = "";
    /**
     * Current search text, written by the search box watcher and cleared in onResume and when
     * leaving the settings page through ibback.
     */
    public static String sousuoci = "";
    /**
     * Set to true by the refresh button before it asks the current page to reload; nothing in this
     * class sets it back.
     */
    static boolean isreload;
    /**
     * Set to true by the chart button just before the current page shows its preview dialog.
     */
    static boolean isshowpreview;
    /**
     * True while the single settings page is shown; the page, spinner and search listeners do
     * nothing while it is set, and ibback or the back key clear it.
     */
    boolean isSet;
    boolean isshuaxin = false;
    /**
     * Together with mFragmentsbackup, holds the task tabs while the settings page replaces them,
     * so that back can restore them as they were.
     */
    String [] titlesbackup;
    EditText etsousuoci;
    TextView tvtitle;
    ImageView ibback,ibset,ivexcel;//用户管理界面的返回按钮
    ImageButton ibadd,ibsearch,ibquxiao,ibtongji,ibshouce;
    ImageButton ibshuaxin;//刷新按钮
    private NiceSpinner spbankuai;
    List<String> spinnerData;
    private List<Fragment> mFragmentsbackup;
    static ProgressDialog progressdialog;
    /**
     * Default tab names, replaced in initScreen according to the account type; entries 1–6 (0–2
     * for leader accounts) double as the status filter handed to each page.
     */
    public String[] titles={"全部任务", "待办任务","正常推进","进度滞后", "按期完成", "超期未完成","超期已完成", "责任单位","领导账户","修改密码"};
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private List<String> mTitles;
    private List<Fragment> mFragments;
    /**
     * Position of the page being shown; toolbar buttons cast mFragments.get(indexFragment) to the
     * page class that matches the account type.
     */
    private int indexFragment=0;
    /**
     * Page shown before the last change; when it was 7 or above (the unit and account pages),
     * moving back to a task page brings the search, chart and refresh buttons back.
     */
    private int indexBefore=0;
    public  LocationService locationService;
    AlertDialog dialogOptions;
    Button buttonOptions;
    Handler handler;
    TextView tvchongxindingwei;
    EditText etdizhi;
    /**
     * Working image shared between the options button and message 31; the button leaves the
     * stamped image here so the QR step can extend it.
     */
    Bitmap newbmp;
    CheckBox  cbmingcheng,cbdizhi, cbjingweidu,cbshijian, cberweima;
    /**
     * Account names and type come from SharedPreferences, while weidu, jingdu, haiba and the
     * addresses come from message 41 and keep the leading space left by the "; " separator.
     */
    String username1,username2, usernamelingdao,userType,dwz,cwz,weidu,jingdu,haiba,dizhi1,dizhi2,svipmessage;
    private ImageView ivcuijinduexcelmingdan;
    AlertDialog dialogCuijinduMingdan;
    TextView tvqishishijian,tvdaochumingdan;
    CustomDatePicker cpmingdanqishishijian;
    /**
     * Reminder rows built by getArraylistMingdancuijinduAll and exported by the reminder dialog.
     */
    ArrayList<MingdanCuijindu> arrayMingdancuijindu;

    /**
     * Object names of the task's photos, laid out by showDialogOptions so that each index equals
     * the requestCode used for the upload.
     */
    String []objnames;//照片在服务器上的文件名称

    /**
     * Static so that the workers started from onCreate and initScreen can post results back to the
     * UI thread.
     */
    static Handler userActivityHandler;
    Runnable runnableGetbook;
    /**
     * List written to the spreadsheet by the export button.
     */
    static ArrayList<TaskList> arrayTaskListForExcel;
    /**
     * Full task list from which the reminder list is built; while it is null the reminder builder
     * returns at once.
     */
    static ArrayList<TaskList> arrayTasklistAll;
    /**
     * Static flag shared by the ad click callback, the export button and both export methods,
     * which clear it.
     */
    static  boolean isclicked;
    ImageView ivmsg,iconQiananducha35;
    TextView tvmsg;
    Button btreadnews;
    Dialog dialogReadNews;

    /**
     * Records that the interstitial ad was clicked; the other ad callbacks here only log.
     */
    @Override
    public void onADClicked() {
        isclicked=true;
    }

    @Override
    public void onADLeftApplication() {
        Log.i("TbsReaderView", "onADLeftApplication");
    }

    public void onADOpenOverlay() {
        Log.i("TbsReaderView", "onADOpenOverlay");

    }

    public void onADCloseOverlay() {
        Log.i("TbsReaderView", "onADCloseOverlay");

    }

    @Override
    public void onADOpened() {
        Log.i("TbsReaderView", "onADOpened");

    }

    @Override
    public void onNoAD(AdError error) {
        String msg = String.format(Locale.getDefault(), "onNoAD, error code: %d, error msg: %s", error.getErrorCode(),
                error.getErrorMsg());

    }

    @Override
    public void onADReceive() {
        Log.i("TbsReaderView", "onADReceive");

    }

    @Override
    public void onADExposure() {
        Log.i("TbsReaderView", "onADExposure");
    }

    @Override
    public void onADClosed() {
        Log.i("TbsReaderView", "onADClosed");
    }

    /**
     * Shows the interstitial as a popup only when getIAD has created one; otherwise it only shows
     * a toast asking to load first.
     */
    private void showAsPopup() {
        if (iad != null) {
            iad.showAsPopupWindow();
            Toast.makeText(UserActivity.this, "展示插屏广告 ！ ", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(UserActivity.this, "请加载广告后再进行展示 ！ ", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Starts true and is only ever set to false, by the location listener on a foreign fix. It
     * selects the coordinate label in the watermark and the coord_type of the map link, and stays
     * false for the rest of the process once changed.
     */
    static  boolean isguonei=true;

    /**
     * Destroys any previous interstitial before building a new one, so each call returns a fresh,
     * unloaded ad; onCreate calls loadAD on the result.
     */
    private UnifiedInterstitialAD getIAD() {
        if (iad != null) {
            iad.close();
            iad.destroy();
            iad = null;

        }
        if (iad == null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("tag_i1", "value_i1");
            map.put("tag_i2", "value_i2");

            iad = new UnifiedInterstitialAD(this, "YOUR_APP_ID", getPosIadID(), this);

        }
        return iad;

    }
    private UnifiedInterstitialAD iad;//插屏广告
    /**
     * Asks at run time only for the listed permissions that are not yet granted, under request
     * code 123, which onRequestPermissionsResult checks.
     */
    private void initPermission() {
        String permissions[] = {Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                // 下面是可选权限
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.BODY_SENSORS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION


        };

        // Keeps only the permissions that are still missing, so a second launch with everything
        // granted asks for nothing.
        ArrayList<String> toApplyList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.

            }
        }
        String tmpList[] = new String[toApplyList.size()];
        // With an empty list no request is made, so onRequestPermissionsResult is not called and
        // the activity simply carries on.
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }

    }
    /**
     * Returns false on the first denied entry; an empty result array counts as all granted.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // A foreign request code or any denial sends the user to this app's system settings page
        // and closes the activity, so the screen is only used with every requested permission
        // granted.
        if (permsRequestCode != 123 || !hasAllPermissionsGranted(grantResults)) {
            Toast.makeText(UserActivity.this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * 从服务器取出最新版块，有更新时保存到本地
     */
    private String getbankuaisFromSql() {
        // Runs on a worker thread, called from runnableGetbook. It sends the cached save time to
        // the server, which replies with isnew; only when isnew is "true" are the new text and
        // time stored, so an unchanged list costs no write. Any exception returns an empty string
        // rather than the cached text.
        SharedPreferences preferences=getSharedPreferences("data",Context.MODE_PRIVATE);
        String savetime=preferences.getString("savetime","");
        String savetext=preferences.getString("savetext","");
        username1=preferences.getString("user1","");
        String result=getJsonByInternet(url+"/getmsg.action?username="+username1+"bankuai&time="+savetime);
        try {
            JSONObject object=new JSONObject(result);
            if(object.getString("isnew").equals("true")){
                savetext=object.getString("savetext");
                String newtime=object.getString("savetime");
                // A reply that still holds the default prompt text is treated as no sections, so
                // it is stored and returned as empty.
                if(savetext.contains("点击左下角的“设置文本”按钮")) savetext="";
                SharedPreferences.Editor editor=preferences.edit();
                editor.putString("savetext",savetext);
                editor.putString("savetime",newtime);
                // commit writes synchronously, which is acceptable here because this code runs off
                // the UI thread.
                editor.commit();
            }
            return savetext;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Creates the dialog once with instance as its context and reuses it on later calls; it cannot
     * be cancelled by the user, so hideProgressdialog has to be called.
     */
    public static void showProgressDialog() {
        if (progressdialog == null) {
            progressdialog = new ProgressDialog(instance);
            progressdialog.setTitle("提示");
            progressdialog.setMessage("正在加载，请稍后。。。");
            progressdialog.setCancelable(false);
        }
        progressdialog.show();
    }

    public static void hideProgressdialog() {
        // Dismisses only a dialog that exists and is showing, so extra calls do nothing.
        if (progressdialog != null && progressdialog.isShowing()) {
            progressdialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search box exists only after initScreen, so an early resume just clears the shared
        // term.
        if (etsousuoci != null) {
            etsousuoci.setText("");
        }
        sousuoci = "";
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate so the shared location service stops calling
        // into a destroyed activity.
        locationService.unregisterListener(mListener);
        super.onDestroy();
    }

    /**
     * Turns each location fix into one text line and hands it to handler as message 41 (usable) or
     * -41 (retry).
     */
    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // 定位SDK已经定位并设置完成监听器，接下来等待获取定位信息。。。。。
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                where = location.getLocationWhere();//1为国内0为国外
                if(where==0){
                    isguonei=false;
                }
                // The line has five fields joined by "; ": latitude, longitude, address, place
                // description and altitude, for example "39.900000; 116.400000; <address>;
                // <description>; 50.0"; message 41 splits it on ";" by position.
                StringBuffer sb = new StringBuffer(256);
                // Six decimals are forced, and "#" allows no leading digit, so 39.9 becomes
                // "39.900000" and 0.5 becomes ".500000", which still parses as a double later.
                DecimalFormat df=new DecimalFormat("#.000000");
                sb.append(df.format(location.getLatitude()));// 纬度
                sb.append("; ");
                sb.append(df.format(location.getLongitude()));// 经度
                sb.append("; ");

                // String.valueOf turns a missing address into the text "null", which the check
                // below treats as no fix.
                sb.append(String.valueOf(location.getAddrStr()).trim());
                sb.append("; ");
                sb.append(String.valueOf(location.getLocationDescribe()).trim());// 位置语义化信息
                sb.append("; ");
                // Altitude is appended only for GPS fixes and for network fixes that carry it;
                // otherwise the line ends with "; ", so the fifth field is a single space and the
                // watermark leaves out the altitude.
                if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                    sb.append(location.getAltitude());

                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                    if (location.hasAltitude()) {// *****如果当前定位结果包含海拔信息，才调用该接口*****
                        sb.append(location.getAltitude());// 单位：米
                    }
                }
                // A coordinate of Double.MIN_VALUE (the SDK's value when it has none), or any
                // "null" in the text, counts as no fix and is sent as -41, which restarts
                // location.
                if (location.getLatitude()==Double.MIN_VALUE || location.getLongitude()==Double.MIN_VALUE || location.getLocationDescribe()==null ||sb.toString().contains("null")) {
                    Message message=handler.obtainMessage();
                    message.what=-41;//未获取到定位信息
                    message.obj= sb.toString();//将定位信息发送给handler
                    Log.i("ieliew", sb.toString());
                    handler.sendMessage(message);
                    return;
                } else {
                    Message message=handler.obtainMessage();
                    message.what=41;//获取到定位信息
                    message.obj= sb.toString();//获取到定位信息，将定位信息发送给handler
                    Log.i("ieliew", sb.toString());
                    handler.sendMessage(message);

                }

            }
        }
    };
    /**
     * 获取拍摄位置地图网址的短链接
     */
    Runnable runnableGetdwz=new Runnable() {

        // Shortens the long map link in cwz on this worker thread. Success posts 31 with the short
        // link; any exception posts -41, which restarts location and relabels the button to retry,
        // so the user has to confirm again.
        @Override
        public void run() {
            try {
                dwz=SinaDwz.getDwz(cwz);
            } catch (Exception e) {
                Message message=handler.obtainMessage();
                message.what=-41;
                message.obj=dwz;
                handler.sendMessage(message);
                return;
            }
            Log.i("ieliew","run dwz:"+ dwz);
            Message message=handler.obtainMessage();
            message.what=31;
            message.obj= dwz;//拍摄经纬度网址，发送给handler
            handler.sendMessage(message);

        }
    };
    /**
     * Base address for the server requests made by getbankuaisFromSql.
     */
    String url=MyApplication.serverUrl("https://server.example/gpsfly0");

    /**
     * The order matters: instance is set before anything that uses it, the location listener is
     * registered before any button can restart location, and both handlers exist before the worker
     * that posts message 2 is started at the end.
     */
    @Override
    protected void onCreate( final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before any content is set, and setContentView only
        // happens later in initScreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        instance=this;
        // Runtime permission requests only exist from Android M on; older systems grant them at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        }

        getIAD().loadAD();
        // The location service belongs to the application object and outlives this activity; only
        // the listener is tied to this screen.
        locationService = ((MyApplication) getApplication()).locationService;
        locationService.registerListener(mListener);
        try {
            // On an emulator speech is switched to online mode before it is initialised; any
            // failure here is only logged, so the screen still opens without speech.
            boolean ismoniqi=MainActivity.getIsmoniqi(UserActivity.this);
            if(ismoniqi)//判断是否是模拟器
            MyApplication.ttsMode = TtsMode.ONLINE;
            MyApplication.initialTts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The photo options dialog is built once here and reused by each showDialogOptions call,
        // so checkbox states and the entered address carry over between photos.
        View viewOptions = LayoutInflater.from(UserActivity.this).inflate(R.layout.layout_options, null,false);
        AlertDialog.Builder builderOptions = new AlertDialog.Builder(UserActivity.this)
                .setView(viewOptions);
        dialogOptions = builderOptions.create();
        buttonOptions=viewOptions.findViewById(R.id.buttonOptions);
        tvchongxindingwei=viewOptions.findViewById(R.id.tvchongxindingwei);
        // Sets the button label to the waiting text and restarts location; the listener then posts
        // 41 or -41, which changes the label again.
        tvchongxindingwei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonOptions.setText("等待定位");
                locationService.stop();
                locationService.start();
            }
        });
        etdizhi=viewOptions.findViewById(R.id.etdizhi);
        cbmingcheng=viewOptions.findViewById(R.id.cbzhaopianmingcheng);
        cbdizhi=viewOptions.findViewById(R.id.cbdizhi);
        cbjingweidu=viewOptions.findViewById(R.id.cbjingweidu);
        cbshijian=viewOptions.findViewById(R.id.cbshijian);
        cberweima=viewOptions.findViewById(R.id.cbdituerweima);

        // The button label works as its state. A label containing the waiting text or the retry
        // text only restarts location; any other label, such as the one set by message 41,
        // processes the saved photo.
        buttonOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonOptions.getText().toString().contains("等待")) {
                    Toast toast=Toast.makeText(instance.getApplicationContext(),"请检查GPS开关和网络开关是否已打开！",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    locationService.stop();
                    locationService.start();
                    return;
                }
                if (buttonOptions.getText().toString().contains("重新尝试定位")) {
                    locationService.stop();
                    locationService.start();
                    return;
                }
                try{
                    // Reads the photo that was taken from the shared save file and scales it
                    // before stamping.
                    String path=FileUtil.getSaveFile(instance).getAbsolutePath();
                    Bitmap orig=FileUtil.loadFromFile(path);
                    orig=ImageUtil.scaleTo1000(orig);
                    newbmp=orig;
                    // max is the longer side, raised to at least 1000, and sets the scale of every
                    // strip, font and offset below; for example, a 900×700 image gives max 1000.
                    int max=Math.max(orig.getWidth(), orig.getHeight());
                    if(max<1000) max=1000;
                    // With every checkbox cleared the image is only saved again as a full-quality
                    // JPEG, given coordinates and uploaded, with no strip added.
                    if(!cbmingcheng.isChecked() &&!  cbjingweidu.isChecked() && !cbdizhi.isChecked()&& !cbshijian.isChecked()
                            && !cberweima.isChecked()) {
                        File file=FileUtil.getSaveFile(instance);
                        if(file.exists()) file.delete();
                        FileOutputStream out=null;
                        try {
                            out=new FileOutputStream(file);
                            newbmp.compress(Bitmap.CompressFormat.JPEG, 100,out);
                            out.flush();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String path1=FileUtil.getSaveFile(instance).getAbsolutePath();
                        // The coordinates are written into the file after it has been saved, so a
                        // later save over the same file needs another call; each save path here
                        // does this.
                        WriteJingweiduTools.writeLatLonIntoJpeg(path1,Double.parseDouble(weidu),Double.parseDouble(jingdu));
                        Log.i("ieliew", "写入" + path1 + "," + weidu + "," + jingdu);
                        Log.i("ieliew", "没进入加蚊子水印");

                        // Leader accounts use a separate upload helper, but the object names
                        // follow the same "ducha_<id>_<group>_<requestCode>.jpg" pattern.
                        if(!userType.equals("lingdao")) {
                            if(requestCode<10){//要求照片
                                AliOss.uploadFile(path1, "ducha_" + id + "_" + "yaoqiu" + "_" + requestCode + ".jpg", requestCode);
                            }else if(requestCode<20){//进度照片
                                AliOss.uploadFile(path1, "ducha_" + id + "_" + "jindu" + "_" + requestCode + ".jpg", requestCode);
                            }else if(requestCode<30) {//完成照片
                                AliOss.uploadFile(path1, "ducha_" + id + "_" + "yishen" + "_" + requestCode + ".jpg", requestCode);
                            }
                        }else {
                            if(requestCode<10){//要求照片
                                AliOss.uploadFileLingdao(path1, "ducha_" + id + "_" + "yaoqiu" + "_" + requestCode + ".jpg", requestCode);
                            }else if(requestCode<20){//进度照片
                                AliOss.uploadFileLingdao(path1, "ducha_" + id + "_" + "jindu" + "_" + requestCode + ".jpg", requestCode);
                            }else if(requestCode<30) {//完成照片
                                AliOss.uploadFileLingdao(path1, "ducha_" + id + "_" + "yishen" + "_" + requestCode + ".jpg", requestCode);
                            }
                        }

                    }else {
                        Log.i("ieliew", "加编号水印总括号");
                        // A white strip is added under the image with a height of 200 per whole
                        // 800 of max: max 1000 gives 200 pixels, and max 1600 gives 400.
                        Bitmap filledBitmap = Bitmap.createBitmap(orig.getWidth(), orig.getHeight()+ max/800*200, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(filledBitmap);
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.FILL);
                        // 绘制白色背景
                        canvas.drawRect(0, 0, orig.getWidth(), orig.getHeight()+ max/800*200, paint);
                        // 在白色背景上绘制原始图像
                        canvas.drawBitmap(orig, 0, 0, null);
                        Paint paintRect = new Paint();
                        paintRect.setColor(Color.BLACK);
                        paintRect.setStyle(Paint.Style.STROKE);
                        paintRect.setStrokeWidth(5);
                        // 在图片边缘绘制黑框
                        canvas.drawRect(0, 0, filledBitmap.getWidth(), filledBitmap.getHeight(), paintRect);

                        String date = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", Calendar.getInstance().getTimeInMillis());
                        newbmp = filledBitmap;
                        // Font size is 10 per whole 1000 of max (10 for 1000–1999, 20 from 2000).
                        // Each stamped line gets its own last argument, scaled by max/800 (54, 41,
                        // 28, 15 and 2 when max is below 1600), so unchecked lines leave their
                        // place empty.
                        newbmp=ImageUtil.drawTextToLeftBottom(UserActivity.instance,newbmp,"",max/1000*10,Color.BLACK,2,max/800*54);
                        if (cbmingcheng.isChecked()) {
                            Log.i("ieliew", "加编号水印");
                            newbmp = ImageUtil.drawTextToLeftBottom(instance, newbmp, "任务编号："+id, max/1000*10, Color.BLACK, 2, max/800*54);
                        } else {
                            Log.i("ieliew", "没加编号水印");
                        }
                        if (cbdizhi.isChecked()) {
                            //第一步加当前地址水印
                            newbmp = ImageUtil.drawTextToLeftBottom(instance, newbmp, dizhi1.trim(), max/1000*10, Color.BLACK, 2, max/800*41);
                            //第二步加输入的地址水印
                            dizhi2 = etdizhi.getText().toString().trim();
                            newbmp = ImageUtil.drawTextToLeftBottom(instance, newbmp, dizhi2.trim(), max/1000*10, Color.BLACK, 2, max/800*28);
                        }
                        if (cbjingweidu.isChecked()) {
                            // The coordinate label follows isguonei, so a device that once had a
                            // foreign fix stamps the WGS84 label for the rest of the process.
                            if(isguonei) {
                                // haiba is a single space when the fix had no altitude, so after
                                // trimming it is empty and the altitude part is dropped.
                                if (haiba.trim().length() != 0) {
                                    newbmp = ImageUtil.drawTextToLeftBottom(instance, newbmp, "BD09ll经度:" + jingdu + " 纬度:" + weidu + " 海拔:" + haiba, max/1000*10, Color.BLACK, 2, max/800*15);
                                } else {
                                    newbmp = ImageUtil.drawTextToLeftBottom(instance, newbmp, "BD09ll经度:" + jingdu + " 纬度:" + weidu, max/1000*10, Color.BLACK, 2, max/800*15);
                                }
                            }else {
                                if (haiba.trim().length() != 0) {
                                    newbmp = ImageUtil.drawTextToLeftBottom(instance, newbmp, "WGS84经度:" + jingdu + " 纬度:" + weidu + " 海拔:" + haiba, max/1000*10, Color.BLACK, 2, max/800*15);
                                } else {
                                    newbmp = ImageUtil.drawTextToLeftBottom(instance, newbmp, "WGS84经度:" + jingdu + " 纬度:" + weidu, max/1000*10, Color.BLACK, 2,max/800*15);
                                }
                            }
                        }
                        if (cbshijian.isChecked()) {
                            newbmp = ImageUtil.drawTextToLeftBottom(instance, newbmp, date, max/1000*10, Color.BLACK, 2, max/800*2);
                        }
                        //在加二维码之前，先将数据保存一份
                        File file=FileUtil.getSaveFile(instance);
                        if(file.exists()) file.delete();
                        FileOutputStream out=null;
                        try {
                            out=new FileOutputStream(file);
                            newbmp.compress(Bitmap.CompressFormat.JPEG, 100,out);
                            out.flush();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String path1=FileUtil.getSaveFile(instance).getAbsolutePath();
                        WriteJingweiduTools.writeLatLonIntoJpeg(path1,Double.parseDouble(weidu),Double.parseDouble(jingdu));
                        Log.i("ieliew", "写入" + path1 + "," + weidu + "," + jingdu);
                        // Without the QR box the stamped file is uploaded at once; with it the
                        // upload waits for message 31, which extends and saves the image again
                        // first.
                        if(!cberweima.isChecked()) {
                            String path2=FileUtil.getSaveFile(instance).getAbsolutePath();

                            if(!userType.equals("lingdao")) {
                                if(requestCode<10){//要求照片
                                    AliOss.uploadFile(path2, "ducha_" + id + "_" + "yaoqiu" + "_" + requestCode + ".jpg", requestCode);
                                }else if(requestCode<20){//进度照片
                                    AliOss.uploadFile(path2, "ducha_" + id + "_" + "jindu" + "_" + requestCode + ".jpg", requestCode);
                                }else if(requestCode<30) {//完成照片
                                    AliOss.uploadFile(path2, "ducha_" + id + "_" + "yishen" + "_" + requestCode + ".jpg", requestCode);
                                }
                            }else {
                                if(requestCode<10){//要求照片
                                    AliOss.uploadFileLingdao(path2, "ducha_" + id + "_" + "yaoqiu" + "_" + requestCode + ".jpg", requestCode);
                                }else if(requestCode<20){//进度照片
                                    AliOss.uploadFileLingdao(path2, "ducha_" + id + "_" + "jindu" + "_" + requestCode + ".jpg", requestCode);
                                }else if(requestCode<30) {//完成照片
                                    AliOss.uploadFileLingdao(path2, "ducha_" + id + "_" + "yishen" + "_" + requestCode + ".jpg", requestCode);
                                }
                            }

                        }else {//要求进入二维码
                            try{//设置二维码参数
                                Log.i("ieliew", "进入二维码");
                                if(isguonei){
                                    // The long map link is built from weidu and jingdu, with a
                                    // coord_type that matches the coordinate label chosen above.
                                    cwz="http://api.map.baidu.com/marker?location="+weidu+","+jingdu.trim()+"&title=照片拍摄位置&content=bd09ll经度"+jingdu.trim()+"纬度"+weidu+"&output=html&coord_type=bd09ll&src=app.takepics";
                                }else {
                                    cwz="http://api.map.baidu.com/marker?location="+weidu+","+jingdu.trim()+"&title=照片拍摄位置&content=GPS经度"+jingdu.trim()+"纬度"+weidu+"&output=html&coord_type=wgs84&src=app.takepics";
                                }
                                Log.i("ieliew", cwz);
                                // The short-link request needs the network, so it runs on a worker
                                // thread and reports back through handler.
                                new Thread(runnableGetdwz).start();
                            }catch (Exception e){
                                Log.i("ieliew",e.getMessage());
                                e.printStackTrace();
                            }

                        }

                    }

                    // Reached on every path that throws nothing, including the QR path before its
                    // upload has happened; an exception leaves the dialog open.
                    dialogOptions.dismiss();

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        // Serves the photo flow on the UI thread: 41 fills the fields from a fix, 31 adds the QR
        // code and uploads, and -41 restarts location and sets the button label to retry.
        handler=new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 41:
                        // The text is split on ";" by position: 0 latitude, 1 longitude, 2
                        // address, 3 description, 4 altitude. Each field after the first keeps a
                        // leading space, for example " 116.400000", and jingdu is trimmed where it
                        // goes into the map link.
                        String dingweixinxi= (String) msg.obj;
                        Log.i("ieliew", dingweixinxi);

                        // Location is stopped once a usable fix is accepted, so later fixes cannot
                        // overwrite the fields while the user is filling in the dialog.
                        locationService.stop();
                        if (dingweixinxi.split(";")[3]!=null)etdizhi.setText(dingweixinxi.split(";")[3]);
                        dizhi2=dingweixinxi.split(";")[3];
                        if (dingweixinxi.split(";")[2]!=null)cbdizhi.setText("添加拍摄地址水印："+dingweixinxi.split(";")[2]);
                        dizhi1=dingweixinxi.split(";")[2];
                        if (dingweixinxi.split(";")[1]!=null) jingdu=dingweixinxi.split(";")[1];
                        if (dingweixinxi.split(";")[0]!=null) weidu=dingweixinxi.split(";")[0];
                        if (dingweixinxi.split(";")[4]!=null) haiba=dingweixinxi.split(";")[4];
                        // The confirm label makes the next button press process the photo instead
                        // of restarting location.
                        buttonOptions.setClickable(true);
                        buttonOptions.setText("确定");

                        break;
                    case 31:
                        dwz= (String) msg.obj;
                        Log.i("ieliew","获取到dwz:"+dwz);
                        try{
                            // Sizes come from the already stamped image. With max 1200 the QR side
                            // argument is 400-80 = 320, and the added strip is 400 + 20 = 420
                            // pixels, because 1200/3 is 400 and 1200/1000*20 is 20.
                            int max=Math.max(newbmp.getWidth(), newbmp.getHeight());
                            Bitmap bitmapBarCode = QRCode.createQRCode(dwz, max/3-max/1000*80);
                            Bitmap filledBitmap = Bitmap.createBitmap(newbmp.getWidth(), newbmp.getHeight()+ max/3+max/1000*20, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(filledBitmap);
                            Paint paint = new Paint();
                            paint.setColor(Color.WHITE);
                            paint.setStyle(Paint.Style.FILL);
                            // 绘制白色背景
                            canvas.drawRect(0, 0, newbmp.getWidth(), newbmp.getHeight()+ max/3+max/1000*20, paint);
                            // 在白色背景上绘制原始图像
                            canvas.drawBitmap(newbmp, 0, 0, null);
                            // 在新位置绘制二维码图片
                            canvas.drawBitmap(bitmapBarCode, newbmp.getWidth()/2-(max/3-80)/2, newbmp.getHeight()+max/1000*20, null);
                            // 创建画笔
                            Paint paintRect = new Paint();
                            paintRect.setColor(Color.BLACK);
                            paintRect.setStyle(Paint.Style.STROKE);
                            paintRect.setStrokeWidth(5);
                            // 在图片边缘绘制黑色框
                            canvas.drawRect(0, 0, filledBitmap.getWidth(), filledBitmap.getHeight(), paintRect);

                            newbmp=filledBitmap;
                            newbmp=ImageUtil.drawTextToLeftBottom(instance,newbmp,"扫码查看拍摄位置地图", max/1000*10, Color.BLACK, 2, max/1000*15);
                            newbmp=ImageUtil.drawTextToRightBottom(instance,newbmp,"by掌上任务督查V"+MainActivity.getVerName(instance),max/1000*10, Color.RED,2,max/1000*3);
                            Log.i("ieliew","字符尺寸为："+max/1000*12);
                            // The QR image replaces the stamped file at the same path, so the
                            // coordinates are written again before the upload.
                            File file=FileUtil.getSaveFile(instance);
                            if(file.exists()) file.delete();
                            FileOutputStream out=new FileOutputStream(file);
                            newbmp.compress(Bitmap.CompressFormat.JPEG, 100,out);
                            out.flush();
                            out.close();
                            String path1=FileUtil.getSaveFile(instance).getAbsolutePath();
                            WriteJingweiduTools.writeLatLonIntoJpeg(path1,Double.parseDouble(weidu),Double.parseDouble(jingdu));
                            Log.i("ieliew", "写入" + path1 + "," + weidu + "," + jingdu);
                            String path=FileUtil.getSaveFile(instance).getAbsolutePath();
                            if(!userType.equals("lingdao")) {
                                Log.i("ieliew", "上传带二维码的照片");
                                if(requestCode<10){//要求照片
                                    AliOss.uploadFile(path, "ducha_" + id + "_" + "yaoqiu" + "_" + requestCode + ".jpg", requestCode);
                                }else if(requestCode<20){//进度照片
                                    AliOss.uploadFile(path, "ducha_" + id + "_" + "jindu" + "_" + requestCode + ".jpg", requestCode);
                                }else if(requestCode<30) {//完成照片
                                    AliOss.uploadFile(path, "ducha_" + id + "_" + "yishen" + "_" + requestCode + ".jpg", requestCode);
                                }

                            }else {
                                Log.i("ieliew", "上传带二维码的照片");
                                if(requestCode<10){//要求照片
                                    AliOss.uploadFileLingdao(path, "ducha_" + id + "_" + "yaoqiu" + "_" + requestCode + ".jpg", requestCode);
                                }else if(requestCode<20){//进度照片
                                    AliOss.uploadFileLingdao(path, "ducha_" + id + "_" + "jindu" + "_" + requestCode + ".jpg", requestCode);
                                }else if(requestCode<30) {//完成照片
                                    AliOss.uploadFileLingdao(path, "ducha_" + id + "_" + "yishen" + "_" + requestCode + ".jpg", requestCode);
                                }
                            }

                        }catch (Exception e){
                            Toast.makeText(instance, "照片处理失败，请重试！", Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Used both by the listener when a fix is unusable and by the short-link
                    // worker on failure; in both cases location restarts and the button offers a
                    // retry.
                    case -41:
                        locationService.stop();
                        locationService.start();
                        buttonOptions.setClickable(true);
                        buttonOptions.setText("重新尝试定位");

                        break;
                }

            }

        };


        /**
         * 处理界面初始化、列表刷新和版块数据的消息
         */
        userActivityHandler=new Handler(){

            // Message 1 refreshes the pages, 2 builds the screen once the stored account has been
            // read, and 3 fills the section spinner from the server text.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        // initScreen calls setContentView and reads userType, so it runs here on
                        // the UI thread after runnableGetInfoFromShare has filled the account
                        // fields.
                        initScreen();
                        // The spoken user name follows the account type: the leader name for
                        // "lingdao", user1 for "ducha" and user2 for "zeren".
                        String tvxusername="";
                        if(userType.equals("lingdao")){//领导账户界面
                            tvxusername=usernamelingdao;//账号
                        } if(userType.equals("ducha")){//督查界面
                            tvxusername=username1;//账号
                        }
                        if( userType.equals("zeren")){//责任单位界面
                            tvxusername=username2;//账号
                        }
                        // Application-wide flags make the welcome speech and the password warning
                        // play once per process, not on each screen creation.
                        if(MyApplication.speakstart){
                            speak("欢迎使用掌上任务督查软件,当前登录的用户名是："+tvxusername);
                            MyApplication.speakstart=false;
                        }

                        // Responsible-unit and leader accounts whose stored password still equals
                        // the initial password literal are told to change it.
                        if(userType.equals("zeren") && (getSharedPreferences("data", Context.MODE_PRIVATE).getString("psw2","")).equals("123456") && MyApplication.canspeakmima){
                            speak("系统检测到您的密码仍然是初始密码，请尽快修改");
                            MyApplication.canspeakmima=false;
                        }
                        if(userType.equals("lingdao") && (getSharedPreferences("data", Context.MODE_PRIVATE).getString("pswlingdao","")).equals("123456") && MyApplication.canspeakmima){
                            speak("系统检测到您的密码仍然是初始密码，请尽快修改");
                            MyApplication.canspeakmima=false;
                        }
                        // The section fetch starts only after initScreen, because message 3 writes
                        // to spbankuai, which exists only once the layout is set.
                        new Thread(runnableGetbook).start();
                        // The push token is requested only after the push agent reports that its
                        // connection attempt has ended.
                        HMSAgent.connect(instance, new ConnectHandler()
                        {
                            @Override
                            public void onConnect(int rst)
                            {
                                Log.i("ieliew","HMS connect end:" + rst);
                                getToken();
                            }
                        });

                        break;

                    case 3:
                        // Example: "A;B；C" becomes "全部版块", "A", "B", "C"; both semicolon forms
                        // split, and empty pieces such as the one after a trailing ";" are
                        // skipped.
                        bankuais = msg.obj.toString();
                        spinnerData =  new ArrayList();
                        spinnerData.add("全部版块");
                        if (bankuais.trim().length() > 0) {
                            for (String banki : bankuais.split(";|；")) {
                                if (banki.length()>0) {
                                    spinnerData.add(banki);
                                }
                            }
                            // When the text is blank, the spinner keeps the single-entry list
                            // attached in initScreen, and clicking the spinner fetches again.
                            spbankuai.attachDataSource(spinnerData);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Fetches the section text on a worker thread and posts it as message 3; the spinner click
        // starts it again while the spinner holds only the default entry.
        runnableGetbook=new Runnable() {
            @Override
            public void run() {
                /**
                 * 从服务器取出最新版块
                 */
                String bankuais=getbankuaisFromSql();
                Message message=userActivityHandler.obtainMessage();
                message.what=3;
                message.obj=bankuais;
                userActivityHandler.sendMessage(message);

            }
        };
        // Reads the stored account fields on a worker thread, then posts message 2 so initScreen
        // runs on the UI thread with userType and the names already set.
        runnableGetInfoFromShare=new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences=getSharedPreferences("data",Context.MODE_PRIVATE);
                username1=preferences.getString("user1","");
                username2=preferences.getString("user2","");
                usernamelingdao=preferences.getString("userlingdao","");
                userType=preferences.getString("userType","");
                svipmessage=preferences.getString("svipmessage","");
                // One specific account name turns on MainActivity.isqianan, which shows the
                // section spinner and the side icon and hides the title.
                if(username1.equals("迁安市政府督查室")){
                    MainActivity.isqianan=true;
                }
                Message message=userActivityHandler.obtainMessage();
                message.what=2;
                userActivityHandler.sendMessage(message);
            }
        };
        new Thread(runnableGetInfoFromShare).start();



    }

    /**
     * Assigned in onCreate and started at its end; the worker it runs is what starts message 2.
     */
    Runnable runnableGetInfoFromShare;

    /**
     * 创建Excel导出文件
     * @param arrayList
     */
    public static void createExcel(ArrayList<TaskList> arrayList) {
        // Writes the task list to a fixed file and shares it, speaking the outcome; a null list
        // returns with nothing written. The export button calls it on the UI thread.
        isclicked=false;
        if (arrayList == null) {
            return;
        }
        // 标题
        String[] title = {"编号","交办时间","交办方式","工作要求","完成时限", "进展情况","责任单位","分管领导","情况说明","任务备注","领导批示",
                "最近更新时间","最近更新来源","督查单位","责任单位已交进度","督查单位更新内容时间","","","","","","",""
        };
        // The same file name is used for every export, so each export overwrites the previous one.
        File file = FileUtil.getExcelFile(MyApplication.application, "myExcel.xls");
        ExcelUtil.initExcel(file.getAbsolutePath(), title);
        // 填充数据
        ExcelUtil.writeObjListToExcel(arrayList, file.getAbsolutePath(), MyApplication.application);
        if (file == null) {
            MyApplication.speak(" 空");
        } else {
            if (file.exists()) {
                MyApplication.speak("已成功生成Excel表格，可分享到微信。");
                ShareFileUtils.shareFile(MyApplication.application, file);
            } else {
                MyApplication.speak(file.exists() + "");
            }
        }
    }

    /**
     * 显示催报单位名单设置界面
     */
    public void showDialogCuijindumingdan(){
        // Builds a new dialog each time it opens. The start time defaults to one week ago, and the
        // export button rebuilds the reminder list from the full task list and writes it to a
        // spreadsheet.
        View viewdialogCuijinduExcel = LayoutInflater.from(UserActivity.this).inflate(R.layout.cuijinduexcelmingdan_layout, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this)
                .setView(viewdialogCuijinduExcel);
        dialogCuijinduMingdan = builder.create();
        tvqishishijian=viewdialogCuijinduExcel.findViewById(R.id.tvqishishijian);
        tvdaochumingdan=viewdialogCuijinduExcel.findViewById(R.id.tvweibaojindumingdandaochu);
        inicpqishishijian();
        tvqishishijian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cpmingdanqishishijian.show(tvqishishijian.getText().toString());
            }
        });
        tvdaochumingdan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is passed to the export through the field, so when arrayTasklistAll is
                // null the list from an earlier build, or null on the first use, is what gets
                // exported.
                getArraylistMingdancuijinduAll();
                createExcelMingdan(arrayMingdancuijindu);
            }
        });
        dialogCuijinduMingdan.show();
    }

    /**
     * 从全部任务列表中生成催报名单
     * @return
     */
    private ArrayList<MingdanCuijindu> getArraylistMingdancuijinduAll(){
        // Lists, for each task that is not finished, every responsible unit whose latest reported
        // progress is older than the start time chosen in tvqishishijian, including units that
        // have never reported (time 0). The rows are sorted with MingdanCuijindu's own ordering.
        if(arrayTasklistAll==null) return null;
        arrayMingdancuijindu =new ArrayList<>();
        TaskList taskList;
        for(int i=0;i<arrayTasklistAll.size();i++){
            taskList=arrayTasklistAll.get(i);
            // Tasks whose status note contains either completion phrase are left out, as no
            // reminder is needed for them.
            if(taskList.qingkuangshuoming.contains("已完成")||taskList.qingkuangshuoming.contains("按期完成")) continue;
            String zerendanwei=taskList.zerendanwei;
            // The logged-in account name plus "_" is removed from each unit first; for example,
            // with username1 "X", "X_A;X_B" gives the units A and B.
            for (String danwei:zerendanwei.replaceAll(username1+"_","").split(";")) {//不同的账户，责任单位的名称加多个用户名，要替换掉
                if (danwei.trim().length() > 0) {
                        // A unit counts as having reported when a2 contains "●" followed by its
                        // name. Each "●<unit>→" segment of the unit is dated by the text after its
                        // first "§". When its latest report is earlier than the start time, one row
                        // with that time is added; otherwise nothing.
                        if (taskList.a2.contains("●" + danwei)) {//该单位在进度中出现了
                            // Example: with a2 "●A→p§T1●A→q§T2", unit A's latest time is the
                            // larger of T1 and T2. If a2 contains "●A" but no piece starts with
                            // "A→", the time stays 0 and the unit is listed as never reported.
                            String []danweijindus=taskList.a2.split("●");
                            long zuijintianbao=0;//该单位最近的填报时间
                            for(String danweijindu:danweijindus){
                                if(danweijindu.startsWith(danwei+"→")){//该责任单位有进度了，记录其填报时间
                                    zuijintianbao=Math.max(zuijintianbao,DateFormatUtils.str2Long(danweijindu.split("§")[1],true));
                                }
                            }
                            // Both sides are turned into milliseconds by the same helper, so the
                            // comparison is between instants; a unit that reported exactly at the
                            // start time is not listed.
                            if(zuijintianbao<DateFormatUtils.str2Long(tvqishishijian.getText().toString(),true))
                            {//如果最近填报时间在时间段之前，则记录
                                arrayMingdancuijindu.add( new MingdanCuijindu(danwei, taskList.id+"",zuijintianbao));
                            }

                        } else {//该单位在进度中没有出现
                            arrayMingdancuijindu.add(new MingdanCuijindu(danwei, taskList.id+"",0));

                        }

                }
            }
        }
         //排序
        Collections.sort(arrayMingdancuijindu);
        return arrayMingdancuijindu;
    }



    /**
     * 创建催报Excel导出文件
     * @param arrayList
     */
    public static void createExcelMingdan(ArrayList<MingdanCuijindu> arrayList) {
        // Works like createExcel, but writes the three reminder columns to its own fixed file,
        // which is overwritten on each export.
        isclicked=false;
        if (arrayList == null) {
            return;
        }
        // 标题
        String[] title = {"责任单位","任务编号","最近填报时间"};
        File file = FileUtil.getExcelFile(MyApplication.application, "催报名单.xls");
        ExcelUtil.initExcel(file.getAbsolutePath(), title);
        // 填充数据
        ExcelUtil.writeObjListToExcelMingdan(arrayList, file.getAbsolutePath(), MyApplication.application);
        if (file == null) {
            MyApplication.speak(" 空");
        } else {
            if (file.exists()) {
                MyApplication.speak("已成功生成催报名单，可分享到微信。");
                ShareFileUtils.shareFile(MyApplication.application, file);
            } else {
                MyApplication.speak(file.exists() + "");
            }
        }
    }

    /**
     * Sets up the start-time picker used by the reminder dialog; a chosen time is written back
     * into tvqishishijian, which getArraylistMingdancuijinduAll reads as its cutoff.
     */
    private void inicpqishishijian() {
        long beginTimestamp = DateFormatUtils.str2Long("2009-05-01 00:00", true);
        long endTimestamp = System.currentTimeMillis();
        // The default start is one week ago, and the picker allows dates from 2009-05-01 up to now.
        long secondTimestamp=endTimestamp-DateUtils.WEEK_IN_MILLIS;
        tvqishishijian.setText(DateFormatUtils.long2Str(secondTimestamp, true));
        cpmingdanqishishijian = new CustomDatePicker(UserActivity.this, new CustomDatePicker.Callback() {
            @Override
            public void onTimeSelected(long timestamp) {
                tvqishishijian.setText(DateFormatUtils.long2Str(timestamp, true));

            }
        }, beginTimestamp, endTimestamp);
        cpmingdanqishishijian.setCancelable(true);// 允许点击屏幕或物理返回键关闭
        cpmingdanqishishijian.setCanShowPreciseTime(true);// 显示时和分
        cpmingdanqishishijian.setScrollLoop(true);// 允许循环滚动
        cpmingdanqishishijian.setCanShowAnim(true);// 允许滚动动画
    }



    /**
     * Shows the reused options dialog and, for a real task, lays out objnames so that index n
     * holds the name uploaded with requestCode n; only slots 0–2, 10–12 and 20–22 get names.
     */
    public void showDialogOptions() {
        dialogOptions.show();
        if(id!=-1){

            objnames=new String[30];
            objnames[0]="ducha_"+id+"_yaoqiu_0.jpg";
            objnames[1]="ducha_"+id+"_yaoqiu_1.jpg";
            objnames[2]="ducha_"+id+"_yaoqiu_2.jpg";
            objnames[3]=null;
            objnames[4]=null;
            objnames[5]=null;
            objnames[6]=null;
            objnames[7]=null;
            objnames[8]=null;
            objnames[9]=null;
            objnames[10]="ducha_"+id+"_jindu_10.jpg";
            objnames[11]="ducha_"+id+"_jindu_11.jpg";
            objnames[12]="ducha_"+id+"_jindu_12.jpg";
            objnames[13]=null;
            objnames[14]=null;
            objnames[15]=null;
            objnames[16]=null;
            objnames[17]=null;
            objnames[18]=null;
            objnames[19]=null;
            objnames[20]="ducha_"+id+"_yishen_20.jpg";
            objnames[21]="ducha_"+id+"_yishen_21.jpg";
            objnames[22]="ducha_"+id+"_yishen_22.jpg";
            objnames[23]=null;
            objnames[24]=null;
            objnames[25]=null;
            objnames[26]=null;
            objnames[27]=null;
            objnames[28]=null;
            objnames[29]=null;
        }

    }

    /**
     * HTML built for the message dialog; isHaveNewNotRead also appends to it, and only
     * showDialogReadNews clears it.
     */
    String newsToShow="";
    /**
     * Time the messages were last opened, in milliseconds; entries received later count as unread.
     */
    long timeLastRead=0;
    /**
     * Shows the stored messages, unread ones in bold blue, then records the current time as the
     * last read time, so the icon refresh right after shows no new messages.
     */
    private void showDialogReadNews() {
        newsToShow="";
        View viewReadNews= LayoutInflater.from(UserActivity.this).inflate(R.layout.layout_readnews_dialog,null,false);
        tvmsg=viewReadNews.findViewById(R.id.tvnews);
        btreadnews=viewReadNews.findViewById(R.id.btnews);
        AlertDialog.Builder builder=new AlertDialog.Builder(UserActivity.this)
                .setView(viewReadNews);
        dialogReadNews=builder.create();
        dialogReadNews.show();
        btreadnews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMsgIcon();
                dialogReadNews.dismiss();
            }
        });
        SharedPreferences  preferences= MyApplication.application.getSharedPreferences("data", Context.MODE_PRIVATE);
        String usertype=preferences.getString("userType","");
        String user1=preferences.getString("user1","");
        String user2=preferences.getString("user2","");
        String userlingdao="";
        String username="";
        // Messages and the read time are stored under a key that starts with the account:
        // "user1_user2" for responsible units and user1 for the supervision account.
        if(usertype.equals("zeren")){
           username=user1+"_"+user2;
        }
        if(usertype.equals("lingdao")){
            username=userlingdao;
        }
        if(usertype.equals("ducha")){
            username=user1;
        }
        String news=preferences.getString(username+".news","");
        timeLastRead=preferences.getLong(username+".timeLastRead",0);

        if(news.trim().length()>0){
            int i=0;
            // Stored entries look like "●<millis>◆<text>"; the counter i also advances on empty
            // pieces, so at most the first 63 pieces are looked at.
            for (String newi:news.split("●")) {
                if (newi.length()> 0) {
                    if (i < 63) {
                        String []newinfo=newi.split("◆");
                        Date dt = new Date(Long.parseLong(newinfo[0]));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");//格式转化
                        String shouxinshijian = sdf.format(dt);
                        // An entry is highlighted only when its receive time is strictly later
                        // than the last read time; an entry received in the same millisecond
                        // counts as read.
                        if (Long.parseLong(newinfo[0]) > timeLastRead) {
                            newsToShow += "<br>●<font color=\"blue\"><b>" + newinfo[1] +"</b></font>(收信时间："+shouxinshijian+")";
                        } else {
                            newsToShow += "<br>●" + newinfo[1] +"(收信时间："+shouxinshijian+")";
                        }
                    } else {
                        break;
                    }
                }
                i++;
            }
        }
        tvmsg.setText(Html.fromHtml(newsToShow));
        SharedPreferences.Editor editor=preferences.edit();
        // Everything is marked read as soon as the dialog opens, so the setMsgIcon call just
        // after shows the still icon.
        editor.putLong(username+".timeLastRead",System.currentTimeMillis());
        editor.commit();

        setMsgIcon();
    }

    /**
     * Returns true as soon as one stored entry is newer than the last read time, without reading
     * the rest; it also refreshes the timeLastRead field and appends to newsToShow as it goes.
     */
    private boolean isHaveNewNotRead(){
        SharedPreferences preferences = MyApplication.application.getSharedPreferences("data", Context.MODE_PRIVATE);
        String usertype=preferences.getString("userType","");
        String user1=preferences.getString("user1","");
        String user2=preferences.getString("user2","");
        String userlingdao="";
        String username="";
        if(usertype.equals("zeren")){
            username=user1+"_"+user2;
        }
        if(usertype.equals("lingdao")){
            username=userlingdao;
        }
        if(usertype.equals("ducha")){
            username=user1;
        }
        String news=preferences.getString(username+".news","");
         timeLastRead=preferences.getLong(username+".timeLastRead",0);
        if(news.trim().length()>0){
            for (String newi:news.split("●")){
                if(newi.length()>0){
                    String []newinfo=newi.split("◆");
                    Date dt = new Date(Long.parseLong(newinfo[0]));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");//格式转化
                    String shouxinshijian = sdf.format(dt);
                    if(Long.parseLong( newinfo[0])>timeLastRead){
                        newsToShow+="<br>●<font color=\"blue\"><b>"+newinfo[1] +"</b></font>(收信时间："+shouxinshijian+")";
                        return true;
                    }else {
                        newsToShow+="<br>●"+newinfo[1] +"(收信时间："+shouxinshijian+")";
                    }

                }
            }
        }
        return false;
    }

    /**
     * Selects a section by its index in spinnerData; the "all sections" entry clears the filter,
     * and the pages are redrawn only outside settings mode.
     */
    public void setSpinner(int selectIndex) {
        spbankuai.setSelectedIndex(selectIndex);
        bankuai = spinnerData.get(selectIndex);
        if(bankuai.equals("全部版块")) bankuai="";
        if (!isSet) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the whole screen after the account fields are known: orientation, toolbar buttons and
     * their listeners, the section spinner and a set of pages that depends on userType. It must
     * run on the UI thread after runnableGetInfoFromShare, since almost every branch reads
     * userType.
     */
    public void initScreen() {

        // Leader accounts get a portrait screen; every other account type gets landscape.
        if(userType.equals("lingdao")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.userlayout);
        ibshouce=findViewById(R.id.ibshouce);
        ibshouce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://mp.weixin.qq.com/s/iwVBD2rO0B2_xOSI34XF0A");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        etsousuoci=findViewById(R.id.etsousuoci);
        ibsearch=findViewById(R.id.ibsearch);
        ibquxiao=findViewById(R.id.ibquxiao);
        ivcuijinduexcelmingdan=findViewById(R.id.ivcuijindumingdanexcel);
        // The reminder export button is shown only to the supervision account.
        if(userType.equals("ducha")) ivcuijinduexcelmingdan.setVisibility(View.VISIBLE);
        ivcuijinduexcelmingdan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogCuijindumingdan();
            }
        });
        ivexcel=findViewById(R.id.ivexcel);
        // On an emulator the export shows a message dialog and stops; otherwise it writes
        // arrayTaskListForExcel at once on the UI thread.
        ivexcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(UserActivity.instance)
                        .setTitle(MainActivity.getAppName(UserActivity.instance.getApplicationContext()) + "V" + MainActivity.getVerName(UserActivity.instance.getApplicationContext()))
                        .setMessage("模拟器不能使用导出功能！")
                        .setIcon(R.drawable.icon35)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).create();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, 2020);
                calendar.set(Calendar.MONTH, 8);
                calendar.set(Calendar.DAY_OF_MONTH, 20);
                Calendar calendarnow = Calendar.getInstance();
                isclicked = true;
                boolean ismoniqi = MainActivity.getIsmoniqi(UserActivity.this);
                if (ismoniqi) {
                    dialog.show();
                    return;
                }
                createExcel(arrayTaskListForExcel);
            }
        });

        // Spreadsheet export is offered to supervision and responsible-unit accounts only.
        if(userType.equals("ducha") || userType.equals("zeren") ){
            ivexcel.setVisibility(View.VISIBLE);
        }else {
            ivexcel.setVisibility(View.GONE);
        }
        ibshuaxin=findViewById(R.id.ibshuaxin);
        ibadd=findViewById(R.id.ibadd);
        ibadd.setVisibility(View.GONE);
        ibquxiao.setVisibility(View.GONE);
        ivmsg=findViewById(R.id.ivmsg);
        ibtongji=findViewById(R.id.ibtongji);
        etsousuoci.setVisibility(View.GONE);
        iconQiananducha35=findViewById(R.id.ivicon);
        if(MainActivity.isqianan){
            iconQiananducha35.setVisibility(View.VISIBLE);
        }
        // The add button appears only for leader accounts whose svipmessage is not "f"; every
        // other account gets the message icon instead.
        if(userType.equals("lingdao")) {
            if(!svipmessage.equals("f")){
                ibadd.setVisibility(View.VISIBLE);
            }

            ivmsg.setVisibility(View.GONE);
        }else {
            ibadd.setVisibility(View.GONE);
            ivmsg.setVisibility(View.VISIBLE);
            setMsgIcon();
        }
        // The add button is only visible for leader accounts, so the current page can be treated
        // as a LingdaoFragment here.
        ibadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LingdaoFragment) mFragments.get(indexFragment)).showAddTaskDialog();
            }
        });
        ivmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogReadNews();
            }
        });

        iconQiananducha35.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog;
                if(userType.equals("lingdao")){
                    alertDialog = new AlertDialog.Builder(UserActivity.instance)
                            .setTitle(MainActivity.getAppName(UserActivity.instance.getApplicationContext()) + "V" + MainActivity.getVerName(UserActivity.instance.getApplicationContext()))
                            .setMessage("感谢您的使用，欢迎提供意见建议！\n\n软件bug可反馈至：\n邮箱：feedback@mail.example")
                            .setIcon(R.drawable.icon35)
                            .setPositiveButton("明白", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).create();
                }else {
                    alertDialog = new AlertDialog.Builder(UserActivity.instance)
                            .setTitle(MainActivity.getAppName(UserActivity.instance.getApplicationContext()) + "V" + MainActivity.getVerName(UserActivity.instance.getApplicationContext()))
                            .setMessage("软件开发：张三\n感谢您的使用，欢迎提供意见建议！\n软件问题可反馈至：\n电话：00000000000")
                            .setIcon(R.drawable.icon35)
                            .setPositiveButton("明白", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).create();
                }
                alertDialog.show();
            }
        });
        spbankuai=findViewById(R.id.spbankuai);
        if(!MainActivity.isqianan) {
            spbankuai.setVisibility(View.GONE);
        }
        // The spinner starts with only the "all sections" entry until message 3 brings the server
        // list.
        spinnerData = new ArrayList();
        spinnerData.add("全部版块");
        spbankuai.attachDataSource(spinnerData);
        spbankuai.setBackgroundResource(R.drawable.textview_round_border);
        spbankuai.setTextColor(Color.WHITE);
        spbankuai.setTextSize(12);
        spbankuai.setBackgroundColor(Color.RED);
        // While only the default entry exists, clicking the spinner starts another fetch, which
        // also covers a first fetch that returned nothing.
        spbankuai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (spinnerData.size() <= 1) {
                    new Thread(runnableGetbook).start();
                }
            }
        });
        // Stores and speaks the chosen section, then reloads the current page; for non-leader
        // accounts pages 7 and 8 are not task lists and are skipped.
        spbankuai.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(NiceSpinner parent, View view, int position, long id) {

                bankuai = spinnerData.get(position);
                speak(bankuai);
                if(bankuai.equals("全部版块")) bankuai="";

                if (!isSet) {

                    if(userType.equals("lingdao")) {
                        ((LingdaoFragment) mFragments.get(indexFragment)).freshTasklist();
                    }else if(indexFragment<=6) {//第7、8页是单位和领导账户页
                        ((ViewallFragment) mFragments.get(indexFragment)).freshTasklist();
                    }
                    adapter.notifyDataSetChanged();
                }
            }


            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvtitle =findViewById(R.id.titlettext);
        ibset=findViewById(R.id.ibset);
        ibback=findViewById(R.id.ibback);
        ibback.setVisibility(View.GONE);
        if(!MainActivity.isqianan) {
            tvtitle.setVisibility(View.VISIBLE);
        }
        if(userType.equals("lingdao")){
            tvtitle.setTextSize(22);
            tvtitle.setText(usernamelingdao+"已登录");
        }else if(userType.equals("zeren")){
            tvtitle.setTextSize(17);
            tvtitle.setText(username1+username2+"已登录");

        }else if(userType.equals("ducha")){
            tvtitle.setTextSize(22);
            tvtitle.setText(username1+"已登录");

        }
        // Asks the current page to show its chart dialog, using the page class that matches the
        // account type.
        ibtongji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isshowpreview=true;

                if(userType.equals("lingdao")) {
                    ((LingdaoFragment) mFragments.get(indexFragment)).showPreviewDialog();
                }else {
                    ((ViewallFragment) mFragments.get(indexFragment)).showPreviewDialog();
                }
                MyApplication.speak("显示统计图表");
            }
        });
        // Sets the application flag for spoken notes and the reload flags before the current page
        // reloads its list.
        ibshuaxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.canspeakpishiandjindu=true;
                isshuaxin=true;
                if(userType.equals("lingdao")) {
                    isreload=true;
                    ((LingdaoFragment) mFragments.get(indexFragment)).freshTasklist1();
                }else {
                    MyApplication.speak("刷新当前列表");
                    isreload=true;
                    ((ViewallFragment)mFragments.get(indexFragment)).freshTasklist1();
                }

            }
        });
        // Swaps the toolbar for the search box; the cancel button swaps it back and clears the
        // text, which also clears the filter through the watcher.
        ibsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ibsearch.setVisibility(View.GONE);
                ibadd.setVisibility(View.GONE);
                ibtongji.setVisibility(View.GONE);
                ibshuaxin.setVisibility(View.GONE);
                etsousuoci.setText("");
                etsousuoci.setVisibility(View.VISIBLE);
                ibquxiao.setVisibility(View.VISIBLE);
                MyApplication.speak("请输入筛选词");
            }
        });
        ibquxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ibsearch.setVisibility(View.VISIBLE);
                if(userType.equals("lingdao")) {
                    if(!svipmessage.equals("f")){
                        ibadd.setVisibility(View.VISIBLE);
                    }
                }
                ibtongji.setVisibility(View.VISIBLE);
                ibshuaxin.setVisibility(View.VISIBLE);
                etsousuoci.setText("");
                etsousuoci.setVisibility(View.GONE);
                ibquxiao.setVisibility(View.GONE);
            }
        });
        /**
         * 侦测搜索编辑框的输入操作
         */
        etsousuoci.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Each change updates the shared sousuoci and asks the current page to refresh, so
            // filtering happens as the user types; nothing refreshes in settings mode or on pages
            // 7 and 8.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                sousuoci=charSequence.toString();//获取到文本编辑框中的字符
                if(userType.equals("lingdao")){
                    if (!isSet) {
                        ((LingdaoFragment) mFragments.get(indexFragment)).runInUiThreadFresh();
                    }
                }else {
                    if (!isSet && indexFragment<=6) {
                        ((ViewallFragment) mFragments.get(indexFragment)).runInUiThreadFresh();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Enters settings mode: hides the task toolbar, stores the current titles and pages in the
        // backup fields and shows a single ManagerFragment page. The stores must happen before the
        // assignments so back can restore them.
        ibset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivexcel.setVisibility(View.GONE);
                ibquxiao.setVisibility(View.GONE);
                etsousuoci.setVisibility(View.GONE);
                ibsearch.setVisibility(View.GONE);
                ibshuaxin.setVisibility(View.GONE);
                ibtongji.setVisibility(View.GONE);
                ivmsg.setVisibility(View.GONE);
                if(userType.equals("lingdao")) {
                    ibadd.setVisibility(View.GONE);
                }
                isSet = true;
                tvtitle.setText("          用户设置");
                ibback.setVisibility(View.VISIBLE);
                ibset.setVisibility(View.GONE);
                spbankuai.setVisibility(View.GONE);
                titlesbackup = titles;
                titles = new String[]{"用户设置"};
                mFragmentsbackup = mFragments;
                mFragments = new ArrayList<>();
                mFragments.add(new ManagerFragment());
                freshPages();
                if(MainActivity.isqianan){
                    iconQiananducha35.setVisibility(View.GONE);
                }
            }
        });
        // Leaves settings mode by restoring the stored titles and pages, going back to the first
        // page and clearing the search term before rebuilding the pager.
        ibback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(userType.equals("ducha") || userType.equals("zeren")){
                    ivexcel.setVisibility(View.VISIBLE);
                }else {
                    ivexcel.setVisibility(View.GONE);
                }
                ibquxiao.setVisibility(View.GONE);
                etsousuoci.setVisibility(View.GONE);
                etsousuoci.setText("");
                ibsearch.setVisibility(View.VISIBLE);
                ibshuaxin.setVisibility(View.VISIBLE);
                ibtongji.setVisibility(View.VISIBLE);
                if(userType.equals("lingdao")) {
                    if(!svipmessage.equals("f")){
                        ibadd.setVisibility(View.VISIBLE);
                    }
                }
                isSet = false;
                if(userType.equals("lingdao")){//领导账户界面
                    spbankuai.setVisibility(View.VISIBLE);
                    tvtitle.setTextSize(22);
                    tvtitle.setText(usernamelingdao+"已登录");
                }else if(userType.equals("zeren")){
                    ivmsg.setVisibility(View.VISIBLE);
                    spbankuai.setVisibility(View.VISIBLE);
                    tvtitle.setTextSize(22);
                    tvtitle.setText(username1+username2+"已登录");

                }else if(userType.equals("ducha")){//督查界面
                    ivmsg.setVisibility(View.VISIBLE);
                    spbankuai.setVisibility(View.VISIBLE);
                    tvtitle.setTextSize(22);
                    tvtitle.setText(username1+"已登录");
                }

                ibset.setVisibility(View.VISIBLE);
                ibback.setVisibility(View.GONE);
                titles = titlesbackup;
                mFragments = mFragmentsbackup;
                indexFragment = 0;
                sousuoci = "";
                freshPages();
            }
        });

        // Tab names for each account type; they must match the number and order of pages created
        // below, because the page listener reads titles[i] as the filter for page i.
        if(userType.equals("zeren")){//责任单位界面
            titles  = new String[]{"全部任务", "待办任务","正常推进","进度滞后", "按期完成", "超期未完成","超期已完成"};
        }
        else if(userType.equals("ducha")){//督查界面
            titles  = new String[]{"全部任务", "待办任务","正常推进","进度滞后", "按期完成", "超期未完成","超期已完成",  "责任单位","领导账户"};
        }
        else if(userType.equals("lingdao")){//领导账户界面
            titles  = new String[]{  "正常推进","进度滞后", "已完成","全部任务"};
        }
        mViewPager =findViewById(R.id.viewpager);
        mTabLayout =findViewById(R.id.tablayout);
        mTitles = new ArrayList<>();
        for (int i =0; i <titles.length; i++) {
            mTitles.add(titles[i]);
        }

    // Non-leader accounts get seven task pages whose filter is empty for "all" and the tab name
    // for pages 1–6; supervision accounts get two more pages for units and leader accounts.
    if(!userType.equals("lingdao")){//如果不是领导账户登录
            mFragments = new ArrayList<>();
            mFragments.add(new ViewallFragment());
            mFragments.add(new ViewallFragment());
            mFragments.add(new ViewallFragment());
            mFragments.add(new ViewallFragment());
            mFragments.add(new ViewallFragment());
            mFragments.add(new ViewallFragment());
            mFragments.add(new ViewallFragment());//增加第七页
            if(userType.equals("ducha")){//如果是督查账户登录，还需要增加两页“责任单位”、“领导账户”
                mFragments.add(new user2listFragment());
            }
            if(userType.equals("ducha")){//如果是督查账户登录，还需要增加两页“责任单位”、“领导账户”
                mFragments.add(new user2listFragment());
            }
            for (int i = 0; i<=6; i++) {
                if(i==0){
                    ((ViewallFragment) mFragments.get(i)).qksm="";
                }
                if(i<=6 && i>=1) {
                    ((ViewallFragment) mFragments.get(i)).qksm=titles[i];
                }
            }
    }
        // Pages 7 and 8 share one class, and islingdao tells them apart: false lists responsible
        // units, true lists leader accounts.
        if(userType.equals("ducha")) {
            ((user2listFragment)mFragments.get(7)).islingdao=false;
            ((user2listFragment)mFragments.get(8)).islingdao=true;
        }


        // Leader accounts get four pages: the first three filter by their tab names, and the last,
        // "all tasks", uses an empty filter.
        if(userType.equals("lingdao")) {//领导账户登录会再创建四页
            mFragments = new ArrayList<>();
            mFragments.add(new LingdaoFragment());
            mFragments.add(new LingdaoFragment());
            mFragments.add(new LingdaoFragment());
            mFragments.add(new LingdaoFragment());
            for (int i = 0; i<=3; i++) {
                if(i==3){
                    ((LingdaoFragment) mFragments.get(i)).qksm="";
                }
                if(i<=2 && i>=0) {
                    ((LingdaoFragment) mFragments.get(i)).qksm=titles[i];
                }
            }
        }


        // The adapter is static so message 1 can notify it; setupWithViewPager takes the tab
        // labels from the adapter.
        adapter = new FragmentAdapter(getSupportFragmentManager(), mFragments, mTitles);
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //1.页面在滑动的时候回执行的方法
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            //2.滑动到哪个页面的时候执行的方法
            @Override
            public void onPageSelected(int i) {
                // Outside settings mode, each page change records the new index, resets that
                // page's filter from titles and reloads it. Moving to page 7 or above hides
                // search, chart and refresh, and moving back from there shows them again.
                if (!isSet) {
                    indexFragment = i;
                    if (!userType.equals("lingdao")) {
                        if(i==0){
                            ((ViewallFragment) mFragments.get(i)).qksm="";
                            ((ViewallFragment) mFragments.get(i)).freshTasklist();
                        }
                        if(i<=6 && i>=1){
                            ((ViewallFragment) mFragments.get(i)).qksm=titles[i];
                            ((ViewallFragment) mFragments.get(i)).freshTasklist();
                        }
                        if(i>=7){
                            ibsearch.setVisibility(View.GONE);
                            ibquxiao.setVisibility(View.GONE);
                            ibtongji.setVisibility(View.GONE);
                            ibshuaxin.setVisibility(View.GONE);
                            etsousuoci.setVisibility(View.GONE);
                            etsousuoci.setText("");
                        }else {
                            if(indexBefore>=7){
                                etsousuoci.setText("");
                                ibsearch.setVisibility(View.VISIBLE);
                                ibtongji.setVisibility(View.VISIBLE);
                                ibshuaxin.setVisibility(View.VISIBLE);
                            }
                        }
                        indexBefore=i;
                    } else {
                        if(i==3){
                            ((LingdaoFragment) mFragments.get(i)).qksm="";
                            ((LingdaoFragment) mFragments.get(i)).freshTasklist();
                        }
                        if(i<3){
                            ((LingdaoFragment) mFragments.get(i)).qksm=titles[i];
                            ((LingdaoFragment) mFragments.get(i)).freshTasklist();
                        }
                    }
                }
            }

            //3.滑动状态改变时候执行的方法，平常用户不做处理
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        if(!MainActivity.isqianan) {
            spbankuai.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the animated icon when isHaveNewNotRead finds an unread message and the still icon
     * otherwise.
     */
    public void setMsgIcon() {
        Log.i("ieliew","进入设置新消息图标");
        if(isHaveNewNotRead()) {
            Log.i("ieliew","有新消息");
            Glide.with(UserActivity.this)
                    .asGif()
                    .load(R.drawable.msg25gif)
                    .into(ivmsg);
        }else{
            Glide.with(UserActivity.this)
                    .asBitmap()
                    .load(R.drawable.msg25)
                    .into(ivmsg);
            Log.i("ieliew"," 没有新消息");
        }
    }

    /**
     * Outside settings mode back asks for confirmation and starts MainActivity with the "exit"
     * extra; in settings mode it restores the toolbar, titles and pages like ibback, but leaves
     * the search term as it is.
     */
    @Override
    public void onBackPressed() {
        if (!isSet) {
            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            builder.setIcon(R.drawable.icon35);
            builder.setTitle("提示");
            builder.setMessage("确定要退出软件吗？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent=new Intent(instance,MainActivity.class);
                    intent.putExtra("exit",true);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } else {
            if(userType.equals("ducha") || userType.equals("zeren")){
                ivexcel.setVisibility(View.VISIBLE);
            }else {
                ivexcel.setVisibility(View.GONE);
            }
            if(!userType.equals("lingdao")) {
                ivmsg.setVisibility(View.VISIBLE);
            }
            ibquxiao.setVisibility(View.GONE);
            etsousuoci.setVisibility(View.GONE);
            etsousuoci.setText("");
            ibsearch.setVisibility(View.VISIBLE);
            spbankuai.setVisibility(View.VISIBLE);
            ibshuaxin.setVisibility(View.VISIBLE);
            ibtongji.setVisibility(View.VISIBLE);
            if(userType.equals("lingdao")) {
                if(!svipmessage.equals("f")){
                    ibadd.setVisibility(View.VISIBLE);
                }
            }
            isSet = false;
            if(userType.equals("lingdao")){//领导账户界面
                tvtitle.setTextSize(22);
                tvtitle.setText(usernamelingdao+"已登录");
            }else if(userType.equals("zeren")){
                tvtitle.setTextSize(15);
                tvtitle.setText(username1+username2+"已登录");

            }else if(userType.equals("ducha")){//督查界面
                tvtitle.setTextSize(22);
                tvtitle.setText(username1+"已登录");
            }
            ibset.setVisibility(View.VISIBLE);
            ibback.setVisibility(View.GONE);
            titles = titlesbackup;
            mFragments = mFragmentsbackup;
            indexFragment = 0;
            freshPages();

        }

    }

    /**
     * Passes the text on to the application's speech helper.
     */
    void speak(String s) {
        MyApplication.speak(s);
    }

    /**
     * Rebuilds the tab titles and a new adapter from the current titles and mFragments, so the
     * lists must already hold matching content when it is called. It also adds a page listener,
     * which does nothing while isSet is true.
     */
    void freshPages() {
        mTitles = new ArrayList<>();
        for (int i =0; i <titles.length; i++) {
            mTitles.add(titles[i]);
        }
        adapter = new FragmentAdapter(getSupportFragmentManager(), mFragments, mTitles);
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //1.页面在滑动的时候回执行的方法
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            //2.滑动到哪个页面的时候执行的方法
            @Override
            public void onPageSelected(int i) {
                if (!isSet) {
                    indexFragment = i;
                    if (!userType.equals("lingdao")) {
                        if(i==0){
                            ((ViewallFragment) mFragments.get(i)).qksm="";
                            ((ViewallFragment) mFragments.get(i)).freshTasklist();
                        }
                        if(i<=6 && i>=1){
                            ((ViewallFragment) mFragments.get(i)).qksm=titles[i];
                            ((ViewallFragment) mFragments.get(i)).freshTasklist();
                        }
                    } else {
                        if(i==3){
                            ((LingdaoFragment) mFragments.get(i)).qksm="";
                            ((LingdaoFragment) mFragments.get(i)).freshTasklist();
                        }
                        if(i<3){
                            ((LingdaoFragment) mFragments.get(i)).qksm=titles[i];
                            ((LingdaoFragment) mFragments.get(i)).freshTasklist();
                        }
                        if(i>=7){
                            ibsearch.setVisibility(View.GONE);
                            ibquxiao.setVisibility(View.GONE);
                            etsousuoci.setVisibility(View.GONE);
                            etsousuoci.setText("");
                        }else {
                            if(indexBefore>=7){
                                etsousuoci.setText("");
                                ibsearch.setVisibility(View.VISIBLE);
                                ibtongji.setVisibility(View.VISIBLE);
                                ibshuaxin.setVisibility(View.VISIBLE);
                            }
                        }
                        indexBefore=i;
                    }
                }
            }

            //3.滑动状态改变时候执行的方法，平常用户不做处理
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        if(!MainActivity.isqianan) {
            spbankuai.setVisibility(View.GONE);
        }

        iconQiananducha35=findViewById(R.id.ivicon);
        if(MainActivity.isqianan){
            iconQiananducha35.setVisibility(View.VISIBLE);
        }
    }

    // 请求网址并读取服务器返回的文本
    public static String getJsonByInternet(String path) {
        // Chinese characters are percent-encoded before the URL is built. A 200 reply returns the
        // body decoded as UTF-8; any other status only logs the error body and returns null, as
        // does any IOException.
        try {
            String str2 = encode(path.trim());//进行转编码
            URL url = new URL(str2.trim());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // getResponseCode performs the request itself, so this call blocks and has to run off
            // the UI thread.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
                InputStream is =conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while(-1 != (len = is.read(buffer))){
                    bos.write(buffer, 0, len);
                    bos.flush();
                }
                Log.i("ieliew","运行到此001");
                return bos.toString("utf-8");
            }else{
                Log.i("ieliew","运行到此004"+conn.getResponseCode());
                InputStream is = conn.getErrorStream();
                if(is==null) return null;//没有错误内容
                BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                while((line = br.readLine())!=null){
                    buffer.append(line);
                    buffer.append("\r\n");
                }
                Log.i("ieliew",buffer.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("ieliew","运行到此002");
        }
        Log.i("ieliew","运行到此003");
        return null;
    }


    /**
     * Requests the push token and only logs the result code; the token itself is not handled here.
     */
    private void getToken()
    {
        Log.i("ieliew","get token: begin");
        HMSAgent.Push.getToken(new GetTokenHandler()
        {
            @Override
            public void onResult(int rtnCode)
            {
                Log.i("ieliew", "get token: end" + rtnCode);
            }
        });
    }
    /**
     * Each Chinese character found is replaced everywhere in the text by its UTF-8 percent-escape;
     * a repeated character is already gone when it is found again, so it is encoded once. ASCII
     * text, spaces included, passes through unchanged.
     */
    public static String encode(String url) {
        try {
            // 中文正则
            Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
            Matcher m = p.matcher(url);
            while (m.find()){
                String tmp = m.group();
                url = url.replaceAll(tmp, URLEncoder.encode(tmp,"UTF-8"));
            }
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Supplies the ad position id passed to the interstitial constructor in getIAD.
     */
    private String getPosIadID() {
        return "YOUR_POS_ID";
    }

}
