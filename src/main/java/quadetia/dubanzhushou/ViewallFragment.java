/*
 * Shows the user's tasks, fetched as JSON from the server, as a filtered and sorted list, and lets
 * the user open one in a full-screen dialog to view, edit, submit, delete, send a progress
 * reminder for, or attach photos to it. Network work runs on plain background threads through
 * shared Runnable fields, and results return to the UI thread through Handlers that swap list data
 * and call notifyDataSetChanged. Filtering is a chain: the cached server list in arrayTaskListAll
 * is narrowed by role and qksm, then by bankuai, then by the search word, and the result lands in
 * arrayTaskList, which both the list adapter and the task dialog index by position1. Photos live
 * in three slot groups (0-2, 10-12, 20-22) shared through the static objnames, bmps and ivs
 * arrays, which the static handlerFreshImage updates. Which fields and buttons work depends on
 * userType, whose values "ducha", "zeren" and "lingdao" are read from the "data"
 * SharedPreferences.
 */
package quadetia.dubanzhushou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.linsh.utilseverywhere.ContextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import quadetia.dubanzhushou.datepicker.CustomDatePicker;
import quadetia.dubanzhushou.datepicker.DateFormatUtils;

/**
 * Implements View.OnClickListener so the two date TextViews in the task dialog can pass taps to
 * onClick, which opens the matching CustomDatePicker; other clicks use their own anonymous
 * listeners.
 */
public class ViewallFragment extends Fragment implements View.OnClickListener {
    ListView lvtask;
    ListView lvpreview;
    TaskListAdapter taskListAdapter;
    PreviewAdapter myPreviewAdapter;
    /**
     * js and ws hold the two halves of the location string read from a photo file: showDialogImage
     * splits it at '&', puts the second part in js and the first in ws, and the map link is built
     * from both.
     */
    String js = "";//经
    String ws = "";
    Dialog dialogPreview;
    AlertDialog dialogCopy;
    TextView tvwanchengshixian;
    Button btcopy;
    EditText etcopy;
    TextView tvemailcuijindu;
    TextView tvjiaobanshijian, tvjinzhanqingkuang0;
    CustomDatePicker cdpjiaobanshijian, cdpwanchengshixian;
    AlertDialog dialogCheckuser2;
    AlertDialog dialogTask;
    CheckBox cbisfaduanxincuijindu;
    CheckBox cbisfayoujian;
    /**
     * Stages of the filter chain: arrayTaskList is the searched and sorted list the adapter shows,
     * arrayTasklistType the role and qksm subset, arrayTaskListAll the cached server result, and
     * arrayTaskListBankuai the bankuai subset of arrayTasklistType.
     */
    ArrayList<TaskList> arrayTaskList;
    ArrayList<TaskList> arrayTasklistType;
    ArrayList<TaskList> arrayTaskListAll;
    ArrayList<TaskList> arrayTaskListBankuai;
    /**
     * One row per bankuai for the preview dialog, rebuilt by getBankuaiCountList on a worker
     * thread before PreviewAdapter reads it.
     */
    ArrayList<BankuaiCount> arrayListBankuaiCount;
    Activity activity;
    Button btaddtask, btsubmittask, btditu, btdeletetask, btzhuanweiyishen, btcuijindu, btfasongcuijindu;
    ImageView ivpic, ivpic_yaoqiu_0, ivpic_yaoqiu_1, ivpic_yaoqiu_2, ivpic_jindu_0, ivpic_jindu_1, ivpic_jindu_2, ivpic_yishen_0, ivpic_yishen_1, ivpic_yishen_2;
    ImageView ivback, ivshare;
    TextView tvduanxincuijindu;
    private EditText etdandujinzhan, etduchacuoshi, etlingdaopishi, etgongzuoyaoqiu, etfenguanlingdao, etjinzhanqingkuang0, etjinzhanqingkuang1, etjiaobanfangshi;
    TextView tvqingkuangshuoming;
    public int tasktype = 0;
    /**
     * -1 means the task dialog is a blank form for a new task; 1 means it shows the existing task
     * at position1 in arrayTaskList. showDialogTask, runnableSubmittask and checkuser2Adapter all
     * branch on this value.
     */
    int type;
    /**
     * Index into arrayTaskList of the task last tapped; the reminder dialog, the reminder thread
     * and runnableProgressShow all read the task through it, so it must match the list the adapter
     * is showing.
     */
    int position1;
    LinearLayout lldandujinzhan;
    LinearLayout llissendsmsxinrenwu;
    static ProgressDialog progressdialog;
    /**
     * Server id of the task in the open dialog, set by fillTaskDialog; runnableGetImage builds
     * object names from it, runnableDelTask deletes by it, runnableSubmittask sends it, and
     * onActivityResult hands it to UserActivity.
     */
    long id;
    CheckBox cbissendsmsxinrenwu;
    String userType, username1, username2, usernamelingdao;
    EditText ettongzhilanbiaoticuijindu, ettongzhilanneirongcuijindu, etruanjianneixiaoxicuijindu, etjieshoudanwei;
    Button btdelimg;
    Button btchongxinpaizhao;
    /**
     * Static so that handlerFreshImage, itself static, can dismiss the image viewer when it
     * receives a what-2 message.
     */
    static AlertDialog dialogImg;
    Handler checkuser2Handler;
    checkuser2Adapter mycheckuser2Adapter;
    /**
     * Static handler, bound to the looper of the thread that first initializes this class, through
     * which image work reports back by slot index in arg1: what -1 clears the slot and deletes its
     * local file, 0 starts an async fetch of object msg.obj, 1 loads the saved file for key
     * msg.obj into the slot, and 2 mirrors slot arg1 into slot arg1 + 10.
     */
    public static Handler handlerFreshImage = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1:
                    bmps[msg.arg1] = null;
                    ivs[msg.arg1].setImageResource(R.drawable.pic0);
                    // The local file is found by the slot's object name, so objnames must already
                    // hold the names of the task whose slot is being cleared.
                    File filedel = FileUtil.getSaveFileName(MyApplication.application, objnames[msg.arg1]);
                    if (filedel.exists()) {
                        filedel.delete();
                    }
                    break;
                case 0:
                    String objstring = (String) msg.obj;
                    int i = msg.arg1;

                    AliOss.asyncGetImage(objstring, i);
                    break;
                case 1:
                    String key = (String) msg.obj;
                    File fileupload = FileUtil.getSaveFileName(MyApplication.application, key);
                    // Decodes the file saved under the object key into bmps and shows it; the slot
                    // must be one of 0-2, 10-12 or 20-22, because ivs holds null views for every
                    // other index.
                    bmps[msg.arg1] = FileUtil.loadFromFile(fileupload.getAbsolutePath());
                    ivs[msg.arg1].setImageBitmap(bmps[msg.arg1]);
                    break;
                case 2:
                    dialogImg.dismiss();
                    // Mirrors a progress picture (slot 10-12) into the matching slot 20-22,
                    // closing the viewer and reusing the bitmap already in memory so the copied
                    // picture appears without another download.
                    bmps[msg.arg1 + 10] = bmps[msg.arg1];
                    ivs[msg.arg1 + 10].setImageBitmap(bmps[msg.arg1 + 10]);
                    break;
            }
        }
    };
    /**
     * Full unit list loaded by getUser2List for the picker; arrayListUser2Forcheck is the subset
     * shown, equal to this list until a filter word is typed.
     */
    private ArrayList<User2> arrayListUserForcheckAll;
    Handler myHandler;
    String versiontips;
    String version;
    String urlapk;
    /**
     * The a3 value of the open task; an update sends it back unchanged, while a new task sends "0"
     * instead.
     */
    String a3now = "";
    AlertDialog qingkuangshuomingDialog;


    RadioGroup rgqingkuangshuoming;
    RadioButton rbdaibanrenwu, rbzhengchangtuijin, rbjinduzhihou, rbanqiwancheng, rbchaoqiyiwancheng, rbchaoqiweiwancheng;
    EditText etshaixuanci;
    TextView tvadduser2tips;
    TextView tvcheckuser2;
    ArrayList<User2> arrayListUser2Forcheck;
    LinearLayout lllingdaopishi;
    ListView lvcheckuser2;

    Button btzerendanwei;
    TextView tvwating;
    TextView tvzuijingengxinlaiyuan;
    TextView tvzuijingengxinshijian;
    Runnable runnableGetmessage;
    /**
     * Copied from UserActivity.bankuai at the start of every refresh, so the bankuai filter
     * follows UserActivity's current choice.
     */
    String bankuai = "";
    /**
     * Status filter: when non-empty only tasks whose qingkuangshuoming equals it are listed, and
     * onCreateView hides the add button; it has to be set before the view is created for that
     * hiding to apply.
     */
    public String qksm = "";

    /**
     * Builds the list view, reads the user names and role from the "data" preferences, starts the
     * first refresh, and creates myHandler plus the VIP, version and preview runnables; those
     * runnable fields stay null until this method has run, so nothing may start them earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_viewall, container, false);
        taskListAdapter = new TaskListAdapter(getActivity().getApplicationContext());
        lvtask = view.findViewById(R.id.lvtasklist);
        lvtask.setBackgroundColor(Color.WHITE);
        tvwating = view.findViewById(R.id.tvwating);
        activity = getActivity();
        // Replaces the thread policy of the calling thread with one that detects disk and network
        // access and only logs it, so such access on the UI thread is written to the log rather
        // than stopping the app.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        btaddtask = view.findViewById(R.id.buttonaddtask);
        // A status-filtered instance of this fragment is view-only for creation, so its add button
        // is hidden.
        if(qksm.length()>0){
            btaddtask.setVisibility(View.GONE);
        }
        btaddtask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tasksize = 0;
                if (arrayTaskListAll != null) {
                    tasksize = arrayTaskListAll.size();
                }
                // With size 15, a list of 15 or more tasks (tasksize > 14) makes a non-isqianan
                // user pass the VIP check before the new-task form opens; with fewer tasks, or
                // when MainActivity.isqianan is set, the form opens at once with type -1.
                if (tasksize > size - 1) {
                    if (!MainActivity.isqianan) {
                        new Thread(runnableGetIsvip1).start();
                    } else {
                        type = -1;
                        showDialogTask();
                    }
                } else {
                    type = -1;
                    showDialogTask();
                }

            }
        });
        // All persistent state of this screen sits in the private "data" preferences file: user
        // names and role here, plus reminder times, seen-update markers, "zerenString", "isvip"
        // and "isxiangche" elsewhere.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);

        username1 = sharedPreferences.getString("user1", "");
        username2 = sharedPreferences.getString("user2", "");
        usernamelingdao = sharedPreferences.getString("userlingdao", "");
        userType = sharedPreferences.getString("userType", "");
        // Only the "ducha" role can create tasks, so the add button is hidden for every other
        // role.
        if (!userType.equals("ducha")) {
            btaddtask.setVisibility(View.GONE);
        }
        lvtask.setAdapter(taskListAdapter);
        //填充listview

        freshTasklist();

        lvtask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                          @Override
                                          public void onItemClick(final AdapterView<?> parent, View view, final int position,
                                                                  long id) {
                                              // The dialog is built first and filled after,
                                              // because runnableProgressShow writes into the views
                                              // showDialogTask has just bound; it also marks the
                                              // task's latest update as seen, which
                                              // speakPishiAndJindu checks.
                                              type = 1;
                                              position1 = position;
                                              showDialogTask();
                                              activity.runOnUiThread(runnableProgressShow);
                                          }
                                      }
        );
        // Main-thread receiver for the VIP and version threads: what 1 stores isvip "1" and opens
        // the new-task form, what 0 shows the trial-limit notice quoting size, and what 11 offers
        // to open the download link carried in msg.obj.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        SharedPreferences.Editor editor = activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                        editor.putString("isvip", "1");
                        editor.commit();
                        Log.i("ieliew", "成功获取isvip");
                        type = -1;
                        showDialogTask();
                        break;
                    case 0:
                        new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage("测试版最多支持" + size + "条任务，正式版无任何限制且具备短信、邮件提醒和分版块功能。\n升级正式版请联系" + MainActivity.weileiinfos + ".\n软件作者：李明").setIcon(R.drawable.icon35)
                                .setPositiveButton("明白", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .create().show();

                        break;
                    case 11:
                        final String urlapk = msg.obj.toString();
                        Dialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                                .setMessage("软件有新版本：" + version + ",新版本特性：\n" + versiontips + "\n请下载安装新版本！").setIcon(R.drawable.icon35)
                                .setPositiveButton("下载安装新版本", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(urlapk);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        UserActivity.instance.startActivity(intent);
                                    }
                                }).setNegativeButton("以后再说", null).create();
                        // The download dialog is shown only for a link containing ".apk";
                        // runnableGetVersion applies the same test before it sends the message.
                        if (urlapk.contains(".apk")) {
                            dialog.show();
                        }

                        break;

                }
            }
        };


        // Asks the server up to three times, two seconds apart, whether user1 is a VIP: "v" or "w"
        // posts what 1, "0" posts what 0, "-1" posts what -1, and any other value tries again. A
        // network or JSON failure leaves the loop through the catch with only a log line, so the
        // form is then not opened.
        runnableGetIsvip1 = new Runnable() {
            @Override
            public void run() {
                try {

                    activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("isvip", "-1").equals("1");
                    Log.i("ieliew", "进入vip联网线程");
                    int i = 0;
                    do {
                        i++;
                        // The wait comes before every request, including the first, so the first
                        // answer arrives at least two seconds after the tap.
                        Thread.sleep(2000);
                        String user1 = activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("user1", "-1");
                        String strjson = "";
                        String url1 = url + "/getisvip.action?username=" + user1;
                        strjson = getJsonByInternet(url1);
                        Log.i("ieliew", "jsonstring" + strjson);
                        JSONObject jsonObject = new JSONObject(strjson);
                        String isvip = jsonObject.getString("isvip");
                        if (isvip.equals("v") || isvip.equals("w")) {
                            Log.i("ieliew", " 联网获取为vip");
                            Message message = Message.obtain();
                            message.what = 1;
                            myHandler.sendMessage(message);
                            return;
                        } else if (isvip.equals("0")) {
                            Log.i("ieliew", "联网不是vip");
                            Message message = Message.obtain();
                            message.what = 0;
                            myHandler.sendMessage(message);
                            return;
                        } else if (isvip.equals("-1")) {
                            Log.i("ieliew", "联网没有用户名");
                            Message message = Message.obtain();
                            message.what = -1;
                            myHandler.sendMessage(message);
                            return;
                        }
                    }
                    while (i < 3);


                } catch (SecurityException e) {

                } catch (Exception e) {
                    Log.i("ieliew", "vip获取异常" + e.getMessage());
                }

            }

        };


        // Compares the server version with the installed one by removing the dots and comparing
        // the digits as integers: server "1.2.3" against installed "1.2.0" gives 123 > 120, so a
        // what-11 message with the link is posted. Any network or parse failure is swallowed and
        // no prompt appears.
        runnableGetVersion = new Runnable() {
            @Override
            public void run() {

                String url1 = url + "/getversion.action?ruanjian=" + MainActivity.ruanjian;
                String jsonstring = getJsonByInternet(url1);
                try {
                    JSONObject jsonObject = new JSONObject(jsonstring);
                    version = jsonObject.getString("version");
                    urlapk = jsonObject.getString("url");
                    versiontips = jsonObject.getString("tips");
                    String verCode = MainActivity.getVerName(UserActivity.instance.getApplicationContext());

                    if (!version.equals(verCode) && version != null && version.contains(".") && Integer.parseInt(version.replace(".", "")) > Integer.parseInt(verCode.replace(".", ""))) {

                        Message message = myHandler.obtainMessage();
                        message.what = 11;
                        message.obj = urlapk;
                        if (urlapk.contains(".apk")) {
                            myHandler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {

                }
            }

        };
        // Counts tasks per bankuai on a worker thread, since getBankuaiCountList may have to fetch
        // the list, then asks showTaskListViewHandler (what 2) to bind the preview adapter on the
        // UI thread.
        runnableFillPreviewDialog = new Runnable() {
            @Override
            public void run() {
                arrayListBankuaiCount = getBankuaiCountList();
                Message message = showTaskListViewHandler.obtainMessage();
                message.what = 2;
                showTaskListViewHandler.sendMessage(message);
            }
        };
        // Must run before the version thread starts, because runnableGetVersion puts
        // MainActivity.ruanjian into its query.
        if (MainActivity.isqianan) {
            MainActivity.ruanjian = "督查软件迁安";
        }
        new Thread(runnableGetVersion).start();
        return (view);
    }


    /**
     * Shows text in an editable box whose button copies the trimmed contents to the clipboard
     * under the label "Label", closes the dialog and shows a toast.
     */
    public void showDialogCopy(String text) {
        View viewdialog = LayoutInflater.from(getActivity()).inflate(R.layout.layout_copydialog, null, false);
        dialogCopy = new AlertDialog.Builder(getActivity()).setView(viewdialog)// 自定义dialog
                .create();

        etcopy = viewdialog.findViewById(R.id.etcopy);
        etcopy.setText(text);
        btcopy = viewdialog.findViewById(R.id.btcopy);
        btcopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) ContextUtils.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("Label", etcopy.getText().toString().trim());
                cm.setPrimaryClip(mClipData);
                dialogCopy.dismiss();
                Toast.makeText(activity, "复制成功!", Toast.LENGTH_LONG).show();
            }
        });
        dialogCopy.show();

    }

    /**
     * Builds the progress-reminder dialog for the task at position1, prefilled with that task's
     * id, so it can only be opened for an existing task; the recipient box shows scheckedUser2
     * with the "username1_" prefixes removed, and sending runs runnableSendMessageCuijindu on a
     * new thread.
     */
    private void showDialogCuijindu() {

        View viewdialog = LayoutInflater.from(getActivity()).inflate(R.layout.layout_cuijindu, null, false);
        alertDialogCuijindu = new AlertDialog.Builder(getActivity()).setView(viewdialog)// 自定义dialog
                .create();
        tvduanxincuijindu = viewdialog.findViewById(R.id.tvduanxincuijindu);
        cbisfaduanxincuijindu = viewdialog.findViewById(R.id.cbfaduanxincuijindu);
        cbisfayoujian = viewdialog.findViewById(R.id.cbfayoujiancuijindu);
        cbisfayoujian.setChecked(false);
        ettongzhilanbiaoticuijindu = viewdialog.findViewById(R.id.ettongzhilanbiaoticuijindu);
        ettongzhilanneirongcuijindu = viewdialog.findViewById(R.id.ettongzhilanneirongcuijindu);
        etruanjianneixiaoxicuijindu = viewdialog.findViewById(R.id.etruanjianneixiaoxicuijindu);
        tvemailcuijindu = viewdialog.findViewById(R.id.tvyoujiancuijindu);
        btfasongcuijindu = viewdialog.findViewById(R.id.btfasongcuijindu);

        etjieshoudanwei = viewdialog.findViewById(R.id.etjieshoudanwei);
        // Example: with username1 "u1" and scheckedUser2 "u1_A;u1_B;", the box shows "A;B;";
        // runnableSendMessageCuijindu adds the prefixes back before sending.
        etjieshoudanwei.setText(scheckedUser2.replace(username1+"_",""));
        tvduanxincuijindu.setText("短信内容：您单位所负责的编号为" + arrayTaskList.get(position1).id + "的任务需要尽快反馈进度，请尽快登录填报。");
        tvduanxincuijindu.setVisibility(View.GONE);

        cbisfaduanxincuijindu.setChecked(false);
        cbisfaduanxincuijindu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    tvduanxincuijindu.setVisibility(View.VISIBLE);
                } else {
                    tvduanxincuijindu.setVisibility(View.GONE);
                }
            }
        });
        // The SMS option and its preview text are shown only when MainActivity.isqianan is set.
        if (!MainActivity.isqianan) {
            cbisfaduanxincuijindu.setVisibility(View.GONE);
            tvduanxincuijindu.setVisibility(View.GONE);
        }
        ettongzhilanbiaoticuijindu.setText("催报进度提醒");
        ettongzhilanneirongcuijindu.setText("您单位所负责的编号为" + arrayTaskList.get(position1).id + "的任务需要尽快反馈进度，请尽快登录填报。");
        etruanjianneixiaoxicuijindu.setText("您单位所负责的编号为" + arrayTaskList.get(position1).id + "的任务需要尽快反馈进度，请尽快登录填报。");
        tvemailcuijindu.setText("邮件标题：任务编号[" + arrayTaskList.get(position1).id + "],催报进度提醒\n邮件内容:您单位所负责的编号为" + arrayTaskList.get(position1).id + "的任务需要尽快反馈进度，请尽快登录填报。");
        tvemailcuijindu.setVisibility(View.GONE);
        cbisfayoujian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvemailcuijindu.setVisibility(View.VISIBLE);
                } else {
                    tvemailcuijindu.setVisibility(View.GONE);
                }
            }
        });
        btfasongcuijindu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button disappears at once, before the dialog closes, so a second tap
                // cannot start a second send thread.
                btfasongcuijindu.setVisibility(View.GONE);
                new Thread(runnableSendMessageCuijindu).start();
                //获得SharedPreferences的Editor对象
                SharedPreferences.Editor editor = activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                // Stores the send time under the key "<id>cuijindushijian", for example
                // "42cuijindushijian"; showDialogTask reads it to keep the reminder button hidden
                // for six hours.
                editor.putLong(arrayTaskList.get(position1).id + "cuijindushijian", System.currentTimeMillis());
                editor.commit();
                btcuijindu.setVisibility(View.GONE);
                alertDialogCuijindu.dismiss();
            }
        });

        alertDialogCuijindu.show();

        // The size is applied after show(), once the dialog window exists, and makes the dialog
        // fill the screen both ways.
        WindowManager.LayoutParams p = alertDialogCuijindu.getWindow().getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        p.height = LinearLayout.LayoutParams.MATCH_PARENT;
        alertDialogCuijindu.getWindow().setAttributes(p);


    }

    /**
     * Adds to each unit's renwuliang how many entries of the saved "zerenString", split at ';',
     * equal its name, then sorts the list with User2's compareTo. Example: "u1_A;u1_B;u1_A;" adds
     * 2 to u1_A and 1 to u1_B. With an empty string nothing is counted or sorted.
     */
    private void fillRenwuliangToUser2ListAndPaixu(ArrayList<User2> arrayListUserForcheckAll) {


        String zerenString = UserActivity.instance.getSharedPreferences("data", Context.MODE_PRIVATE).getString("zerenString", "");
        if (zerenString.length() > 0) {
            String[] zerenarray = zerenString.split(";");
            for (String string : zerenarray) {
                for (int i = 0; i < arrayListUserForcheckAll.size(); i++) {
                    if (arrayListUserForcheckAll.get(i).name.equals(string)) {
                        arrayListUserForcheckAll.get(i).renwuliang = arrayListUserForcheckAll.get(i).renwuliang + 1;
                    }
                }
            }
            // Sorts the list in place; checkuser2Handler then shows this same list object as
            // arrayListUser2Forcheck.
            Collections.sort(arrayListUserForcheckAll);
            Log.i("ieliew", zerenString + "排序了");
        } else {
            Log.i("ieliew", "zerenString=空，没排序");
        }


    }

    /**
     * Shows the per-bankuai summary at most once per request: it returns unless
     * UserActivity.isshowpreview is set and clears that flag after showing. Tapping a row passes
     * its position to UserActivity.setSpinner, so rows must follow the order of
     * UserActivity.instance.spinnerData, which getBankuaiCountList keeps.
     */
    public void showPreviewDialog() {
        if (!UserActivity.isshowpreview) {
            return;
        }
        View viewdialog = LayoutInflater.from(getActivity()).inflate(R.layout.layout_preview_dialog, null, false);
        dialogPreview = new AlertDialog.Builder(getActivity()).setView(viewdialog)// 自定义dialog
                .create();
        lvpreview = viewdialog.findViewById(R.id.lvpreview);
        lvpreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                     long id) {
                                                 UserActivity.instance.setSpinner(position);
                                                 dialogPreview.dismiss();

                                             }
                                         }
        );
        dialogPreview.show();
        // The preview list stays empty until the worker's what-2 message arrives, which attaches
        // the adapter to this dialog's ListView.
        new Thread(runnableFillPreviewDialog).start();
        UserActivity.isshowpreview = false;
    }

    /**
     * Fetches the message page and Base64-decodes its message0 and message1 fields into strings
     * using the platform default charset; any failure, including a null body from
     * getJsonByInternet, is logged and gives null.
     */
    private String[] getMessages() {
        String url1 = url + "/mymessage.jsp";
        try {
            String jsonstring = getJsonByInternet(url1);
            JSONObject jsonObject = new JSONObject(jsonstring);
            byte[] message0 = Base64.decode(jsonObject.getString("message0"), Base64.DEFAULT);
            byte[] message1 = Base64.decode(jsonObject.getString("message1"), Base64.DEFAULT);
            return new String[]{new String(message0), new String(message1)};
        } catch (Exception e) {
            Log.i("发生异常", "获取message异常");
            e.printStackTrace();
            return null;
        }
    }

    // 把任务内容填入任务对话框
    private void fillTaskDialog(TaskList taskList) {
        // Copies the task into the views showDialogTask bound, then locks fields by role: "zeren"
        // gets a read-only form, "lingdao" can only write lingdaopishi, and "ducha" cannot write
        // lingdaopishi. It then rebuilds the photo slots for this task and starts loading them.
        id = taskList.id;
        a3now = taskList.a3;
        Log.i("ieliew", "a3" + a3now);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        tvjiaobanshijian.setText(format.format(taskList.jiaobanshijian));
        etjiaobanfangshi.setText(taskList.jiaobanfangshi);
        etgongzuoyaoqiu.setText(taskList.gongzuoyaoqiu);
        tvwanchengshixian.setText(format.format(taskList.wanchengshixian));
        etjinzhanqingkuang1.setText(taskList.jinzhanqingkuang);
        etjinzhanqingkuang0.setText(taskList.a2);
        // The task's own units become the picker's selection, so the unit dialog opens with them
        // checked and a submit sends them back unless changed.
        scheckedUser2 = taskList.zerendanwei;
        tvcheckuser2.setText(scheckedUser2.replace(username1 + "_", ""));
        // When nothing remains after removing the "username1_" prefixes, a prompt to pick units is
        // shown instead of an empty label.
        if (scheckedUser2.replace(username1 + "_", "").length() == 0) {
            tvcheckuser2.setText("点击选择责任单位");
        }
        etfenguanlingdao.setText(taskList.fenguanlingdao);
        tvqingkuangshuoming.setText(taskList.qingkuangshuoming);
        etduchacuoshi.setText(taskList.duchacuoshi);
        etlingdaopishi.setText(taskList.lingdaopishi);
        tvzuijingengxinlaiyuan.setText(taskList.zuijingengxinlaiyuan);
        // The last-update time keeps seconds, unlike the two day-only date fields above.
        tvzuijingengxinshijian.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(taskList.zuijingengxinshijian));
        if (userType.equals("zeren")) {
            tvjiaobanshijian.setOnClickListener(null);
            etjiaobanfangshi.setEnabled(false);
            etgongzuoyaoqiu.setEnabled(false);
            tvwanchengshixian.setOnClickListener(null);
            etjinzhanqingkuang1.setKeyListener(null);
            etjinzhanqingkuang1.setTextIsSelectable(true);
            btzhuanweiyishen.setVisibility(View.GONE);
            tvcheckuser2.setOnClickListener(null);
            etfenguanlingdao.setEnabled(false);
            tvqingkuangshuoming.setOnClickListener(null);
            etlingdaopishi.setEnabled(false);
            btdeletetask.setVisibility(View.GONE);
            btcuijindu.setVisibility(View.GONE);
        }
        if (userType.equals("ducha")) {
            etlingdaopishi.setEnabled(false);
        }
        if (userType.equals("lingdao")) {
            tvjiaobanshijian.setOnClickListener(null);
            etjiaobanfangshi.setEnabled(false);
            etgongzuoyaoqiu.setEnabled(false);
            tvwanchengshixian.setOnClickListener(null);
            etjinzhanqingkuang1.setEnabled(false);
            etjinzhanqingkuang0.setVisibility(View.GONE);
            tvjinzhanqingkuang0.setVisibility(View.GONE);
            btzhuanweiyishen.setVisibility(View.GONE);
            tvcheckuser2.setOnClickListener(null);
            etfenguanlingdao.setEnabled(false);
            tvqingkuangshuoming.setOnClickListener(null);
            etduchacuoshi.setEnabled(false);
            etlingdaopishi.setEnabled(true);
            btdeletetask.setVisibility(View.GONE);
        }
        // Slot layout shared by ivs, bmps and objnames: 0-2 are the yaoqiu pictures, 10-12 jindu
        // and 20-22 yishen; the null gaps keep each group at a multiple of ten, which the copy
        // from slot n to n + 10 relies on.
        ivs = new ImageView[]{
                ivpic_yaoqiu_0, ivpic_yaoqiu_1, ivpic_yaoqiu_2, null, null, null, null, null, null, null,
                ivpic_jindu_0, ivpic_jindu_1, ivpic_jindu_2, null, null, null, null, null, null, null,
                ivpic_yishen_0, ivpic_yishen_1, ivpic_yishen_2, null, null, null, null, null, null, null
        };
        // A fresh set of 30 empty slots per task, so pictures of the previously opened task are
        // not shown for this one.
        bmps = new Bitmap[30];
        // Started after objnames' source id and the ivs array are set, because runnableGetImage
        // reads both.
        new Thread(runnableGetImage).start();
        View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = 0;
                // Clearing "isxiangche" makes onActivityResult hand a new photo to UserActivity's
                // options dialog instead of uploading it directly.
                SharedPreferences.Editor editor = UserActivity.instance.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                editor.putBoolean("isxiangche", false);
                editor.commit();
                // Maps the tapped view to its slot; for example a tap on ivpic_jindu_1 gives i =
                // 11, the index used for bmps, objnames and the request code.
                if (v.getId() == ivpic_yaoqiu_0.getId()) {
                    i = 0;
                }
                if (v.getId() == ivpic_yaoqiu_1.getId()) {
                    i = 1;
                }
                if (v.getId() == ivpic_yaoqiu_2.getId()) {
                    i = 2;
                }
                if (v.getId() == ivpic_jindu_0.getId()) {
                    i = 10;
                }
                if (v.getId() == ivpic_jindu_1.getId()) {
                    i = 11;
                }
                if (v.getId() == ivpic_jindu_2.getId()) {
                    i = 12;
                }
                if (v.getId() == ivpic_yishen_0.getId()) {
                    i = 20;
                }
                if (v.getId() == ivpic_yishen_1.getId()) {
                    i = 21;
                }
                if (v.getId() == ivpic_yishen_2.getId()) {
                    i = 22;
                }
                // A filled slot opens the viewer; an empty one opens the camera with the slot
                // index as request code, which onActivityResult uses to pick
                // objnames[requestCode].
                if (bmps[i] != null) {
                    showDialogImage(i);
                } else {
                    Intent intent = new Intent(UserActivity.instance, CameraActivity.class);
                    intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                            FileUtil.getSaveFile(UserActivity.instance.getApplication()).getAbsolutePath());
                    intent.putExtra(CameraActivity.KEY_CONTENT_TYPE, CameraActivity.CONTENT_TYPE_GENERAL);
                    startActivityForResult(intent, i);
                }
            }
        };
        ivpic_yaoqiu_0.setOnClickListener(imageClickListener);
        ivpic_yaoqiu_1.setOnClickListener(imageClickListener);
        ivpic_yaoqiu_2.setOnClickListener(imageClickListener);
        ivpic_jindu_0.setOnClickListener(imageClickListener);
        ivpic_jindu_1.setOnClickListener(imageClickListener);
        ivpic_jindu_2.setOnClickListener(imageClickListener);
        ivpic_yishen_0.setOnClickListener(imageClickListener);
        ivpic_yishen_1.setOnClickListener(imageClickListener);
        ivpic_yishen_2.setOnClickListener(imageClickListener);
    }

    Runnable runnableFillPreviewDialog;
    /**
     * Trial limit: users who are not isqianan must pass the VIP check before adding once the list
     * holds this many tasks or more.
     */
    int size = 15;
    Runnable runnableGetIsvip1;
    Runnable runnableGetVersion;
    /**
     * Runs on the UI thread through runOnUiThread. After filling the dialog it stores the task's
     * zuijingengxinshijian under the key id + zuijingengxinlaiyuan, for example "12u1 新增批示",
     * marking that update as seen so speakPishiAndJindu skips it.
     */
    Runnable runnableProgressShow = new Runnable() {
        @Override
        public void run() {
            fillTaskDialog(arrayTaskList.get(position1));
            SharedPreferences spp = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorpp = spp.edit();
            editorpp.putString(arrayTaskList.get(position1).id + arrayTaskList.get(position1).zuijingengxinlaiyuan, arrayTaskList.get(position1).zuijingengxinshijian + "");
            editorpp.commit();
        }
    };
    /**
     * On a worker thread, builds the nine object names for the current id and checks each with
     * AliOss.doesExist. Existing objects get a visible view and a fetch; missing ones stay visible
     * for "ducha", while for "zeren" only 10-12 stay visible, leaving empty progress slots open
     * for a photo, and 0-2 and 20-22 are hidden.
     */
    Runnable runnableGetImage = new Runnable() {
        @Override
        public void run() {


            if (id != -1) {
                // Example: for id 7, slot 11 is named "ducha_7_jindu_11.jpg"; the trailing number
                // equals the slot index in the 10s and 20s groups.
                objnames = new String[]{
                        "ducha"+"_" + id + "_yaoqiu_0.jpg", "ducha"+"_" + id + "_yaoqiu_1.jpg", "ducha"+"_" + id + "_yaoqiu_2.jpg", null, null, null, null, null, null, null,
                        "ducha"+"_" + id + "_jindu_10.jpg", "ducha"+"_" + id + "_jindu_11.jpg", "ducha"+"_" + id + "_jindu_12.jpg", null, null, null, null, null, null, null,
                        "ducha"+"_" + id + "_yishen_20.jpg", "ducha"+"_" + id + "_yishen_21.jpg", "ducha"+"_" + id + "_yishen_22.jpg", null, null, null, null, null, null, null
                };
                for (int i = 0; i < objnames.length; i++) {
                    if (objnames[i] != null) {
                        if (AliOss.doesExist(objnames[i])) {
                            // Visibility changes go through handlerImageView because this runnable
                            // is not on the UI thread and views may only be changed there.
                            Message message = handlerImageView.obtainMessage();
                            message.what = 1;
                            message.arg1 = i;
                            handlerImageView.sendMessage(message);
                            AliOss.asyncGetImage(objnames[i], i);
                        } else {
                            if (userType.equals("zeren")) {
                                if (i < 10 || i >= 20) {
                                    Message message = handlerImageView.obtainMessage();
                                    message.what = 0;
                                    message.arg1 = i;
                                    handlerImageView.sendMessage(message);
                                } else {
                                    Message message = handlerImageView.obtainMessage();
                                    message.what = 1;
                                    message.arg1 = i;
                                    handlerImageView.sendMessage(message);
                                }
                            } else if (userType.equals("ducha")) {
                                Message message = handlerImageView.obtainMessage();
                                message.what = 1;
                                message.arg1 = i;
                                handlerImageView.sendMessage(message);
                            }
                        }
                    }
                }
            }

        }
    };
    /**
     * Applies slot visibility for runnableGetImage on the main thread: what 0 hides view
     * ivs[arg1], what 1 shows it.
     */
    Handler handlerImageView = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ivs[msg.arg1].setVisibility(View.GONE);
                    break;
                case 1:
                    ivs[msg.arg1].setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    // 发送催进度消息的线程
    Runnable runnableSendMessageCuijindu = new Runnable() {
        @Override
        public void run() {
            // Reads the reminder dialog's checkboxes and text fields from this worker thread and
            // posts them as form fields to the reminder endpoint; the server reply is not used.
            Map<String, String> params = new HashMap<String, String>();
            long tasknum = arrayTaskList.get(position1).id;
            params.put("bianhao", tasknum + "");
            if (cbisfaduanxincuijindu.isChecked()) {
                params.put("isfasongduanxin", "true");
            } else {
                params.put("isfasongduanxin", "false");
            }
            if (cbisfayoujian.isChecked()) {
                params.put("isfasongyoujian", "true");
            } else {
                params.put("isfasongyoujian", "false");
            }
            String jieshoudanwei ="";
            // Recipients are split on ASCII or full-width semicolons, blanks dropped, and each
            // name prefixed with "username1_"; since each is put in front, the order reverses.
            // Example: "A；B" with username1 "u1" gives "u1_B;u1_A;".
            String[] danweis = etjieshoudanwei.getText().toString().trim().split(";|；");
            for (int a=0;a<danweis.length;a++){
                if(danweis[a].trim().length()>0){
                    jieshoudanwei = username1+"_"+danweis[a].trim()+";"+jieshoudanwei;
                }
            }
            params.put("jieshoudanwei", jieshoudanwei);
            params.put("tongzhilantimu", ettongzhilanbiaoticuijindu.getText().toString().trim());
            params.put("tongzhilanneirong", ettongzhilanneirongcuijindu.getText().toString().trim());
            params.put("touchuanxiaoxi", etruanjianneixiaoxicuijindu.getText().toString().trim());
            params.put("duchadanwei", username1);

            String urlpage = url + "/sendcuibaomessage.action";
            // Nothing is posted when no recipient name remains after trimming.
            if(jieshoudanwei.length()>0){
                HttpUtils.submitPostData(urlpage, params, "utf-8");
            }
        }
    };

    /**
     * Base server address from MyApplication.serverUrl; every request path in this class is
     * appended to it.
     */
    String url = MyApplication.serverUrl("https://server.example/gpsfly0");

    // 刷新表格的线程，连网获取
    Runnable runnableGetTasklist = new Runnable() {
        @Override
        public void run() {
            // Runs either on a worker thread, when a fetch is needed, or on the UI thread through
            // runOnUiThread, when it only refilters the cached list. It fetches only when no list
            // is cached or UserActivity.isreload is set, and clears isreload afterwards.
            bankuai = UserActivity.bankuai;
            if (arrayTaskListAll == null || UserActivity.isreload) {
                arrayTaskListAll = getTasklist(username1);
                UserActivity.arrayTasklistAll = arrayTaskListAll;
                // Saved right after a fetch so the unit picker can rank units by how many tasks
                // they hold.
                saveZerendanweiString();
            }
            UserActivity.isreload = false;
            // Role and qksm first, then bankuai, then the search word; each stage returns null for
            // null input, so a failed fetch ends as a null list.
            arrayTasklistType = getTasklistType(qksm, arrayTaskListAll);
            arrayTaskListBankuai = getTasklistTypeBankuai(bankuai, arrayTasklistType);
            ArrayList<TaskList> taskList = getTasklistSousuociTypeBankuai(UserActivity.sousuoci, arrayTaskListBankuai);
            if (taskList != null) {
                // Sorted with TaskList's compareTo; the same list is shared with UserActivity as
                // arrayTaskListForExcel.
                Collections.sort(taskList);
                Log.i("ieliew", "运行到排序");
                UserActivity.arrayTaskListForExcel = taskList;
            } else {
                UserActivity.arrayTaskListForExcel = null;
            }
            // The finished list goes to the UI thread in msg.obj, where it replaces arrayTaskList
            // before the adapter is told to redraw.
            Message message = showTaskListViewHandler.obtainMessage();
            message.what = 1;
            message.obj = taskList; //列表数据在界面线程中替换
            showTaskListViewHandler.sendMessage(message);
        }
    };

    /**
     * Shows the waiting text and reruns the chain: on a new thread when the list has to be
     * fetched, otherwise on the UI thread, since no network call happens then.
     */
    public void freshTasklist() {

        tvwating.setVisibility(View.VISIBLE);
        if (arrayTaskListAll == null || UserActivity.isreload) {
            new Thread(runnableGetTasklist).start();
        } else {
            UserActivity.instance.runOnUiThread(runnableGetTasklist);
        }
    }

    /**
     * Performs the same steps as freshTasklist.
     */
    public void freshTasklist1() {

        tvwating.setVisibility(View.VISIBLE);
        if (arrayTaskListAll == null || UserActivity.isreload) {
            new Thread(runnableGetTasklist).start();
        } else {
            UserActivity.instance.runOnUiThread(runnableGetTasklist);
        }
    }

    /**
     * Unlike freshTasklist it does not check the cache, so when a fetch is needed it also runs on
     * the UI thread; the StrictMode policy from onCreateView only logs that.
     */
    public void runInUiThreadFresh() {
        tvwating.setVisibility(View.VISIBLE);
        UserActivity.instance.runOnUiThread(runnableGetTasklist);
    }


    /**
     * Joins every task's zerendanwei into one string saved as "zerenString"; each value is
     * expected to end with ';', as scheckedUser2 does, so the parts split apart again. Example:
     * "u1_A;" and "u1_A;u1_B;" give "u1_A;u1_A;u1_B;". With no cached list nothing is saved.
     */
    private void saveZerendanweiString() {
        String zerenString = "";
        if (arrayTaskListAll != null) {
            for (TaskList taskList : arrayTaskListAll) {
                zerenString = zerenString + taskList.zerendanwei;
            }
            SharedPreferences.Editor editor = UserActivity.instance.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            editor.putString("zerenString", zerenString);
            editor.commit();
        }
    }


    /**
     * What 1 installs the new arrayTaskList, which may be null and then counts as empty in the
     * adapter, hides the waiting text and redraws; what 2 attaches and refreshes the preview
     * adapter.
     */
    Handler showTaskListViewHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    //填充listview
                    arrayTaskList = (ArrayList<TaskList>) msg.obj;
                    tvwating.setVisibility(View.GONE);
                    if (taskListAdapter == null) {
                        taskListAdapter = new TaskListAdapter(UserActivity.instance.getApplicationContext());
                    }
                    taskListAdapter.notifyDataSetChanged();


                    break;
                case 2:
                    if (myPreviewAdapter == null) {
                        myPreviewAdapter = new PreviewAdapter(UserActivity.instance.getApplicationContext());
                    }
                    // Attached on every what-2 message because showPreviewDialog inflates a new
                    // ListView each time.
                    lvpreview.setAdapter(myPreviewAdapter);
                    myPreviewAdapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    /**
     * Keeps tasks where any of nine fields (id as text, jiaobanfangshi, gongzuoyaoqiu,
     * jinzhanqingkuang, zerendanwei, fenguanlingdao, qingkuangshuoming, lingdaopishi,
     * zuijingengxinlaiyuan) contains ss. An empty ss keeps every task, and "12" also matches id
     * 112. Null input gives null.
     */
    ArrayList<TaskList> getTasklistSousuociTypeBankuai(String ss, ArrayList<TaskList> arrayTasklistBankuai) {
        if (arrayTasklistBankuai == null) {
            return null;
        }
        ArrayList<TaskList> taskListss = new ArrayList<TaskList>();

        for (TaskList taskList : arrayTasklistBankuai) {
            if ((taskList.id + "").contains(ss)
                    || (taskList.jiaobanfangshi).contains(ss)
                    || (taskList.gongzuoyaoqiu).contains(ss)
                    || (taskList.jinzhanqingkuang).contains(ss)
                    || (taskList.zerendanwei).contains(ss)
                    || (taskList.fenguanlingdao).contains(ss)
                    || (taskList.qingkuangshuoming).contains(ss)
                    || (taskList.lingdaopishi).contains(ss)
                    || (taskList.zuijingengxinlaiyuan).contains(ss)) {
                taskListss.add(taskList);
            }
        }

        return taskListss;
    }

    /**
     * Used by the preview counts: a name containing "全部" becomes "" so every task matches;
     * otherwise jiaobanfangshi must contain the name, and a "zeren" user keeps only tasks whose
     * zerendanwei contains "username1_username2".
     */
    ArrayList<TaskList> getTaskListBankuai(String bankuai, ArrayList<TaskList> arrayTaskListAll) {
        ArrayList<TaskList> taskLists = new ArrayList<>();
        if (bankuai.contains("全部")) {
            bankuai = "";
        }
        for (TaskList taskList : arrayTaskListAll) {

            if ((taskList.jiaobanfangshi).contains(bankuai)) {
                if (userType.equals("zeren")) {
                    if (taskList.zerendanwei.contains(username1 + "_" + username2)) {
                        taskLists.add(taskList);
                    }
                } else {
                    taskLists.add(taskList);
                }
            }
        }
        return taskLists;
    }

    /**
     * Uses contains, not equality, so each count keeps tasks whose status text includes the given
     * label; "全部" turns into "" and keeps all.
     */
    ArrayList<TaskList> getTaskListQingkuangshuoming(String qingkuangshuoming, ArrayList<TaskList> arrayListbankuai) {
        ArrayList<TaskList> taskLists = new ArrayList<>();
        if (qingkuangshuoming.contains("全部")) {
            qingkuangshuoming = "";
        }
        for (TaskList taskList : arrayListbankuai) {
            if (taskList.qingkuangshuoming.contains(qingkuangshuoming)) {
                taskLists.add(taskList);
            }
        }
        return taskLists;
    }


    /**
     * Builds one row per entry of UserActivity.instance.spinnerData, in that order.
     * zhengchangtuijin adds "待办任务" and "正常推进", jinduzhihou adds "进度滞后" and "超期未完成", and yiwancheng
     * adds "按期完成" and "超期已完成". Example: 10 tasks with 3, 2, 1, 0, 4, 0 in those six states give 5,
     * 1 and 4.
     */
    ArrayList<BankuaiCount> getBankuaiCountList() {
        ArrayList<BankuaiCount> arrayListBankuaiCount = new ArrayList<>();
        // Fetches when nothing is cached, so this method must then run off the UI thread; if the
        // fetch fails the result is an empty list.
        if (arrayTaskListAll == null) {
            arrayTaskListAll = getTasklist(username1);
        }
        if (arrayTaskListAll != null) {
            for (String bankuai : UserActivity.instance.spinnerData) {
                BankuaiCount bankuaiCount1 = new BankuaiCount();
                bankuaiCount1.bankuainame = bankuai;
                ArrayList<TaskList> arrayListBankuai = getTaskListBankuai(bankuai, arrayTaskListAll);
                bankuaiCount1.bankuaiAll = arrayListBankuai.size();
                ArrayList<TaskList> arrayListbankuai1 = getTaskListQingkuangshuoming("待办任务", arrayListBankuai);
                ArrayList<TaskList> arrayListbankuai2 = getTaskListQingkuangshuoming("正常推进", arrayListBankuai);
                ArrayList<TaskList> arrayListbankuai3 = getTaskListQingkuangshuoming("进度滞后", arrayListBankuai);
                ArrayList<TaskList> arrayListbankuai4 = getTaskListQingkuangshuoming("按期完成", arrayListBankuai);
                ArrayList<TaskList> arrayListbankuai5 = getTaskListQingkuangshuoming("超期未完成", arrayListBankuai);
                ArrayList<TaskList> arrayListbankuai6 = getTaskListQingkuangshuoming("超期已完成", arrayListBankuai);
                bankuaiCount1.bankuaijinduzhihou = arrayListbankuai3.size() + arrayListbankuai5.size();
                bankuaiCount1.bankuaizhengchangtuijin = arrayListbankuai1.size() + arrayListbankuai2.size();
                bankuaiCount1.bankuaiyiwancheng = arrayListbankuai4.size() + arrayListbankuai6.size();
                arrayListBankuaiCount.add(bankuaiCount1);
            }
        }
        return arrayListBankuaiCount;
    }

    /**
     * Keeps tasks whose jiaobanfangshi contains bankuai; an empty bankuai keeps every task. Null
     * input gives null.
     */
    ArrayList<TaskList> getTasklistTypeBankuai(String bankuai, ArrayList<TaskList> arrayTasklistType1) {
        if (arrayTasklistType1 == null) {
            return null;
        }
        ArrayList<TaskList> taskListbankuai = new ArrayList<TaskList>();

        for (int i = 0; i < arrayTasklistType1.size(); i++) {
            if (arrayTasklistType1.get(i).jiaobanfangshi.contains(bankuai)) {
                taskListbankuai.add(arrayTasklistType1.get(i));
            }
        }

        return taskListbankuai;

    }

    /**
     * Queues spoken alerts for updates not yet marked seen: an update is unseen when the
     * preference under id + zuijingengxinlaiyuan differs from the current zuijingengxinshijian
     * text. Every role hears updates whose source contains "批示", "ducha" also hears "提交任务进展" and
     * "zeren" also "新建"; each Pair carries its text and an id "a0", "a1" and so on.
     */
    public void speakPishiAndJindu(ArrayList<TaskList> arrayTasklistType1) {
        List<Pair<String, String>> strings =new ArrayList<>();

        SharedPreferences data = MyApplication.application.getSharedPreferences("data", Context.MODE_PRIVATE);
        int i = 0;
        for (TaskList taskList : arrayTasklistType1) {
            if (taskList.zuijingengxinlaiyuan.contains("批示") && !data.getString(taskList.id + taskList.zuijingengxinlaiyuan, "").equals(taskList.zuijingengxinshijian + "")) {
                strings.add(new Pair<>(taskList.id + "号任务有 " + taskList.zuijingengxinlaiyuan +",请尽快查看","a" + i));
                i++;
            }
        }
        if (userType.equals("ducha")) {
            for (TaskList taskList : arrayTasklistType1) {
                if (taskList.zuijingengxinlaiyuan.contains("提交任务进展") && !data.getString(taskList.id + taskList.zuijingengxinlaiyuan, "").equals(taskList.zuijingengxinshijian + "")) {
                    strings.add(new Pair<>(taskList.id + "号任务有 " + taskList.zuijingengxinlaiyuan +",请尽快审核","a" + i));
                    i++;
                }
            }
        }
        if (userType.equals("zeren")) {
            for (TaskList taskList : arrayTasklistType1) {
                if (taskList.zuijingengxinlaiyuan.contains("新建") && !data.getString(taskList.id + taskList.zuijingengxinlaiyuan, "").equals(taskList.zuijingengxinshijian + "")) {
                    strings.add(new Pair<>("您单位有新的任务，编号为"+taskList.id+",请立即查看、尽快落实、及时反馈","a" + i));
                    i++;
                }
            }
        }


        MyApplication.batchSpeak(strings);

    }

    /**
     * For "zeren", keeps tasks whose zerendanwei contains "username1_username2;" or the same with
     * '*' removed from username2; other roles keep the whole list. Alerts are spoken once per
     * MyApplication.canspeakpishiandjindu flag. The emptiness test reads the field qksm while the
     * match uses qksm1; the one caller here passes qksm for both.
     */
    ArrayList<TaskList> getTasklistType(String qksm1, ArrayList<TaskList> arrayTaskListAll1) {
        ArrayList<TaskList> taskListType = new ArrayList<TaskList>();

        if (arrayTaskListAll1 == null) {
            return null;
        }
        ArrayList<TaskList> arrayListChangzhuzi = new ArrayList<>();
        if (userType.equals("zeren")) {
            for (int i = 0; i < arrayTaskListAll1.size(); i++) {
                // Example: username1 "u1" and username2 "A*" match either "u1_A*;" or "u1_A;"; the
                // trailing ';' stops "u1_A" from matching "u1_AB;".
                if (arrayTaskListAll1.get(i).zerendanwei.contains(username1 + "_" + username2 + ";") ||
                        arrayTaskListAll1.get(i).zerendanwei.contains(username1 + "_" + username2.replaceAll("\\*", "")+ ";")) {
                    arrayListChangzhuzi.add(arrayTaskListAll1.get(i));
                }
            }
        } else {
            // The full list is used as is, not copied, so speakPishiAndJindu sees every task for
            // non-"zeren" roles.
            arrayListChangzhuzi = arrayTaskListAll1;
        }
        if (MyApplication.canspeakpishiandjindu) {
            speakPishiAndJindu(arrayListChangzhuzi);
            MyApplication.canspeakpishiandjindu=false;
        }
        if(qksm.length() == 0){
            return (arrayListChangzhuzi);
        }
        for (int i = 0; i < arrayListChangzhuzi.size(); i++) {
            if (arrayListChangzhuzi.get(i).qingkuangshuoming.equals(qksm1)) {
                taskListType.add(arrayListChangzhuzi.get(i));
            }
        }


        return taskListType;
    }

    /**
     * Fetches tasks as JSON: "zeren" users query by "user1name_username2" with '*' removed from
     * username2, other roles by user1name. Each tasklist entry becomes a TaskList whose timestamps
     * come as epoch milliseconds. Returns null when size is 0 or on any failure, which callers
     * treat as no data.
     */
    ArrayList<TaskList> getTasklist(String user1name) {
        ArrayList<TaskList> list = new ArrayList<TaskList>();
        try {

            String strjson = "";
            String url1 = url + "/gettaskuser1.action?user1name=" + user1name;
            if (userType.equals("zeren")) {
                // 用户名中带*的去掉*后查询
                if (username2.contains("*")) {
                    url1 = url + "/gettaskuser1.action?user1name=" + user1name + "_" + username2.replaceAll("\\*", "");
                } else {
                    url1 = url + "/gettaskuser1.action?user1name=" + user1name + "_" + username2;
                }

            }
            Log.i("ieliew", "运行到此1 task viewall 联网获取");
            strjson = getJsonByInternet(url1);

            JSONObject jsonObject = new JSONObject(strjson);
            int size = jsonObject.getInt("size");
            if (size > 0) {

                JSONArray jsonArray1 = jsonObject.getJSONArray("tasklist");
                for (int i = 0; i < jsonArray1.length(); i++) {
                    JSONObject jsobj = jsonArray1.getJSONObject(i);
                    long id = jsobj.getLong("id");
                    Timestamp jiaobanshijian = new Timestamp(jsobj.getLong("jiaobanshijian"));
                    String jiaobanfangshi = jsobj.getString("jiaobanfangshi");
                    String gongzuoyaoqiu = jsobj.getString("gongzuoyaoqiu");
                    Timestamp wanchengshixian = new Timestamp(jsobj.getLong("wanchengshixian"));
                    String jinzhanqingkuang = jsobj.getString("jinzhanqingkuang");
                    String zerendanwei = jsobj.getString("zerendanwei");
                    String fenguanlingdao = jsobj.getString("fenguanlingdao");
                    String qingkuangshuoming = jsobj.getString("qingkuangshuoming");
                    String duchacuoshi = jsobj.getString("duchacuoshi");
                    String lingdaopishi = jsobj.getString("lingdaopishi");
                    Timestamp zuijingengxinshijian = new Timestamp(jsobj.getLong("zuijingengxinshijian"));
                    String zuijingengxinlaiyuan = jsobj.getString("zuijingengxinlaiyuan");
                    String duchadanwei = jsobj.getString("duchadanwei");
                    String qingkuangshuoming0 = jsobj.getString("qingkuangshuoming0");
                    String a3 = jsobj.getString("a3");
                    // The last seven constructor arguments are passed as null; only the first
                    // sixteen fields come from the JSON.
                    TaskList taskList = new TaskList(id, jiaobanshijian, jiaobanfangshi, gongzuoyaoqiu, wanchengshixian, jinzhanqingkuang,
                            zerendanwei, fenguanlingdao, qingkuangshuoming, duchacuoshi, lingdaopishi, zuijingengxinshijian, zuijingengxinlaiyuan, duchadanwei, qingkuangshuoming0, a3, null, null, null, null, null, null,null);
                    list.add(taskList);
                }
            } else {
                list = null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * requestCode is the photo slot index. When "isxiangche" is true the photo at
     * FileUtil.getSaveFile is uploaded directly as objnames[requestCode]; otherwise the task id
     * and slot go to UserActivity, which shows its options dialog and starts its location service.
     * A cancelled capture does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.i("ieliew", "拍照回调" + requestCode);
            String file = FileUtil.getSaveFile(MyApplication.application).getAbsolutePath();
            SharedPreferences sharedPreferences = UserActivity.instance.getSharedPreferences("data", Context.MODE_PRIVATE);
            boolean isxiangche = sharedPreferences.getBoolean("isxiangche", false);
            if (isxiangche) {
                AliOss.uploadFile(file, objnames[requestCode], requestCode);
            } else {
                UserActivity.id = id;
                UserActivity.requestCode = requestCode;
                UserActivity.instance.showDialogOptions();
                UserActivity.instance.locationService.start();
            }

        }

    }


    // 弹出图片
    private void showDialogImage(final int requestCode) {

        // Builds a full-screen viewer for slot requestCode with map, share, retake, copy and
        // delete actions; which actions stay visible depends on role and slot range.
        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_image_viewall, null, false);
        ivpic = viewDialog.findViewById(R.id.ivpic);
        ivback = viewDialog.findViewById(R.id.ivback);
        ivshare = viewDialog.findViewById(R.id.ivshare);
        btditu = viewDialog.findViewById(R.id.btditu);
        File file1 = FileUtil.getSaveFileName(UserActivity.instance, objnames[requestCode]);
        // The location is read from the photo file saved for this slot; only a value containing
        // '&' shows the map button.
        String jingweidu = WriteJingweiduTools.getJingweidu(file1.getAbsolutePath());
        if (jingweidu.contains("&")) {
            btditu.setVisibility(View.VISIBLE);
            js = jingweidu.split("&")[1];
            ws = jingweidu.split("&")[0];
        } else {
            btditu.setVisibility(View.GONE);
        }
        btditu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = null;
                // isguonei only changes the coordinate label inside the marker text (bd09ll or
                // wgs84); coord_type is bd09ll in both links.
                if (UserActivity.isguonei) {
                    content_url = Uri.parse("http://api.map.baidu.com/marker?location=" + ws + "," + js + "&title=拍摄位置&content=bd09ll:" + js + ", " + ws + "&coord_type=bd09ll&output=html&src=webapp.baidu.openAPIdemo");//百度
                } else {
                    content_url = Uri.parse("http://api.map.baidu.com/marker?location=" + ws + "," + js + "&title=拍摄位置&content=wgs84:" + js + ", " + ws + "&coord_type=bd09ll&output=html&src=webapp.baidu.openAPIdemo");//国际
                }
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogImg.dismiss();
            }
        });
        ivshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uriImage = Uri.parse(MediaStore.Images.Media.insertImage(UserActivity.instance.getContentResolver(), bmps[requestCode], null, null));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uriImage);
                Intent chooser = Intent.createChooser(intent, "分享");
                startActivity(chooser);
            }
        });
        btchongxinpaizhao = viewDialog.findViewById(R.id.btchongpai);
        btchongxinpaizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogImg.dismiss();
                Intent intent = new Intent(UserActivity.instance, CameraActivity.class);
                intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                        FileUtil.getSaveFile(UserActivity.instance.getApplication()).getAbsolutePath());
                intent.putExtra(CameraActivity.KEY_CONTENT_TYPE, CameraActivity.CONTENT_TYPE_GENERAL);
                // A retake reuses the same request code, so the new photo replaces this same slot.
                startActivityForResult(intent, requestCode);
            }
        });
        btzhuanweiyishen = viewDialog.findViewById(R.id.btzhuanweiyishen);
        btzhuanweiyishen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only progress slots 10-12 copy, each into the slot ten higher; for example slot
                // 11 copies objnames[11] to objnames[21].
                if (requestCode >= 10 && requestCode < 20) {
                    AliOss.copyObj(objnames[requestCode], objnames[requestCode + 10], requestCode);
                }
            }
        });
        btdelimg = viewDialog.findViewById(R.id.btdelimg);
        btdelimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.instance);
                builder.setIcon(R.drawable.icon35);
                builder.setTitle("提示");
                builder.setMessage("确定要删除图片吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogImg.dismiss();
                        AliOss.delObj(objnames[requestCode], requestCode);
                    }
                });
                builder.setNegativeButton("取消",null);
                builder.show();
            }
        });

        // Per-role action table. "zeren": slots 0-9 and 20-29 are view-only, 10-19 lose only the
        // copy. "ducha": 0-9 and 20-29 lose the copy, 10-19 lose the retake.
        if (userType.equals("zeren")) {
            if (requestCode < 10) {


                btchongxinpaizhao.setVisibility(View.GONE);
                btzhuanweiyishen.setVisibility(View.GONE);
                btdelimg.setVisibility(View.GONE);
            } else if (requestCode < 20 && requestCode >= 10) {

                btzhuanweiyishen.setVisibility(View.GONE);
            } else if (requestCode < 30 && requestCode >= 20) {


                btchongxinpaizhao.setVisibility(View.GONE);
                btzhuanweiyishen.setVisibility(View.GONE);
                btdelimg.setVisibility(View.GONE);
            }
        }
        if (userType.equals("ducha")) {
            if (requestCode < 10) {
                btzhuanweiyishen.setVisibility(View.GONE);

            } else if (requestCode < 20 && requestCode >= 10) {

                btchongxinpaizhao.setVisibility(View.GONE);
            } else if (requestCode < 30 && requestCode >= 20) {
                btzhuanweiyishen.setVisibility(View.GONE);
            }
        }
        // The bitmap goes in before the dialog is created; an empty slot never reaches here,
        // because the click listener opens the camera instead.
        ivpic.setImageBitmap(bmps[requestCode]);
        dialogImg = new AlertDialog.Builder(getActivity())
                .setView(viewDialog)// 自定义dialog
                .create();

        dialogImg.show();

        WindowManager.LayoutParams p = dialogImg.getWindow().getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        p.height = LinearLayout.LayoutParams.MATCH_PARENT;
        dialogImg.getWindow().setAttributes(p);

    }


    //弹出任务对话框
    private void showDialogTask() {
        // Builds the full-screen task dialog and binds every view to a field, which fillTaskDialog
        // and runnableSubmittask later read; for type -1 it is an empty new-task form with no
        // photos, delete or reminder button.
        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.taskdialog_layout, null, false);
        dialogTask = new AlertDialog.Builder(getActivity())
                .setView(viewDialog)// 自定义dialog
                .create();
        btcuijindu = viewDialog.findViewById(R.id.btcuijindu);
        if (type == -1) {
            btcuijindu.setVisibility(View.GONE);
            scheckedUser2 = ""; //新任务还没有责任单位
        }
        SharedPreferences sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE);

        long cjdshijian = 0;
        // For a new task cjdshijian stays 0, so the difference is the whole current time and the
        // six-hour test does not hide the button.
        if (type != -1 && arrayTaskList != null) {
            cjdshijian = sp.getLong(arrayTaskList.get(position1).id + "cuijindushijian", 0);
        }
        long nowshijian = System.currentTimeMillis();
        // 21600000 ms is 6 × 3600 × 1000; a reminder sent two hours ago gives 7200000, below the
        // limit, so the button stays hidden.
        long shijiancha = nowshijian - cjdshijian;
        // 6小时内已催过进度则隐藏按钮
        if (shijiancha < 21600000L) {
            btcuijindu.setVisibility(View.GONE);
        }
        btcuijindu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogCuijindu();
            }
        });
        ivpic_yaoqiu_0 = viewDialog.findViewById(R.id.ivpic_yaoqiu_0);
        ivpic_yaoqiu_1 = viewDialog.findViewById(R.id.ivpic_yaoqiu_1);
        ivpic_yaoqiu_2 = viewDialog.findViewById(R.id.ivpic_yaoqiu_2);
        ivpic_jindu_0 = viewDialog.findViewById(R.id.ivpic_jindu_0);
        ivpic_jindu_1 = viewDialog.findViewById(R.id.ivpic_jindu_1);
        ivpic_jindu_2 = viewDialog.findViewById(R.id.ivpic_jindu_2);

        ivpic_yishen_0 = viewDialog.findViewById(R.id.ivpic_yishen_0);
        ivpic_yishen_1 = viewDialog.findViewById(R.id.ivpic_yishen_1);
        ivpic_yishen_2 = viewDialog.findViewById(R.id.ivpic_yishen_2);
        // A new task has no id yet, so photo slots are hidden until it exists on the server.
        if (type == -1) {
            ivpic_yaoqiu_0.setVisibility(View.GONE);
            ivpic_yaoqiu_1.setVisibility(View.GONE);
            ivpic_yaoqiu_2.setVisibility(View.GONE);
            ivpic_jindu_0.setVisibility(View.GONE);
            ivpic_jindu_1.setVisibility(View.GONE);
            ivpic_jindu_2.setVisibility(View.GONE);
            ivpic_yishen_0.setVisibility(View.GONE);
            ivpic_yishen_1.setVisibility(View.GONE);
            ivpic_yishen_2.setVisibility(View.GONE);
        }
        tvjinzhanqingkuang0 = viewDialog.findViewById(R.id.tvjinzhanqingkuang0tips);
        btzhuanweiyishen = viewDialog.findViewById(R.id.btguoshen);

        ImageView ivback = viewDialog.findViewById(R.id.ivback);
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTask.dismiss();
            }
        });
        btzhuanweiyishen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the pending progress text from etjinzhanqingkuang0 into the approved field
                // etjinzhanqingkuang1 and clears it after confirmation; nothing reaches the server
                // until the task is submitted. Empty text is refused.
                String neirong = etjinzhanqingkuang0.getText().toString().trim();
                if (neirong.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.instance);
                    builder.setIcon(R.drawable.alert);
                    builder.setTitle("提示");
                    builder.setMessage("内容为空，不能过审！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.instance);
                    builder.setIcon(R.drawable.alert);
                    builder.setTitle("提示");
                    builder.setMessage("确定要过审吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            etjinzhanqingkuang1.setText(etjinzhanqingkuang0.getText().toString().trim());
                            etjinzhanqingkuang0.setText("");
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
            }
        });
        etjiaobanfangshi = viewDialog.findViewById(R.id.etjiaobanfangshi);
        etgongzuoyaoqiu = viewDialog.findViewById(R.id.etgongzuoyaoqiu);
        etjinzhanqingkuang0 = viewDialog.findViewById(R.id.etjinzhanqingkuang0);
        etjinzhanqingkuang1 = viewDialog.findViewById(R.id.etjinzhanqingkuang1);
        etfenguanlingdao = viewDialog.findViewById(R.id.etfenguanlingdao);
        etduchacuoshi = viewDialog.findViewById(R.id.etduchacuoshi);
        etlingdaopishi = viewDialog.findViewById(R.id.etlingdaopishi);
        etdandujinzhan = viewDialog.findViewById(R.id.etdandujinzhan);
        lldandujinzhan = viewDialog.findViewById(R.id.lldandujinzhan);
        lllingdaopishi = viewDialog.findViewById(R.id.lllingdaopishi);
        llissendsmsxinrenwu = viewDialog.findViewById(R.id.llissendsmsxinjiantixing);
        cbissendsmsxinrenwu = viewDialog.findViewById(R.id.cbissendsmsxinjiantixing);
        cbissendsmsxinrenwu.setChecked(false);
        if (userType.equals("ducha")) {
            llissendsmsxinrenwu.setVisibility(View.VISIBLE);
        }
        tvzuijingengxinshijian = viewDialog.findViewById(R.id.tvzuijingengxinshijian);
        tvzuijingengxinlaiyuan = viewDialog.findViewById(R.id.tvzuijingengxinlaiyuan);
        tvqingkuangshuoming = viewDialog.findViewById(R.id.tvqingkuangshuoming);
        tvqingkuangshuoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showselectqingkuangshuomingDialog();
            }
        });
        btdeletetask = viewDialog.findViewById(R.id.btdeletetask);
        if (type == -1) {
            btdeletetask.setVisibility(View.GONE);
        }
        btdeletetask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isreload is set on tap, before the confirmation, so even a cancelled delete
                // makes the next refresh fetch again.
                UserActivity.isreload = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.instance);
                builder.setIcon(R.drawable.alert);
                builder.setTitle("提示");
                builder.setMessage("确定要删除吗？");
                builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removes each stored picture of the task before deleting the record;
                        // objnames must hold this task's names, which runnableGetImage built when
                        // the task was opened.
                        for (int a = 0; a < objnames.length; a++) {
                            if (AliOss.doesExist(objnames[a])) {
                                AliOss.delObj(objnames[a], a);
                            }
                        }
                        new Thread(runnableDelTask).start();
                    }
                });
                builder.setNegativeButton("取消",null);
                builder.show();
            }
        });
        btsubmittask = viewDialog.findViewById(R.id.btsubmittask);
        if (userType.equals("ducha")) {
            btsubmittask.setText("提交");
        }
        btsubmittask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text decides its action: "提交" submits and "返回" closes; the text is
                // set to "提交" here only for "ducha", other roles keep the layout's text.
                if (btsubmittask.getText().equals("提交")) {
                    // These three characters are refused because runnableSubmittask wraps the text
                    // as "●" + username2 + "→" + text in dandujinzhan.
                    if(etdandujinzhan.getText().toString().contains("●")||etdandujinzhan.getText().toString().contains("→")||etdandujinzhan.getText().toString().contains("§")){
                        new AlertDialog.Builder(activity).setTitle("提示").setMessage("提交的进展中不能包含非法字符●、→、§，请修改！").setIcon(R.drawable.icon35)
                                .setPositiveButton("明白", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .create().show();
                    }else{
                        new Thread(runnableSubmittask).start();
                    }
                } else if (btsubmittask.getText().equals("返回")) {
                    dialogTask.dismiss();
                }

            }
        });
        if (userType.equals("zeren")) {
            // A "zeren" user whose username2 contains '*' gets a read-only dialog without submit,
            // pishi or own-progress areas.
            if (username2.contains("*")) {
                lllingdaopishi.setVisibility(View.GONE);
                btsubmittask.setVisibility(View.GONE);
                lldandujinzhan.setVisibility(View.GONE);
            }
        }
        tvcheckuser2 = viewDialog.findViewById(R.id.tvzerendanwei);
        tvcheckuser2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showZerendanweiListDialog();
            }
        });
        tvjiaobanshijian = viewDialog.findViewById(R.id.tvjiaobanshijian);
        tvwanchengshixian = viewDialog.findViewById(R.id.tvwanchengshijian);
        // Both date fields start at today's date here; for an existing task fillTaskDialog runs
        // afterwards and overwrites them, which is why onItemClick shows the dialog before filling
        // it.
        inishijian();
        tvjiaobanshijian.setOnClickListener(this);
        tvwanchengshixian.setOnClickListener(this);

        if (userType.equals("zeren")) {
            tvjiaobanshijian.setOnClickListener(null);
            etjiaobanfangshi.setEnabled(false);
            etgongzuoyaoqiu.setEnabled(false);
            tvwanchengshixian.setOnClickListener(null);
            btzhuanweiyishen.setVisibility(View.GONE);
            tvcheckuser2.setOnClickListener(null);
            tvcheckuser2.setTextColor(Color.BLACK);
            etfenguanlingdao.setEnabled(false);
            tvqingkuangshuoming.setOnClickListener(null);
            etlingdaopishi.setEnabled(false);
            btdeletetask.setVisibility(View.GONE);
            if(!username2.contains("*")){
                lldandujinzhan.setVisibility(View.VISIBLE);
            }
            etjinzhanqingkuang0.setKeyListener(null);
            etjinzhanqingkuang1.setKeyListener(null);
            etjinzhanqingkuang1.setTextIsSelectable(true);

        }

        if (userType.equals("ducha")) {
            lldandujinzhan.setVisibility(View.GONE);
            etlingdaopishi.setEnabled(false);
            etjinzhanqingkuang0.setKeyListener(null);
        }

        if (userType.equals("lingdao")) {
            tvjiaobanshijian.setOnClickListener(null);
            etjiaobanfangshi.setEnabled(false);
            etgongzuoyaoqiu.setEnabled(false);
            tvwanchengshixian.setOnClickListener(null);
            etjinzhanqingkuang1.setEnabled(false);
            btzhuanweiyishen.setVisibility(View.GONE);
            tvcheckuser2.setOnClickListener(null);
            etfenguanlingdao.setEnabled(false);
            tvqingkuangshuoming.setOnClickListener(null);
            etduchacuoshi.setEnabled(false);
            etlingdaopishi.setEnabled(true);
            btdeletetask.setVisibility(View.GONE);
        }

        dialogTask.show();
        WindowManager.LayoutParams p = dialogTask.getWindow().getAttributes();
        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
        p.height = LinearLayout.LayoutParams.MATCH_PARENT;
        dialogTask.getWindow().setAttributes(p);
    }


    /**
     * Picking a radio button writes its trimmed label into tvqingkuangshuoming and closes the
     * picker; runnableSubmittask later sends that label as qingkuangshuoming.
     */
    public void showselectqingkuangshuomingDialog() {
        final View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.llcheckqingkuangshuoming, null, false);
        qingkuangshuomingDialog = new AlertDialog.Builder(getActivity())
                .setView(view1)// 自定义dialog
                .create();
        rbdaibanrenwu = view1.findViewById(R.id.rbdaibanrenwu);
        rbzhengchangtuijin = view1.findViewById(R.id.rbzhengchangtuijin);
        rbjinduzhihou = view1.findViewById(R.id.rbjinduzhihou);
        rbanqiwancheng = view1.findViewById(R.id.rbanqiwancheng);
        rbchaoqiweiwancheng = view1.findViewById(R.id.rbchaoqiweiwancheng);
        rbchaoqiyiwancheng = view1.findViewById(R.id.rbchaoqiyiwancheng);
        rgqingkuangshuoming = view1.findViewById(R.id.rgqingkuangshuoming);
        rgqingkuangshuoming.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = view1.findViewById(checkedId);
                tvqingkuangshuoming.setText(radioButton.getText().toString().trim());
                qingkuangshuomingDialog.dismiss();
            }
        });

        qingkuangshuomingDialog.show();
    }

    /**
     * Opens the unit picker with an empty list, then loads units on a worker thread; the handler
     * ranks them by task count and shows them all. Typing filters names by substring, and each
     * checkbox edits scheckedUser2 directly.
     */
    public void showZerendanweiListDialog() {
        View viewdialog = LayoutInflater.from(getActivity()).inflate(R.layout.llcheckuser2, null, false);
        mycheckuser2Adapter = new checkuser2Adapter(getActivity().getApplicationContext());
        dialogCheckuser2 = new AlertDialog.Builder(getActivity()).setView(viewdialog)// 自定义dialog
                .create();


        tvadduser2tips = viewdialog.findViewById(R.id.checkuser2tips);
        btzerendanwei = viewdialog.findViewById(R.id.btcheckuser2);
        etshaixuanci = viewdialog.findViewById(R.id.etshaixuanci);
        etshaixuanci.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (arrayListUserForcheckAll == null) return; //单位列表还没有取到
                // A new list is built on each keystroke, so the full list stays intact for the
                // next filter word.
                arrayListUser2Forcheck = new ArrayList<>();
                for (User2 user2 : arrayListUserForcheckAll) {
                    if (user2.name.contains(charSequence.toString())) {
                        arrayListUser2Forcheck.add(user2);
                    }
                }
                mycheckuser2Adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btzerendanwei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCheckuser2.dismiss();
            }
        });
        lvcheckuser2 = viewdialog.findViewById(R.id.lvadduser2);

        lvcheckuser2.setAdapter(mycheckuser2Adapter);

        // Created before the loading thread starts, because runnableGetuserlist posts to it when
        // done.
        checkuser2Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:

                        fillRenwuliangToUser2ListAndPaixu(arrayListUserForcheckAll);
                        arrayListUser2Forcheck = arrayListUserForcheckAll;
                        mycheckuser2Adapter.notifyDataSetChanged();
                        if (arrayListUser2Forcheck != null) {
                            tvadduser2tips.setVisibility(View.GONE);
                        }
                        break;

                }
            }
        };
        dialogCheckuser2.show();
        new Thread(runnableGetuserlist).start();

    }


    /**
     * Posts only when the list arrived; on failure the handler is never called and the hint text
     * stays visible.
     */
    Runnable runnableGetuserlist = new Runnable() {
        @Override
        public void run() {
            arrayListUserForcheckAll = getUser2List(username1);
            if(arrayListUserForcheckAll!=null){
                Message message = checkuser2Handler.obtainMessage();
                message.what = 1;
                checkuser2Handler.sendMessage(message);
            }
        }
    };


    /**
     * Selected units as "username1_name;" entries joined together, for example "u1_A;u1_B;"; it is
     * sent as zerendanwei on submit and drives the picker's checkboxes.
     */
    String scheckedUser2 = "";

    /**
     * Collects every dialog field into one POST to addtask.action: id -1 creates a task, otherwise
     * the current id updates it, and zuijingengxinlaiyuan records who changed what by role. Dates
     * become day bounds, the start at 00:00:00 and the deadline at 23:59:59, for example
     * "2024-03-01 23:59:59".
     */
    Runnable runnableSubmittask = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<String, String>();
            if (type == -1) {
                params.put("id", "-1");
                params.put("zuijingengxinlaiyuan", username1 + " 新建任务");
                params.put("a3", "0");
            } else if (type == 1) {
                params.put("id", id + "");
                if (userType.equals("ducha")) {
                    params.put("zuijingengxinlaiyuan", username1 + " 更新任务详情");
                } else if (userType.equals("zeren")) {
                    params.put("zuijingengxinlaiyuan", username2 + " 提交任务进展");
                    // Example: username2 "A" and text "done" give "●A→done", which is why these
                    // marks are refused in the text itself.
                    params.put("dandujinzhan", "●" + username2 + "→" + etdandujinzhan.getText().toString().trim());
                } else if (userType.equals("lingdao")) {
                    params.put("zuijingengxinlaiyuan", usernamelingdao + " 新增批示");
                }
                params.put("a3", a3now);
            }
            params.put("issendsmsxinrenwu", cbissendsmsxinrenwu.isChecked() ? "true" : "false");

            params.put("jiaobanshijian", tvjiaobanshijian.getText().toString() + " 00:00:00");
            params.put("jiaobanfangshi", etjiaobanfangshi.getText().toString().trim());
            params.put("gongzuoyaoqiu", etgongzuoyaoqiu.getText().toString());
            params.put("wanchengshixian", tvwanchengshixian.getText().toString() + " 23:59:59");
            params.put("jinzhanqingkuang", etjinzhanqingkuang1.getText().toString().trim());
            params.put("zerendanwei", scheckedUser2);
            params.put("fenguanlingdao", etfenguanlingdao.getText().toString().trim());
            params.put("qingkuangshuoming", tvqingkuangshuoming.getText().toString());
            params.put("duchacuoshi", etduchacuoshi.getText().toString().trim());
            params.put("lingdaopishi", etlingdaopishi.getText().toString().trim());
            params.put("duchadanwei", username1);
            params.put("a2", etjinzhanqingkuang0.getText().toString().trim());

            String urlpage = url + "/addtask.action";
            String jieguo = HttpUtils.submitPostData(urlpage, params, "utf-8");
            Message msg = submitHandler.obtainMessage();
            msg.what = jieguo.equals("-1") ? 0 : 1; //-1表示提交失败
            submitHandler.sendMessage(msg);
        }
    };


    /**
     * On success closes the dialog and sets isreload so freshTasklist fetches the changed list
     * from the server; on failure a toast asks the user to check the network.
     */
    Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                dialogTask.dismiss();
                UserActivity.isreload = true;
                freshTasklist();
            } else {
                Toast.makeText(activity, "提交失败，请检查网络后重试！", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sets no isreload itself; it relies on the flag set when the delete button was tapped, so the
     * refresh fetches again.
     */
    final Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                dialogTask.dismiss();
                freshTasklist();

            } else {
                Toast.makeText(activity, "删除失败，请检查网络后重试！", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Counts as success only when the JSON reply has status "ok"; any other status or any
     * exception, including a null body, falls through to message 0.
     */
    Runnable runnableDelTask = new Runnable() {
        @Override
        public void run() {
            try {
                Log.i("ieliew", "运行到此删除" + id);
                String string = getJsonByInternet(url + "/deltask.action?id=" + id);
                JSONObject jsonObject = new JSONObject(string);
                String status = jsonObject.getString("status");
                if (status.equals("ok")) {
                    Log.i("ieliew", "运行到此删除成功");
                    Message msg = Message.obtain();
                    msg.what = 1;
                    delHandler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {

            }
            delHandler.sendEmptyMessage(0); //删除失败
        }
    };


    /**
     * Each picker opens on the date currently shown in its field.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvjiaobanshijian:
                cdpjiaobanshijian.show(tvjiaobanshijian.getText().toString());
                break;
            case R.id.tvwanchengshijian:
                cdpwanchengshixian.show(tvwanchengshixian.getText().toString());
                break;
        }
    }

    /**
     * The jiaobanshijian picker runs from 2009-05-01 to now, the deadline picker from 2000-05-01
     * to 2050-05-01; both fields start at today, and both pickers work at day precision only.
     */
    private void inishijian() {
        long startshijian = DateFormatUtils.str2Long("2009-05-01", false);
        long endshijian = System.currentTimeMillis() ;
        tvjiaobanshijian.setText(DateFormatUtils.long2Str(endshijian, false));
        cdpjiaobanshijian = new CustomDatePicker(getActivity(), new CustomDatePicker.Callback() {
            @Override
            public void onTimeSelected(long timestamp) {
                tvjiaobanshijian.setText(DateFormatUtils.long2Str(timestamp, false));
            }
        }, startshijian, endshijian);
        cdpjiaobanshijian.setCancelable(true);
        cdpjiaobanshijian.setCanShowPreciseTime(false);
        cdpjiaobanshijian.setScrollLoop(true);
        cdpjiaobanshijian.setCanShowAnim(true);

        long startshijian1 = DateFormatUtils.str2Long("2000-05-01", false);
        long endshijian1 = DateFormatUtils.str2Long("2050-05-01", false);
        tvwanchengshixian.setText(DateFormatUtils.long2Str(System.currentTimeMillis(), false));
        cdpwanchengshixian = new CustomDatePicker(getActivity(), new CustomDatePicker.Callback() {
            @Override
            public void onTimeSelected(long timestamp) {
                tvwanchengshixian.setText(DateFormatUtils.long2Str(timestamp, false));
            }
        }, startshijian1, endshijian1);
        cdpwanchengshixian.setCancelable(true);
        cdpwanchengshixian.setCanShowPreciseTime(false);
        cdpwanchengshixian.setScrollLoop(true);
        cdpwanchengshixian.setCanShowAnim(true);
    }

    // 联网获取责任单位列表
    private ArrayList<User2> getUser2List(String user1name) {

        // Builds User2 objects from each entry's name and psw; returns null for size 0 or on any
        // failure, which leaves the picker empty.
        try {
            Log.i("ieliew", "运行到此1 viewall user2");
            ArrayList<User2> users = new ArrayList<>();
            String url1 = url + "/getuser2list.action?user1name=" + user1name;
            String jsonstring = getJsonByInternet(url1);
            JSONObject jsonObject = new JSONObject(jsonstring);
            int size = jsonObject.getInt("size");
            if (size > 0) {
                JSONArray jsonArray1 = jsonObject.getJSONArray("users");
                for (int i = 0; i < jsonArray1.length(); i++) {
                    JSONObject jsobj = jsonArray1.getJSONObject(i);
                    String name = jsobj.getString("name");
                    String psw = jsobj.getString("psw");
                    User2 user2 = new User2(name, psw);
                    users.add(user2);
                }
            } else {
                users = null;
            }
            return users;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Blocking GET: encodes Chinese characters, then reads the whole body as UTF-8 when the status
     * is 200. Any other status logs the error body and gives null, as an IOException also does, so
     * callers see null for every failure.
     */
    public static String getJsonByInternet(String url) {
        try {
            String urlforEnctype = encode(url.trim());

            URL url1 = new URL(urlforEnctype.trim());

            HttpURLConnection huc = (HttpURLConnection) url1.openConnection();
            if (HttpURLConnection.HTTP_OK == huc.getResponseCode()) {
                // 从服务器获得一个输入流
                InputStream inputStream = huc.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] bs = new byte[1024];
                int len = -1;
                while (-1 != (len = inputStream.read(bs))) {
                    outputStream.write(bs, 0, len);
                    outputStream.flush();
                }
                Log.i("ieliew", "运行到此001");
                return outputStream.toString("utf-8");
            } else {

                Log.i("ieliew", "运行到此004" + huc.getResponseCode());
                InputStream is = huc.getErrorStream();
                if (is == null) return null; //没有错误内容
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = "";
                StringBuffer sb = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\r\n");
                }
                Log.i("ieliew", sb.toString());
            }


        } catch (IOException e) {
            e.printStackTrace();
            Log.i("ieliew", "运行到此002");
        }

        Log.i("ieliew", "运行到此003");
        return null;
    }

    /**
     * url编码，汉语等url字符转换成url中可以处理的字符串
     */
    public static String encode(String url) {

        // Replaces each character in U+4E00 to U+9FA5 with its UTF-8 percent form of three %XX
        // groups, since these code points take three bytes; all other characters pass through.
        // Repeats are replaced on the first find, and later finds of the same character change
        // nothing because the matcher scans the original string.
        try {
            String regex = "[\\u4e00-\\u9fa5]";
            Pattern pat = Pattern.compile(regex);
            Matcher mat = pat.matcher(url);
            while (mat.find()) {
                String tempstr = mat.group();
                url = url.replaceAll(tempstr, URLEncoder.encode(tempstr, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    private void sendMessageCuijindu() {}


    /**
     * Reads arrayListBankuaiCount directly, so it may only be attached after
     * runnableFillPreviewDialog has filled that list, which showTaskListViewHandler's what-2 case
     * ensures.
     */
    class PreviewAdapter extends BaseAdapter {
        private Context context = null;

        public PreviewAdapter(Context context) {
            this.context = context;

        }

        // 获取listItem的个数
        @Override
        public int getCount() {

            return arrayListBankuaiCount.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayListBankuaiCount.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // 判断convertView是否被实例化了
            ViewHolder holder;
            if (convertView == null) {
                // 载入Item布局文件
                convertView = LayoutInflater.from(context).inflate(R.layout.item_preview_layout, null, true);
                holder = new ViewHolder();

                holder.llitem_preview = convertView.findViewById(R.id.llitem_preview);
                holder.tvbankuaimingcheng = convertView.findViewById(R.id.tvbankuaimingcheng);
                holder.tvquanburenwu = convertView.findViewById(R.id.tvquanburenwu);
                holder.vjinduquanburenwu = convertView.findViewById(R.id.vjinduquanbu);
                holder.tvzhengchangtuijin = convertView.findViewById(R.id.tvzhengchangtuijin);
                holder.vjinduzhengchangtuijin = convertView.findViewById(R.id.vjinduzhengchangtuijin);
                holder.tvjinduzhihou = convertView.findViewById(R.id.tvjinduzhihou);
                holder.vjindujinduzhihou = convertView.findViewById(R.id.vjindujinduzhihou);
                holder.tvyiwancheng = convertView.findViewById(R.id.tvyiwancheng);
                holder.vjinduyiwancheng = convertView.findViewById(R.id.vjinduyiwancheng);
                convertView.setTag(holder);
            } else {
                // 取出holder
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                BankuaiCount bankuaiCount = arrayListBankuaiCount.get(position);
                holder.tvbankuaimingcheng.setText(bankuaiCount.bankuainame + "共" + bankuaiCount.bankuaiAll + "个任务");

                if (bankuaiCount.bankuainame.contains("全部")) {
                    holder.tvbankuaimingcheng.setTextSize(17);
                } else {
                    holder.tvbankuaimingcheng.setTextSize(15);
                }
                holder.tvquanburenwu.setText("其中：");
                double jindu0 = 0;
                double jindu1 = 0;
                double jindu2 = 0;
                // A bankuai with no tasks hides its row, and the percentages stay 0 instead of
                // dividing by zero.
                if (bankuaiCount.bankuaiAll == 0) {
                    holder.llitem_preview.setVisibility(View.GONE);
                } else {
                    holder.llitem_preview.setVisibility(View.VISIBLE);
                    // Example: 5 of 10 tasks gives 50.0, shown as "50.00%".
                    jindu0 = bankuaiCount.bankuaizhengchangtuijin * 100.0 / bankuaiCount.bankuaiAll;
                    jindu1 = bankuaiCount.bankuaijinduzhihou * 100.0 / bankuaiCount.bankuaiAll;
                    jindu2 = bankuaiCount.bankuaiyiwancheng * 100.0 / bankuaiCount.bankuaiAll;
                }
                holder.tvzhengchangtuijin.setText("待办/推进" + bankuaiCount.bankuaizhengchangtuijin + "个(" + String.format("%.2f", jindu0) + "%)");
                holder.tvjinduzhihou.setText("滞后/超期" + bankuaiCount.bankuaijinduzhihou + "个(" + String.format("%.2f", jindu1) + "%)");
                holder.tvyiwancheng.setText("已完成" + bankuaiCount.bankuaiyiwancheng + "个(" + String.format("%.2f", jindu2) + "%)");

                holder.vjinduzhengchangtuijin.setBackgroundColor(Color.GREEN);
                LinearLayout.LayoutParams layoutParams0 = (LinearLayout.LayoutParams) holder.vjinduzhengchangtuijin.getLayoutParams();
                // The bar width is the integer part of the percentage in dp, so 33.33 becomes 33
                // dp and a full bar is 100 dp.
                int w0 = Integer.parseInt((jindu0 + "").split("\\.")[0]);
                layoutParams0.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w0, getResources().getDisplayMetrics());
                holder.vjinduzhengchangtuijin.setLayoutParams(layoutParams0);

                holder.vjindujinduzhihou.setBackgroundColor(Color.YELLOW);
                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) holder.vjindujinduzhihou.getLayoutParams();
                int w1 = Integer.parseInt((jindu1 + "").split("\\.")[0]);
                layoutParams1.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w1, getResources().getDisplayMetrics());
                holder.vjindujinduzhihou.setLayoutParams(layoutParams1);

                holder.vjinduyiwancheng.setBackgroundColor(Color.RED);
                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) holder.vjinduyiwancheng.getLayoutParams();
                int w2 = Integer.parseInt((jindu2 + "").split("\\.")[0]);
                layoutParams2.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w2, getResources().getDisplayMetrics());
                holder.vjinduyiwancheng.setLayoutParams(layoutParams2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        // 获取view时用到的控件
        class ViewHolder {

            private LinearLayout llitem_preview;
            private TextView tvbankuaimingcheng;
            private TextView tvquanburenwu;
            private View vjinduquanburenwu;
            private TextView tvzhengchangtuijin;
            private View vjinduzhengchangtuijin;
            private TextView tvjinduzhihou;
            private View vjindujinduzhihou;
            private TextView tvyiwancheng;
            private View vjinduyiwancheng;

        }
    }

    /**
     * Static so the static handlerFreshImage can reach them; each is indexed by slot number and
     * belongs to whichever task dialog was opened last.
     */
    static String objnames[];
    static Bitmap bmps[];
    static ImageView ivs[];

    AlertDialog alertDialogCuijindu;

    /**
     * Shows each unit's name after '_' as a checkbox, checked when scheckedUser2 contains
     * "username1_name;" and unchecked for a new task.
     */
    class checkuser2Adapter extends BaseAdapter {
        private Context context = null;

        public checkuser2Adapter(Context context) {
            this.context = context;

        }

        // 获取listItem的个数
        @Override
        public int getCount() {
            if (arrayListUser2Forcheck == null) {
                return 0;
            } else {
                Log.i("ieliew", "运行到此" + arrayListUser2Forcheck.size());
                return (arrayListUser2Forcheck.size());
            }
        }

        @Override
        public Object getItem(int i) {
            return arrayListUser2Forcheck.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // 判断convertView是否被实例化了
            ViewHolder holder;
            if (convertView == null) {
                // 载入Item布局文件
                convertView = LayoutInflater.from(context).inflate(R.layout.checkuser2item, null, true);
                holder = new ViewHolder();
                holder.cbuser2 = convertView.findViewById(R.id.cbuser2forcheck);
                convertView.setTag(holder);
            } else {
                // 取出holder
                holder = (ViewHolder) convertView.getTag();
            }

            // Example: "u1_A" shows as "A"; a name without '_' would have no second part.
            holder.cbuser2.setText(arrayListUser2Forcheck.get(i).name.split("_")[1]);
            if (scheckedUser2.contains(username1 + "_" + holder.cbuser2.getText() + ";")) {
                holder.cbuser2.setChecked(true);
            } else {
                holder.cbuser2.setChecked(false);
            }
            if (type == -1) {
                holder.cbuser2.setChecked(false);
            }
            holder.cbuser2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!scheckedUser2.contains(username1 + "_" + buttonView.getText() + ";")) {
                            scheckedUser2 = scheckedUser2 + username1 + "_" + buttonView.getText() + ";";
                        }
                    } else {
                        scheckedUser2 = scheckedUser2.replace(username1 + "_" + buttonView.getText() + ";", "");
                    }
                    // The label shows the selection with the "username1_" prefixes removed, for
                    // example "A;B;".
                    tvcheckuser2.setText(scheckedUser2.replace(username1 + "_", ""));
                }
            });
            return convertView;
        }

        // 获取view时用到的控件
        class ViewHolder {
            private CheckBox cbuser2;
        }

    }

    /**
     * Reads arrayTaskList directly, so a list swap must be followed by notifyDataSetChanged, as
     * showTaskListViewHandler does.
     */
    class TaskListAdapter extends BaseAdapter {
        private Context context = null;

        public TaskListAdapter(Context context) {
            this.context = context;
        }

        // 获取listItem的个数
        @Override
        public int getCount() {
            if (arrayTaskList == null) {
                return (0);
            } else {
                Log.i("ieliew", "运行到此 size" + arrayTaskList.size());
                return (arrayTaskList.size());
            }

        }

        @Override
        public Object getItem(int position) {
            return arrayTaskList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // 判断convertView是否被实例化了
            ViewHolder holder;
            if (convertView == null) {
                // 载入Item布局文件
                convertView = LayoutInflater.from(context).inflate(R.layout.lltaskitem, null, true);
                holder = new ViewHolder();
                holder.tvitemjiaobanshijian = convertView.findViewById(R.id.tvitemjiaobanshijian);
                holder.tvitemgongzuoyaoqiu = convertView.findViewById(R.id.tvitemgongzuoyaoqiu);
                holder.tvitemjinzhanqingkuang = convertView.findViewById(R.id.tvitemjinzhanqingkuang);
                holder.tvitemfenguanlingdao = convertView.findViewById(R.id.tvitemfenguanlingdao);
                holder.tvitemzerendanwei = convertView.findViewById(R.id.tvitemzerendanwei);
                holder.tvid = convertView.findViewById(R.id.tvid);
                holder.ivitemqingkuangshuoming = convertView.findViewById(R.id.ivitemqingkuangshuoming);
                convertView.setTag(holder);
            } else {
                // 取出holder
                holder = (ViewHolder) convertView.getTag();
            }

            TaskList taskList = arrayTaskList.get(position);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            holder.tvitemjiaobanshijian.setText(format.format(taskList.jiaobanshijian));
            holder.tvitemgongzuoyaoqiu.setText(taskList.gongzuoyaoqiu);
            holder.tvitemjinzhanqingkuang.setText(taskList.jinzhanqingkuang);
            holder.tvitemfenguanlingdao.setText(taskList.fenguanlingdao);
            holder.tvitemzerendanwei.setText(taskList.zerendanwei.replace(username1 + "_", ""));
            holder.tvid.setText(taskList.id + "");
            holder.tvid.setTextColor(Color.BLACK);
            // The icon follows the status: "正常推进" or "待办任务" gets tuijin, "进度滞后" or "超期未完成" zhihou,
            // and any other status containing "完成" wancheng.
            if (taskList.qingkuangshuoming.equals("正常推进") | taskList.qingkuangshuoming.equals("待办任务")) {
                holder.ivitemqingkuangshuoming.setImageResource(R.drawable.tuijin);
            } else if (taskList.qingkuangshuoming.equals("进度滞后") | taskList.qingkuangshuoming.equals("超期未完成")) {
                holder.ivitemqingkuangshuoming.setImageResource(R.drawable.zhihou);
            } else if (taskList.qingkuangshuoming.contains("完成")) {
                holder.ivitemqingkuangshuoming.setImageResource(R.drawable.wancheng);
            }
            int idtextcolor;
            // The id is red for pishi updates, blue for submissions and black otherwise;
            // lingdaopishi longer than 10 characters makes it red regardless.
            if (taskList.zuijingengxinlaiyuan.contains("批示")) {
                idtextcolor = Color.RED;
            } else if (taskList.zuijingengxinlaiyuan.contains("提交")) {
                idtextcolor = Color.BLUE;
            } else {
                idtextcolor = Color.BLACK;
            }
            holder.tvid.setTextColor(idtextcolor);
            if (taskList.lingdaopishi.length() > 10) {
                holder.tvid.setTextColor(Color.RED);
            }

            return convertView;
        }

        // 获取view时用到的控件
        class ViewHolder {
            private TextView tvitemjiaobanshijian;
            private TextView tvitemgongzuoyaoqiu;
            private TextView tvitemjinzhanqingkuang;
            private TextView tvitemfenguanlingdao;
            private TextView tvitemzerendanwei;
            private TextView tvid;
            private ImageView ivitemqingkuangshuoming;
        }

    }

    /**
     * One row of the preview: the bankuai name, its total and the three grouped counts built by
     * getBankuaiCountList.
     */
    class BankuaiCount {
        String bankuainame;
        int bankuaijinduzhihou;
        int bankuaizhengchangtuijin;
        int bankuaiyiwancheng;
        int bankuaiAll;

    }
}
