/*
 * Shows the supervision tasks a server returns for the stored user as a filtered, sorted list, and
 * opens each task in a role-dependent edit dialog. Network work runs in Runnables on worker
 * threads, and each posts a Message to a Handler that updates views on the main thread. Tapping a
 * row calls showDialogTask, which binds the dialog's view fields, and then fillTaskDialog, which
 * writes the task into them; reversing that order would write into views of an older dialog.
 * Fields shared across these steps are type, id, a3now and scheckedUser2, plus the static
 * objnames/ivs/bmps slot arrays. Those arrays tie camera results, object-storage loads and the
 * image viewer together through one slot index.
 */
package quadetia.dubanzhushou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import quadetia.dubanzhushou.datepicker.CustomDatePicker;
import quadetia.dubanzhushou.datepicker.DateFormatUtils;

/**
 * Implements View.OnClickListener only for the two date text views of the task dialog, which
 * showDialogTask registers with this; the other clicks use anonymous listeners.
 */
public class LingdaoFragment extends Fragment implements View.OnClickListener {
    Activity activity;
    /**
     * One dialog is shared by all instances because the field is static; its context is
     * UserActivity.instance, not this fragment's activity.
     */
    static ProgressDialog progressdialog;
    /**
     * Read from the "data" preferences in onCreateView. userType picks the role branch ("ducha",
     * "zeren" or "lingdao"). svipmessage "f" narrows the task list and hides the photo-editing
     * buttons.
     */
    String username1,username2,usernamelingdao,userType,svipmessage;
    /**
     * arrayTaskListAll is the full download, cached until UserActivity.isreload is set.
     * arrayTasklistType is its status subset and arrayTaskListBankuai the section subset of that.
     * arrayTaskList, the list the adapter draws, is only replaced on the main thread.
     */
    ArrayList<TaskList> arrayTaskList,arrayTaskListAll,arrayTaskListBankuai;
    ArrayList<TaskList> arrayTasklistType;
    TaskListAdapterlingdao taskListAdapter;
    ListView lvtask;
    TextView tvwating;
    /**
     * Builds the shared dialog on the first call only; later calls find it non-null and leave the
     * existing instance as it is.
     */
    public static void showProgressDialog(){
        if(progressdialog==null){
            progressdialog=new ProgressDialog(UserActivity.instance);
            progressdialog.setTitle("提示");
            progressdialog.setMessage("正在加载，请稍后。。。");
            progressdialog.setCancelable(false);
        }
    }
    /**
     * Both checks must pass, so a call made before the dialog was built, or while it is not
     * showing, does nothing.
     */
    public static void hideProgressdialog(){
        if(progressdialog!=null&&progressdialog.isShowing()){
            progressdialog.dismiss();
        }
    }
    /**
     * The Runnables and Handlers built below are assigned before anything that starts them runs.
     * The add-button listener, showPreviewDialog and the version thread all rely on them being
     * non-null by then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_lingdao, container, false);
        // The list adapter inflates rows with the application context and reads arrayTaskList,
        // which stays null until the first load posts its result.
        taskListAdapter=new TaskListAdapterlingdao(getActivity().getApplicationContext());
        lvtask=view.findViewById(R.id.lvtasklist);
        tvwating=view.findViewById(R.id.tvwating);
        activity=getActivity();
        // Replaces this thread's StrictMode policy with one whose only penalty is a log entry.
        // Disk and network access on the main thread, including runnableGetTasklist when run
        // through runOnUiThread, is then logged instead of stopping the call.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        btaddtask=view.findViewById(R.id.buttonaddtask);
        // qksm is public and non-empty when this fragment shows one status group, so adding tasks
        // is hidden in that view.
        if(qksm.length()>0) btaddtask.setVisibility(View.GONE);
        btaddtask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trial limit: with 15 tasks and size 15, 15 > 14 holds and the VIP check starts
                // instead of the dialog; with 14 tasks, 14 > 14 fails and the new-task dialog
                // opens directly. MainActivity.isqianan skips the limit.
                int arraysize=arrayTaskListAll!=null?arrayTaskListAll.size():0;
                if(arraysize>size-1&&!MainActivity.isqianan){
                    new Thread(runnableGetIsvip1).start();
                }else {
                    // type -1 marks new-task mode, which showDialogTask, runnableSubmittask,
                    // runnableGetImage and the unit-checkbox adapter all read.
                    type=-1;
                    showDialogTask();
                }
            }
        });

        SharedPreferences preferences=getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        username1=preferences.getString("user1","");
        username2=preferences.getString("user2","");
        usernamelingdao=preferences.getString("userlingdao","");
        userType=preferences.getString("userType","");
        svipmessage=preferences.getString("svipmessage","");

        if(!userType.equals("ducha")) btaddtask.setVisibility(View.GONE);
        lvtask.setAdapter(taskListAdapter);
        // tvwating and the adapter are bound above, and freshTasklist needs both before it runs.
        freshTasklist();
        lvtask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // showDialogTask must run before fillTaskDialog, because it binds the views that
                // fillTaskDialog fills and resets scheckedUser2, which fillTaskDialog then sets
                // from the task.
                type=1;
                position1=position;
                showDialogTask();
                showProgressDialog();
                fillTaskDialog(arrayTaskList.get(position));
                // Records the latest update time under a key made of the id plus the update
                // source. For example, id 42 with source "X 新增批示" gives the key "42X 新增批示".
                SharedPreferences.Editor editor=activity.getSharedPreferences("data",Context.MODE_PRIVATE).edit();
                editor.putString(""+arrayTaskList.get(position1).id+arrayTaskList.get(position1).zuijingengxinlaiyuan,""+arrayTaskList.get(position1).zuijingengxinshijian);
                editor.commit();
                hideProgressdialog();
            }
        });

        // Created in onCreateView on the main thread, so every case here runs on that thread. Case
        // 0 shows the trial-limit notice, case 1 means VIP was confirmed, case 11 carries an
        // update URL in obj, and -1 is ignored.
        myHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case -1:
                        break;
                    case 0:
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage("测试版最多支持"+(size)+"条任务，正式版无任何限制且具备短信、邮件提醒和分版块功能。\n升级正式版请联系"+MainActivity.weileiinfos+".\n软件作者：张华")
                                .setIcon(R.drawable.icon35)
                                .setPositiveButton("明白", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create().show();
                        break;
                    case 1:
                        // Stores VIP status locally, then opens the new-task dialog in the same
                        // way as an add click under the limit.
                        SharedPreferences.Editor editor=activity.getSharedPreferences("data",activity.MODE_PRIVATE).edit();
                        editor.putString("isvip","1");
                        editor.commit();
                        Log.i("ieliew","成功获取isvip");
                        type=-1;
                        showDialogTask();
                        break;
                    case 11:
                        final String url1=msg.obj.toString();
                        AlertDialog dialog=new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage("软件有新版本："+version+",新版本特性：\n"+versiontips+"\n请下载安装新版本！")
                                .setIcon(R.drawable.icon35)
                                .setPositiveButton("下载安装新版本", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri=Uri.parse(url1);
                                        Intent intent=new Intent(Intent.ACTION_VIEW,uri);
                                        UserActivity.instance.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("以后再说", null)
                                .create();
                        // The dialog is only shown when the URL names an .apk. runnableGetVersion
                        // checks the same before sending, so a URL without .apk produces no dialog
                        // either way.
                        if(url1.contains(".apk"))
                            dialog.show();
                        break;
                }
                return;
            }
        };
        // getBankuaiCountList may download the whole task list, so it runs on this worker thread.
        // Message 2 then attaches PreviewAdapter to lvpreview on the main thread after
        // arrayListBankuaiCount has been set.
        runnableFillPreviewDialog=new Runnable() {
            @Override
            public void run() {
                 arrayListBankuaiCount=getBankuaiCountList();

                Message msg=showTaskListViewHandler.obtainMessage();
                msg.what=2;
                showTaskListViewHandler.sendMessage(msg);

            }
        };

        // Asks the server for VIP status up to three times, two seconds apart, sending the user1
        // name from preferences each time. "v" or "w" sends 1, "0" sends 0 and "-1" sends -1, each
        // ending the loop. Any other value retries, and three unknown values end with no message
        // at all.
        runnableGetIsvip1=new Runnable() {
            @Override
            public void run() {
                try{
                    activity.getSharedPreferences("data",activity.MODE_PRIVATE).getString("isvip","-1").equals("1");
                    Log.i("ieliew","进入vip联网线程");
                    int i=0;
                    // i is incremented before the check at the bottom, so the body runs with i
                    // equal to 1, 2 and 3.
                    do {
                        i++;
                        //再次获取
                        Thread.sleep(2000);
                        String nickname=activity.getSharedPreferences("data",activity.MODE_PRIVATE).getString("user1","-1");
                        String jsonStringIsvip=getJsonByInternet(url+"/getisvip.action?username="+nickname);
                        Log.i("ieliew","jsonstring"+jsonStringIsvip);
                        JSONObject jsonObjectIsvip=new JSONObject(jsonStringIsvip);
                        String sisvipnow=jsonObjectIsvip.getString("isvip");
                        if (sisvipnow.equals("v")||sisvipnow.equals("w")){
                            //vip
                            Log.i("ieliew"," 联网获取为vip");
                            Message msg= Message.obtain();
                            msg.what=1;
                            myHandler.sendMessage(msg);
                            break;
                        }else if(sisvipnow.equals("0")){
                            //不是vip
                            Log.i("ieliew","联网不是vip");
                            Message msg= Message.obtain();
                            msg.what=0;
                            myHandler.sendMessage(msg);
                            break;
                        }else if(sisvipnow.equals("-1")){
                            Log.i("ieliew","联网没有用户名");
                            Message msg= Message.obtain();
                            msg.what=-1;
                            myHandler.sendMessage(msg);
                            break;
                        }
                    }while(i<3);
                }catch (SecurityException s){

                }catch (Exception e){
                    Log.i("ieliew","vip获取异常"+e.getMessage());
                }
            }
        };
        //检查app版本
        runnableGetVersion=new Runnable() {
            @Override
            public void run() {
                // For the isqianan build, the shared MainActivity.ruanjian name is overwritten
                // before the query, so the server is asked about that name's version.
                if(MainActivity.isqianan){
                    MainActivity.ruanjian="督查软件迁安市长";
                }
                String jsonStringInfo=getJsonByInternet(url+"/getversion.action?ruanjian="+MainActivity.ruanjian);
                try{
                    JSONObject jsonObject=new JSONObject(jsonStringInfo);
                    version=jsonObject.getString("version");
                    urlapk=jsonObject.getString("url");
                    versiontips=jsonObject.getString("tips");

                    int myversionInt,newversionInt;
                    String myversionString= MainActivity.getVerName(UserActivity.instance.getApplicationContext());
                    // Equal version strings end the check. A response without a dot is rejected
                    // next, before any digits are parsed.
                    if(version.equals(myversionString)){
                        return;
                    }
                    //没有拿到就返回
                    if(version==null||!version.contains("."))return;
                    // Versions are compared as integers made by dropping the dots. For example,
                    // installed "2.0.9" becomes 209 and server "2.1.0" becomes 210; since 210 >
                    // 209, message 11 is sent.
                    myversionInt=Integer.parseInt(myversionString.replace(".",""));
                    newversionInt=Integer.parseInt(version.replace(".",""));

                    if(newversionInt>myversionInt){
                        Message msg=myHandler.obtainMessage();
                        msg.what=11;
                        msg.obj=urlapk;
                        if(urlapk.contains(".apk"))
                            myHandler.sendMessage(msg);
                    }
                }catch (Exception e){
                    return;
                }

            }
        };
        // Starts a fresh version check each time the view is created; it shows a dialog only when
        // a newer .apk is found.
        new Thread(runnableGetVersion).start();
        showPreviewDialog();
        return view;
    }
    /**
     * Shows the per-section overview once per UserActivity.isshowpreview flag; the flag is cleared
     * at the end, so recreating the view later skips the dialog.
     */
    public void showPreviewDialog(){
        if(!UserActivity.isshowpreview)return;
        View viewpreview= LayoutInflater.from(getActivity()).inflate(R.layout.layout_preview_dialog,null,false);
        dialogPreview=new AlertDialog.Builder(getActivity()).setView(viewpreview).create();
        lvpreview=viewpreview.findViewById(R.id.lvpreview);
        lvpreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //切换Spinner选择
                UserActivity.instance.setSpinner(position);
                dialogPreview.dismiss();
            }
        });



        // The dialog appears empty and is filled once runnableFillPreviewDialog posts message 2 to
        // showTaskListViewHandler.
        dialogPreview.show();
        //刷新数据
        new Thread(runnableFillPreviewDialog).start();

        UserActivity.isshowpreview=false;
    }

    /**
     * Fetches mymessage.jsp and Base64-decodes its message0 and message1 fields into strings using
     * the platform default charset. Any network, JSON or decoding failure returns null rather than
     * a partial array.
     */
    private String[] getMessages() {
        String urlmessage=url+"/mymessage.jsp";
        try {
            String jsonStringInfo=getJsonByInternet(urlmessage);
            JSONObject jsonObject=new JSONObject(jsonStringInfo);
            byte[] bmessage0=Base64.decode(jsonObject.getString("message0"),Base64.DEFAULT);
            byte[] bmessage1=Base64.decode(jsonObject.getString("message1"),Base64.DEFAULT);
            String smessage0=new String(bmessage0);
            String smessage1=new String(bmessage1);
            String[] smessages={smessage0,smessage1};
            return smessages;
        } catch (Exception e) {
            Log.i("发生异常","获取message异常");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks a task as read by storing its current a3 value under the key id + "read". A later a3
     * from the server no longer matches, so the task reads as unread again.
     */
    private void setReadid(String ids,String idss){
        SharedPreferences.Editor editor=activity.getSharedPreferences("data",Context.MODE_PRIVATE).edit();
        editor.putString(ids+"read",idss);
        editor.commit();
    }

    /**
     * An absent key yields "-1", so a task never opened counts as unread. For example, "7read"
     * holding "5000" while the task's a3 is "5000" gives true, and an a3 of "6000" gives false.
     */
    private boolean getIsRead(String ids,String idss){
        String s=activity.getSharedPreferences("data",Context.MODE_PRIVATE).getString(ids+"read","-1");
        if(idss.equals(s))return true;

        return false;
    }

    //handler 获取图片。。。
    static Handler handlerImage=new Handler(){
        // Static so that code outside this instance can post to it. arg1 is a slot index into the
        // static ivs, bmps and objnames arrays, which must already be built. what 0 asks AliOss to
        // fetch the object named in obj, -1 clears a slot and deletes its cached file, and 1 loads
        // the saved file into the slot.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    int i=msg.arg1;
                    AliOss.asyncGetImageLingdao(((String)msg.obj),i);
                    break;
                case -1:
                    bmps[msg.arg1]=null;
                    ivs[msg.arg1].setImageResource(R.drawable.pic0);
                    File f=FileUtil.getSaveFileName(MyApplication.application,objnames[msg.arg1]);
                    // Deleting the local copy keeps a removed image from being reloaded from the
                    // cache the next time that object name is looked up.
                    if(f.exists()){f.delete();}
                    break;
                case 1:
                    int requestCode=msg.arg1;
                    String objname=((String)msg.obj);
                    File f2=FileUtil.getSaveFileName(MyApplication.application,objname);
                    // The bitmap is cached in bmps so the image click listener opens the viewer
                    // instead of the camera on later taps.
                    bmps[requestCode]= FileUtil.loadFromFile(f2.getAbsolutePath());
                    ivs[requestCode].setImageBitmap(bmps[requestCode]);
                    break;

            }
        }
    };

    /**
     * requestCode is the photo slot index the camera was started with: 0–2 for the yaoqiu images
     * and 20–22 for the yishen images. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK){
            Log.i("ieliew","拍照回调"+requestCode);
            // The camera wrote its picture to FileUtil.getSaveFile, the same path passed as
            // KEY_OUTPUT_FILE_PATH when it was launched.
            String filePath = FileUtil.getSaveFile(MyApplication.application).getAbsolutePath();

            // The image click listener stores false for this flag before launching the camera.
            // Shots started from this fragment's image slots therefore take the else branch,
            // handing id and slot to UserActivity and starting location capture.
            boolean isxiangche=UserActivity.instance.getSharedPreferences("data",Context.MODE_PRIVATE).getBoolean("isxiangche",false);
            if(isxiangche){
                AliOss.uploadFileLingdao(filePath,objnames[requestCode],requestCode);
            }else {
                UserActivity.id=id;
                UserActivity.requestCode=requestCode;
                UserActivity.instance.showDialogOptions();
                ///采集经纬度
                UserActivity.instance.locationService.start();//定位SDK

            }
        }
    }
    /**
     * Thirty-entry arrays indexed by photo slot. Only 0–2 and 20–22 hold values, and the same
     * index names the object, its ImageView and its bitmap. They are static so the static
     * handlerImage can reach them.
     */
    static String[] objnames;
    static ImageView[] ivs;
    static Bitmap[] bmps;
    /**
     * id is set first because runnableGetImage, started below, reads it to build object names. The
     * rest copies task fields into the views bound by showDialogTask and reapplies the role
     * restrictions.
     */
    private void fillTaskDialog(TaskList task){
        id=task.id;
        View.OnClickListener imageClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = UserActivity.instance.getSharedPreferences("data",Context.MODE_PRIVATE).edit();
                editor.putBoolean("isxiangche", false);
                editor.commit();

                // Maps the tapped view to its slot: the yaoqiu images to 0–2 and the yishen images
                // to 20–22. The slot is both the array index and the camera request code.
                int i = 0;
                if (v.getId() == ivpic_yaoqiu_0.getId()) i = 0;
                if (v.getId() == ivpic_yaoqiu_1.getId()) i = 1;
                if (v.getId() == ivpic_yaoqiu_2.getId()) i = 2;

                if (v.getId() == ivpic_yishen_0.getId()) i = 20;
                if (v.getId() == ivpic_yishen_1.getId()) i = 21;
                if (v.getId() == ivpic_yishen_2.getId()) i = 22;

                // A slot with a loaded bitmap opens the viewer. An empty slot launches the camera,
                // whose result returns through onActivityResult with this slot as requestCode.
                if (bmps[i] != null) {
                    showDialogImage(i);
                    return;
                } else {
                    Intent intent = new Intent(UserActivity.instance, CameraActivity.class);
                    intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                            FileUtil.getSaveFile(UserActivity.instance.getApplication()).getAbsolutePath());
                    intent.putExtra(CameraActivity.KEY_CONTENT_TYPE,
                            CameraActivity.CONTENT_TYPE_GENERAL);
                    startActivityForResult(intent, i);
                    return;
                }

            }
        };
        ivpic_yaoqiu_0.setOnClickListener(imageClickListener);
        ivpic_yaoqiu_1.setOnClickListener(imageClickListener);
        ivpic_yaoqiu_2.setOnClickListener(imageClickListener);
        ivpic_yishen_0.setOnClickListener(imageClickListener);
        ivpic_yishen_1.setOnClickListener(imageClickListener);
        ivpic_yishen_2.setOnClickListener(imageClickListener);
        // Position n here must match objnames[n] in runnableGetImage, or images land in the wrong
        // view.
        ivs=new ImageView[]{ivpic_yaoqiu_0, ivpic_yaoqiu_1, ivpic_yaoqiu_2, null,null,null,null,null,
                null, null, null, null, null, null, null, null, null,null,null, null, ivpic_yishen_0,ivpic_yishen_1,ivpic_yishen_2,null, null,null, null, null, null, null};
        // A new bitmap array per task keeps the previous task's pictures from appearing in, or
        // being shared from, this one.
        bmps=new Bitmap[30];
        showProgressDialog();

        // The thread also ends the progress dialog, through hideProgressdialog at its end, whether
        // or not any image exists.
        new Thread(runnableGetImage).start();

        // Opening the task marks its current a3 as read, and a3now is kept so an update resubmits
        // the same a3.
        a3now=task.a3;
        setReadid(""+id,a3now);
        String format="yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf;

        Timestamp jiaobanshijian=task.jiaobanshijian;
        String format1="yyyy-MM-dd";
        SimpleDateFormat sdf1=new SimpleDateFormat(format1);
        String dateText=sdf1.format(jiaobanshijian);
        tvjiaobanshijian.setText(dateText);
        etjiaobanfangshi.setText(task.jiaobanfangshi);
        // The method text may hold a prefix and a detail separated by an ASCII or full-width
        // comma; only the trimmed second part is shown to leaders. For example, "会议，落实" shows
        // "落实".
        if(task.jiaobanfangshi.contains(",")||task.jiaobanfangshi.contains("，")){
            String[] bm=task.jiaobanfangshi.split(",|，");
            tvjiaobanfangshi_lingdaoxianshi.setText(bm[1].trim());
        }else {
            tvjiaobanfangshi_lingdaoxianshi.setText(task.jiaobanfangshi);
        }

        etgongzuoyaoqiu.setText(task.gongzuoyaoqiu);
        sdf=new SimpleDateFormat(format);
        // a3 holds a millisecond count as a decimal string; a non-numeric value makes
        // Long.parseLong throw.
        long a3=Long.parseLong(task.a3);
        Date d1=new Date(a3);
        String sdate=sdf.format(d1);
        tvduchagengxinshijian.setText(sdate);
        Timestamp wanchengshixian=task.wanchengshixian;
        sdf1=new SimpleDateFormat(format1);
        dateText=sdf1.format(wanchengshixian);
        tvwanchengshixian.setText(dateText);

        etjinzhanqingkuang1.setText(task.jinzhanqingkuang);
        etjinzhanqingkuang0.setText(task.a2);
        // Units are stored as "user1_unit;" entries. For example, with username1 "A", "A_u1;A_u2;"
        // displays as "u1;u2;". An empty result shows the prompt and hides the unit row.
        scheckedUser2=task.zerendanwei;
        tvcheckuser2.setText((task.zerendanwei).replace(username1+"_",""));
        if(scheckedUser2.replace(username1+"_","").length()==0){tvcheckuser2.setText("点击选择责任单位");llzerendanwei.setVisibility(View.GONE);}
        etfenguanlingdao.setText(task.fenguanlingdao);
        if(task.fenguanlingdao.trim().length()==0)llfenguanlingdao.setVisibility(View.GONE);
        tvqingkuangshuoming.setText(task.qingkuangshuoming);
        etduchacuoshi.setText(task.duchacuoshi);
        // The leader's input box starts empty, while the earlier instructions go to the read-only
        // log view. befores keeps those instructions so the TextWatcher can decide between the
        // submit and return labels.
        etlingdaopishi.setText("");

        tvloglingdaopishi.setText(task.lingdaopishi);
        if(task.lingdaopishi.trim().length()>0) llloglingdaopishi.setVisibility(View.VISIBLE);
        befores=task.lingdaopishi;
        tvzuijingengxinlaiyuan.setText(task.zuijingengxinlaiyuan);
        format="yyyy-MM-dd HH:mm:ss";
        sdf=new SimpleDateFormat(format);
        Timestamp stamp=task.zuijingengxinshijian;
        String ftime=sdf.format(stamp);
        tvzuijingengxinshijian.setText(ftime);

        // The same role rules as in showDialogTask are applied again, after the fields have been
        // filled.
        if(userType.equals("zeren")){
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
            etlingdaopishi.setEnabled(false);
            btdeletetask.setVisibility(View.GONE);
        }

        if(userType.equals("ducha")){
            etlingdaopishi.setEnabled(false);
        }
        if(userType.equals("lingdao")){
            tvjiaobanshijian.setOnClickListener(null);
            etjiaobanfangshi.setEnabled(false);
            tvwanchengshixian.setOnClickListener(null);
            etjinzhanqingkuang0.setVisibility(View.GONE);
            tvjinzhanqingkuang0.setVisibility(View.GONE);
            btzhuanweiyishen.setVisibility(View.GONE);
            tvcheckuser2.setOnClickListener(null);
            etfenguanlingdao.setEnabled(false);
            tvqingkuangshuoming.setOnClickListener(null);
            etduchacuoshi.setEnabled(false);
            etlingdaopishi.setEnabled(true);
            btdeletetask.setVisibility(View.GONE);
            // Leaders start with the return label; typing text that differs from befores switches
            // it to submit.
            btsubmittask.setText("返回");
        }
        // Redraws the list so the just-opened task's row turns grey, since getIsRead now matches.
        taskListAdapter.notifyDataSetChanged();
    }

    /**
     * what 1 swaps in the filtered list and hides the waiting text; arrayTaskList is only replaced
     * here, on the main thread, while the adapter may be reading it. what 2 attaches the preview
     * adapter once its counts exist.
     */
    Handler showTaskListViewHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    arrayTaskList=(ArrayList<TaskList>)msg.obj;
                    tvwating.setVisibility(View.GONE);
                    if(taskListAdapter==null){
                        taskListAdapter=new TaskListAdapterlingdao(UserActivity.instance.getApplicationContext());
                    }
                    taskListAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    if(myPreviewAdapter==null){
                        myPreviewAdapter=new PreviewAdapter(UserActivity.instance.getApplicationContext());
                    }
                    lvpreview.setAdapter(myPreviewAdapter);
                    myPreviewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * May run on a worker thread or the main thread, depending on freshTasklist. It downloads only
     * when nothing is cached or a reload was requested, then filters by status, section and search
     * word before sorting.
     */
    Runnable runnableGetTasklist=new Runnable() {
        @Override
        public void run() {
            bankuai=UserActivity.bankuai;
            if(arrayTaskListAll==null||UserActivity.isreload) {
                arrayTaskListAll = getTasklist(username1);
                if(UserActivity.isreload&&UserActivity.instance.isshuaxin){
                    UserActivity.instance.speak("刷新成功");
                    UserActivity.instance.isshuaxin=false;
                }
            }
            // Clearing the flag makes the next refresh reuse the cached list unless something sets
            // isreload again.
            UserActivity.isreload=false;
            arrayTasklistType=getTasklistType(qksm,arrayTaskListAll);
            arrayTaskListBankuai=getTasklistTypeBankuai(bankuai,arrayTasklistType);
            // An empty search word keeps every task, because contains("") is true for any string.
            ArrayList<TaskList> taskList= getTasklistSousuociTypeBankuai(UserActivity.sousuoci,arrayTaskListBankuai);
            if(taskList!=null){
                // TaskList.islingdao is static and chooses the sort order, so it is set and reset
                // inside the same lock. Another fragment sorting at the same time then cannot see,
                // or change, the flag mid-sort.
                synchronized (TaskList.class) {//几个页面同时加载时，排序方式不被别的页面改掉
                    TaskList.islingdao=true;
                    Collections.sort(taskList);
                    Log.i("ieliew","运行到排序");
                    TaskList.islingdao=false;
                }
            }else{
                Log.i("ieliew","运行到null");
            }
            Message msg=showTaskListViewHandler.obtainMessage();
            msg.what=1;
            msg.obj=taskList;//列表数据在界面线程中替换
            showTaskListViewHandler.sendMessage(msg);
        }
    };
    /**
     * Copied from UserActivity.bankuai at the start of each run; the empty default matches every
     * task.
     */
    String bankuai="";
    /**
     * Status group to show: "正常推进", "进度滞后" or "已完成", or empty for no status filtering.
     */
    public String qksm="";
    /**
     * Shows the waiting text first. A needed download runs on a new thread, while refiltering the
     * cached list goes through runOnUiThread, which runs immediately when called on the main
     * thread.
     */
    public void freshTasklist(){
        Log.i("ieliew","进入刷新函数");
        tvwating.setVisibility(View.VISIBLE);
        if(arrayTaskListAll==null||UserActivity.isreload){
            new Thread(runnableGetTasklist).start();
        }else{
            UserActivity.instance.runOnUiThread(runnableGetTasklist);
        }
    }
    /**
     * Performs the same steps as freshTasklist.
     */
    public void freshTasklist1(){
        Log.i("ieliew","进入刷新函数");
        tvwating.setVisibility(View.VISIBLE);
        if(arrayTaskListAll==null||UserActivity.isreload){
            new Thread(runnableGetTasklist).start();
        }else{
            UserActivity.instance.runOnUiThread(runnableGetTasklist);
        }
    }
    /**
     * Always runs on the main thread without checking the cache; with no cached list, or isreload
     * set, the download inside runnableGetTasklist then happens there too.
     */
    public void runInUiThreadFresh(){
        UserActivity.instance.runOnUiThread(runnableGetTasklist);
    }
    /**
     * Keeps a task when the search word occurs in its id or in any of nine text fields. For
     * example, id 123 matches "12". A null list stays null, and an empty word keeps everything.
     */
    ArrayList<TaskList> getTasklistSousuociTypeBankuai(String sousuoci,ArrayList<TaskList> list){
        if(list==null)return null;
        ArrayList<TaskList> arrayListret=new ArrayList<>();

        for (TaskList tl:list) {
            if((""+tl.id).contains(sousuoci)||tl.jiaobanfangshi.contains(sousuoci)||tl.gongzuoyaoqiu.contains(sousuoci)
                    ||tl.jinzhanqingkuang.contains(sousuoci)||tl.zerendanwei.contains(sousuoci)||tl.fenguanlingdao.contains(sousuoci)
                    ||tl.qingkuangshuoming.contains(sousuoci)|| tl.lingdaopishi.contains(sousuoci)||tl.zuijingengxinlaiyuan.contains(sousuoci)
            )arrayListret.add(tl);
        }
        return arrayListret;
    }
    /**
     * Keeps tasks whose jiaobanfangshi contains the section name; an empty name keeps all, and a
     * null list returns null.
     */
    ArrayList<TaskList> getTasklistTypeBankuai(String bankuai,ArrayList<TaskList> list){
        if(list==null)return null;
        ArrayList<TaskList> arrayListret=new ArrayList<>();

        for (int i = 0; i <list.size(); i++) {
            if(list.get(i).jiaobanfangshi.contains(bankuai)) arrayListret.add(list.get(i));
        }
        return arrayListret;

    }
    /**
     * Used for the preview counts: any section name containing "全部" is turned into "", which
     * matches every task. The list must be non-null.
     */
    ArrayList<TaskList> getTaskListBankuai(String bankuai,ArrayList<TaskList> list){
        ArrayList<TaskList> arrayListret=new ArrayList<>();
        if(bankuai.contains("全部")) bankuai="";
        for (TaskList tl:list
             ) {
            if(tl.jiaobanfangshi.contains(bankuai))arrayListret.add(tl);
        }
        return arrayListret;
    }

    /**
     * Same rule as getTaskListBankuai, applied to the status text; "全部" selects all.
     */
    ArrayList<TaskList> getTaskListQingkuangshuoming(String qingkuangshuoming,ArrayList<TaskList> list){
        ArrayList<TaskList> arrayListret=new ArrayList<>();
        if(qingkuangshuoming.contains("全部")) qingkuangshuoming="";
        for (TaskList tl:list
                ) {
            if(tl.qingkuangshuoming.contains(qingkuangshuoming))arrayListret.add(tl);
        }
        return arrayListret;
    }

    PreviewAdapter myPreviewAdapter;
    Dialog dialogPreview;
    ArrayList<BankuaiCount> arrayListBankuaiCount;
    Runnable runnableFillPreviewDialog;
    ListView lvpreview;
    /**
     * Runs on the worker thread started by showPreviewDialog and may download the list itself. It
     * makes one entry per spinner section, in spinner order, folding the six statuses into three
     * groups.
     */
    ArrayList<BankuaiCount> getBankuaiCountList(){
        ArrayList<BankuaiCount> arrayListret=new ArrayList<>();
        if(arrayTaskListAll==null) arrayTaskListAll=getTasklist(username1);
        // A failed or empty download yields an empty list, so the preview shows no rows.
        if(arrayTaskListAll==null) return arrayListret;
        for (String bk:UserActivity.instance.spinnerData
        ){
            BankuaiCount bc=new BankuaiCount();
            bc.bankuainame=bk;
            //全部任务个数
            ArrayList<TaskList> arrayListall=getTaskListBankuai(bk,arrayTaskListAll);
            bc.bankuaiAll=arrayListall.size();
            //各进度任务
            ArrayList<TaskList> arrayListDaibanrenwu=getTaskListQingkuangshuoming("待办任务",arrayListall);
            ArrayList<TaskList> arrayListZhengchangTuijin=getTaskListQingkuangshuoming("正常推进",arrayListall);
            ArrayList<TaskList> arrayListJinduzhihou=getTaskListQingkuangshuoming("进度滞后",arrayListall);
            ArrayList<TaskList> arrayListAnqiWancheng=getTaskListQingkuangshuoming("按期完成",arrayListall);
            ArrayList<TaskList> arrayListchaoqiWeiwancheng=getTaskListQingkuangshuoming("超期未完成",arrayListall);
            ArrayList<TaskList> arrayListchaoqiYiwancheng=getTaskListQingkuangshuoming("超期已完成",arrayListall);

            // For example, a section with 2 待办任务 and 3 正常推进 counts 5 as progressing, and 1 进度滞后
            // plus 1 超期未完成 counts 2 as lagging. Tasks with any other status appear only in
            // bankuaiAll.
            bc.bankuaizhengchangtuijin=arrayListDaibanrenwu.size()+arrayListZhengchangTuijin.size();
            bc.bankuaijinduzhihou=arrayListJinduzhihou.size()+arrayListchaoqiWeiwancheng.size();
            bc.bankuaiyiwancheng=arrayListAnqiWancheng.size()+arrayListchaoqiYiwancheng.size();
            arrayListret.add(bc);
        }
        return arrayListret;
    }
    /**
     * Checks the qksm field for emptiness but matches on the type parameter. With qksm empty, the
     * same list object is returned rather than a copy; an unknown type yields an empty list.
     */
    ArrayList<TaskList> getTasklistType(String type, ArrayList<TaskList> list){
        if(list==null) return null;
        ArrayList<TaskList> arrayListret=new ArrayList<>();
        if(qksm.length()==0) return list;
        arrayListret=new ArrayList<>();
        for (int i = 0; i <list.size() ; i++) {
            if(type.equals("正常推进")&&(list.get(i).qingkuangshuoming.equals("正常推进")||list.get(i).qingkuangshuoming.equals("待办任务")))arrayListret.add(list.get(i));
            if(type.equals("进度滞后")&&(list.get(i).qingkuangshuoming.equals("进度滞后")||list.get(i).qingkuangshuoming.equals("超期未完成")))arrayListret.add(list.get(i));
            if(type.equals("已完成")&&(list.get(i).qingkuangshuoming.equals("按期完成")||list.get(i).qingkuangshuoming.equals("超期已完成")))arrayListret.add(list.get(i));
        }

        return arrayListret;
    }
    /**
     * GETs the user's tasks and builds a TaskList per JSON entry, passing null for the last seven
     * constructor arguments. A size of 0 or less, a missing key or a null response all return
     * null.
     */
    ArrayList<TaskList> getTasklist(String user1) {
        try {
            Log.i("ieliew","运行到此1 task");
            ArrayList<TaskList> arrayList = new ArrayList();
            String jsonString = getJsonByInternet(url+"/gettaskuser1.action?user1name="+user1);

            JSONObject jb=new JSONObject(jsonString);
            // This local size shadows the trial-limit field of the same name.
            int size=jb.getInt("size");
            if(size<=0){return null;}
            JSONArray ja=jb.getJSONArray("tasklist");
            for (int i = 0; i <ja.length() ; i++) {
                JSONObject jo=ja.getJSONObject(i);

                TaskList taskList=new TaskList(jo.getLong("id"),new Timestamp(jo.getLong("jiaobanshijian")),
                        jo.getString("jiaobanfangshi"),jo.getString("gongzuoyaoqiu"),new Timestamp(jo.getLong("wanchengshixian")),
                        jo.getString("jinzhanqingkuang"),jo.getString("zerendanwei"),jo.getString("fenguanlingdao"),
                        jo.getString("qingkuangshuoming"),jo.getString("duchacuoshi"),jo.getString("lingdaopishi"),
                        new Timestamp(jo.getLong("zuijingengxinshijian")),jo.getString("zuijingengxinlaiyuan"),
                        jo.getString("duchadanwei"),jo.getString("qingkuangshuoming0"),jo.getString("a3"),
                        null,null,null,null,null,null,null );
                arrayList.add(taskList);
            }
            // Restricted accounts see only tasks whose fenguanlingdao contains their leader name
            // with every "*" removed. For example, a name of "L*" keeps tasks mentioning "L".
            if(svipmessage.equals("f")){
                ArrayList<TaskList> alistsvip=new ArrayList<>();
                for (int i=0;i<arrayList.size();i++){
                    if(arrayList.get(i).fenguanlingdao.contains(usernamelingdao.replace("*","")))
                        alistsvip.add(arrayList.get(i));
                }
                return alistsvip;
            }
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the viewer for one photo slot. It reads any location stored with the saved file for
     * the map button and shows only the buttons allowed for that slot and account.
     */
    private void showDialogImage(final int requestcode){
        View viewImage= LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_image,null,false);
        ivpic=viewImage.findViewById(R.id.ivpic);
        ivback=viewImage.findViewById(R.id.ivback);
        ivshare=viewImage.findViewById(R.id.ivshare);
        btditu=viewImage.findViewById(R.id.btditu);
        String path= FileUtil.getSaveFileName(UserActivity.instance,objnames[requestcode]).getAbsolutePath();
        String jingweidu=WriteJingweiduTools.getJingweidu(path);
        // The stored value holds two parts joined by "&". The first part goes to ws and the second
        // to js; without "&" the map button is hidden.
        if(jingweidu.contains("&")){
            btditu.setVisibility(View.VISIBLE);
            js=jingweidu.split("&")[1];
            ws=jingweidu.split("&")[0];
        }else {
            btditu.setVisibility(View.GONE);
        }

        btditu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Both branches send the same coordinates with coord_type bd09ll; isguonei only
                // changes the coordinate label written into the content text.
                if(UserActivity.isguonei){
                    Uri content_url = Uri.parse("http://api.map.baidu.com/marker?location="+ws+","+js+"&title=拍摄位置&content=bd09ll:"+js+", "+ws+"&coord_type=bd09ll&output=html&src=webapp.baidu.openAPIdemo");
                    intent.setData(content_url);
                }else {
                    Uri content_url = Uri.parse("http://api.map.baidu.com/marker?location="+ws+","+js+"&title=拍摄位置&content=wgs84:"+js+", "+ws+"&coord_type=bd09ll&output=html&src=webapp.baidu.openAPIdemo");
                    intent.setData(content_url);
                }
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
            public void onClick(View v) {
                // Inserting the bitmap into the shared image store yields a content Uri that other
                // apps can open through the share chooser.
                Uri bmpUri = Uri.parse(MediaStore.Images.Media.insertImage(UserActivity.instance.getContentResolver(), bmps[requestcode], null, null));
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                shareIntent = Intent.createChooser(shareIntent, "分享");
                startActivity(shareIntent);

            }
        });
        btchongxinpaizhao=viewImage.findViewById(R.id.btchongpai);
        // Retaking closes the viewer and reuses this slot as the request code, so the new picture
        // replaces this slot's object.
        btchongxinpaizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogImg.dismiss();
                Intent intent = new Intent(UserActivity.instance, CameraActivity.class);
                intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                        FileUtil.getSaveFile(UserActivity.instance.getApplication()).getAbsolutePath());
                intent.putExtra(CameraActivity.KEY_CONTENT_TYPE,
                        CameraActivity.CONTENT_TYPE_GENERAL);
                startActivityForResult(intent, requestcode);
            }
        });
        btzhuanweiyishen=viewImage.findViewById(R.id.btzhuanweiyishen);
        btzhuanweiyishen.setVisibility(View.GONE);
        btzhuanweiyishen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only request codes 10–19 copy anything, each to the slot ten higher; this button
                // is hidden in every branch below.
                if(requestcode>=10&&requestcode<20)
                    AliOss.copyObj(objnames[requestcode],objnames[requestcode+10],requestcode);
            }
        });
        btdelimg=viewImage.findViewById(R.id.btdelimg);
        btdelimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(UserActivity.instance)
                        .setIcon(R.drawable.icon35).setTitle("提示").setMessage("确定要删除图片吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogImg.dismiss();
                                // Deletion goes through AliOss with the slot index, so the viewer
                                // is closed first.
                                AliOss.delObjLingdao(objnames[requestcode],requestcode);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();

            }
        });

        // Restricted accounts get a view-only viewer. Otherwise slots below 10 (the yaoqiu photos)
        // keep retake and delete, and slots 10 and above (the yishen photos) are view-only.
        if(svipmessage.equals("f")){
            btchongxinpaizhao.setVisibility(View.GONE);
            btzhuanweiyishen.setVisibility(View.GONE);
            btdelimg.setVisibility(View.GONE);
        }else {
            if(requestcode<10){
                btzhuanweiyishen.setVisibility(View.GONE);
            }else {
                btchongxinpaizhao.setVisibility(View.GONE);
                btzhuanweiyishen.setVisibility(View.GONE);
                btdelimg.setVisibility(View.GONE);
            }
        }
        ivpic.setImageBitmap(bmps[requestcode]);
        dialogImg = new AlertDialog.Builder(getActivity()).setView(viewImage).create();
        dialogImg.show();
        // Widens the viewer window to the full screen width, with height wrapping the content.
        WindowManager.LayoutParams p=dialogImg.getWindow().getAttributes();
        p.width= WindowManager.LayoutParams.MATCH_PARENT;
        p.height=LinearLayout.LayoutParams.WRAP_CONTENT;
        dialogImg.getWindow().setAttributes(p);
    }
    static AlertDialog dialogImg;
    ImageView ivpic,ivback,ivshare;
    Button btchongxinpaizhao,btzhuanweiyishen,btdelimg,btditu;
    //任务单
    ImageView ivpic_yaoqiu_0,ivpic_yaoqiu_1,ivpic_yaoqiu_2;
    ImageView ivpic_yishen_0,ivpic_yishen_1,ivpic_yishen_2;
    AlertDialog dialogTask;
    ImageView ivdialoglingdaoback;

    TextView etjiaobanfangshi;
    TextView etgongzuoyaoqiu;
    EditText etjinzhanqingkuang0;
    TextView etjinzhanqingkuang1;
    EditText etfenguanlingdao;
    EditText etduchacuoshi;
    EditText etlingdaopishi;
    TextView tvzuijingengxinshijian,tvzuijingengxinlaiyuan,tvjiaobanfangshi_lingdaoxianshi;
    TextView tvqingkuangshuoming,tvcheckuser2,tvadduser2tips,tvjinzhanqingkuang0;
    LinearLayout llfenguanlingdao,llzerendanwei,llloglingdaopishi;
    //复选框
    AlertDialog dialogCheckuser2;
    checkuser2Adapter mycheckuser2Adapter;
    ArrayList<User2> arrayListUser2Forcheck;
    ListView lvcheckuser2;
    Button btzerendanwei;
    //清况说明
    AlertDialog qingkuangshuomingDialog;
    RadioGroup rgqingkuangshuoming;
    RadioButton rbdaibanrenwu,rbzhengchangtuijin,rbjinduzhihou,rbanqiwancheng,rbchaoqiweiwancheng,rbchaoqiyiwancheng;
    Button btaddtask,btdeletetask,btsubmittask;
    CustomDatePicker cdpjiaobanshijian,cdpwanchengshixian;
    TextView tvjiaobanshijian,tvwanchengshixian,tvduchagengxinshijian,tvloglingdaopishi;
    /**
     * type is -1 for a new task and 1 for an existing one; position1 is the last tapped row. id is
     * the current task, read by the image, submit and delete runnables and by onActivityResult.
     */
    int  type;
    int position1;
    String befores;
    long id;
    /**
     * Inflates a fresh dialog on every call and rebinds every dialog field to it, replacing the
     * previous dialog's views. It then wires listeners, applies role rules, clears the unit
     * selection and shows it full screen.
     */
    private void showDialogTask() {
        View viewdialog = LayoutInflater.from(getActivity()).inflate(R.layout.taskdialog_layout_lingdao, null, false);
        dialogTask = new AlertDialog.Builder(getActivity()).setView(viewdialog).create();


        ivpic_yaoqiu_0=viewdialog.findViewById(R.id.ivpic_yaoqiu_0);
        ivpic_yaoqiu_1=viewdialog.findViewById(R.id.ivpic_yaoqiu_1);
        ivpic_yaoqiu_2=viewdialog.findViewById(R.id.ivpic_yaoqiu_2);
        ivpic_yishen_0=viewdialog.findViewById(R.id.ivpic_yishen_0);
        ivpic_yishen_1=viewdialog.findViewById(R.id.ivpic_yishen_1);
        ivpic_yishen_2=viewdialog.findViewById(R.id.ivpic_yishen_2);
        // A new task has no object names yet, so all photo slots are hidden.
        if(type==-1){
            ivpic_yaoqiu_0.setVisibility(View.GONE);
            ivpic_yaoqiu_1.setVisibility(View.GONE);
            ivpic_yaoqiu_2.setVisibility(View.GONE);
            ivpic_yishen_0.setVisibility(View.GONE);
            ivpic_yishen_1.setVisibility(View.GONE);
            ivpic_yishen_2.setVisibility(View.GONE);
        }

        tvjiaobanfangshi_lingdaoxianshi=viewdialog.findViewById(R.id.tvjiaobanfangshi_lingdaoxianshi);
        tvloglingdaopishi=viewdialog.findViewById(R.id.tvloglingdaopishi);
        llloglingdaopishi=viewdialog.findViewById(R.id.llloglingdaopishi);

        tvjinzhanqingkuang0=viewdialog.findViewById(R.id.tvjinzhanqingkuang0tips);
        //过审
        btzhuanweiyishen=viewdialog.findViewById(R.id.btguoshen);


        tvduchagengxinshijian=viewdialog.findViewById(R.id.tvduchagengxinshijian);
        //返回
        ivdialoglingdaoback=viewdialog.findViewById(R.id.ivdialogbacklingdao);
        llzerendanwei=viewdialog.findViewById(R.id.llzerendanwei);
        ivdialoglingdaoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTask.dismiss();
            }
        });
        //过审
        btzhuanweiyishen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty pending progress text cannot be approved, so the warning is shown and the
                // fields stay unchanged.
                if(etjinzhanqingkuang0.getText().toString().trim().length()==0){
                    AlertDialog.Builder builder=new AlertDialog.Builder(UserActivity.instance);
                    builder.setIcon(R.drawable.alert);
                    builder.setTitle("提示");
                    builder.setMessage("内容为空，不能过审！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                    return;
                }
                AlertDialog.Builder builder=new AlertDialog.Builder(UserActivity.instance);
                builder.setIcon(R.drawable.alert);
                builder.setTitle("提示");
                builder.setMessage("确定要过审吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Approval only moves the pending text into the approved field and clears
                        // the pending box; the server sees it only when the task is submitted.
                        etjinzhanqingkuang1.setText(etjinzhanqingkuang0.getText().toString().trim());
                        etjinzhanqingkuang0.setText("");
                    }
                });

                builder.setNegativeButton("取消", null);
                builder.show();
            }
        });


        etjiaobanfangshi=viewdialog.findViewById(R.id.etjiaobanfangshi);
        etgongzuoyaoqiu=viewdialog.findViewById(R.id.etgongzuoyaoqiu);
        etjinzhanqingkuang0=viewdialog.findViewById(R.id.etjinzhanqingkuang0);
        etjinzhanqingkuang1=viewdialog.findViewById(R.id.etjinzhanqingkuang1);
        etfenguanlingdao=viewdialog.findViewById(R.id.etfenguanlingdao);
        etduchacuoshi=viewdialog.findViewById(R.id.etduchacuoshi);
        etlingdaopishi=viewdialog.findViewById(R.id.etlingdaopishi);
        tvzuijingengxinshijian=viewdialog.findViewById(R.id.tvzuijingengxinshijian);
        tvzuijingengxinlaiyuan=viewdialog.findViewById(R.id.tvzuijingengxinlaiyuan);
        tvqingkuangshuoming=viewdialog.findViewById(R.id.tvqingkuangshuoming);
        llfenguanlingdao=viewdialog.findViewById(R.id.llfenguanlingdao);

        tvqingkuangshuoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showselectqingkuangshuomingDialog();
            }
        });

        btdeletetask=viewdialog.findViewById(R.id.btdeletetask);//把删除按钮隐藏
        if(type==-1) btdeletetask.setVisibility(View.GONE);
        btdeletetask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder=new AlertDialog.Builder(UserActivity.instance);
                builder.setIcon(R.drawable.alert);
                builder.setTitle("提示");
                builder.setMessage("确定要删除吗？");
                builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs on a worker thread using the id of the task currently
                        // open.
                        new Thread(runnableDelTask).start();

                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        });
        // Reset before the watcher is attached; fillTaskDialog later replaces it with the task's
        // existing instructions.
        befores="";
        etlingdaopishi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label records the state: text that differs from befores, after trimming,
                // means there is something to submit. For example, with befores "同意", typing "同意 "
                // trims to an equal string and gives "返回". Both callbacks apply the same rule.
                if(!etlingdaopishi.getText().toString().trim().equals(befores)){
                    btsubmittask.setText("提交");
                }else{
                    btsubmittask.setText("返回");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!etlingdaopishi.getText().toString().trim().equals(befores)){
                    btsubmittask.setText("提交");
                }else{
                    btsubmittask.setText("返回");
                }
            }
        });

        btsubmittask=viewdialog.findViewById(R.id.btsubmittask);
        btsubmittask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The action is chosen by the label text, so any change to the label strings must
                // also change these comparisons.
                if(btsubmittask.getText().equals("提交")){
                    new Thread(runnableSubmittask).start();
                }else if(btsubmittask.getText().equals("返回")){
                    dialogTask.dismiss();
                }
            }
        });

        tvcheckuser2=viewdialog.findViewById(R.id.tvzerendanwei);
        tvcheckuser2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showZerendanweiListDialog();
            }
        });

        tvjiaobanshijian=viewdialog.findViewById(R.id.tvjiaobanshijian);
        tvwanchengshixian=viewdialog.findViewById(R.id.tvwanchengshijian);
        // inishijian needs the two date views bound first, and sets both to today.
        inishijian();
        tvjiaobanshijian.setOnClickListener(this);
        tvwanchengshixian.setOnClickListener(this);
        // Units ("zeren") can only edit the pending progress box; every other editor is disabled
        // or loses its click listener.
        if(userType.equals("zeren")){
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
            etlingdaopishi.setEnabled(false);
            btdeletetask.setVisibility(View.GONE);
        }

        if(userType.equals("ducha")){
            etlingdaopishi.setEnabled(false);
        }
        if(userType.equals("lingdao")){
            tvjiaobanshijian.setOnClickListener(null);
            etjiaobanfangshi.setEnabled(false);
            etgongzuoyaoqiu.setEnabled(false);
            tvwanchengshixian.setOnClickListener(null);
            btzhuanweiyishen.setVisibility(View.GONE);
            tvcheckuser2.setOnClickListener(null);
            etfenguanlingdao.setEnabled(false);
            tvqingkuangshuoming.setOnClickListener(null);
            etduchacuoshi.setEnabled(false);
            etlingdaopishi.setEnabled(true);
            btdeletetask.setVisibility(View.GONE);
            // Leader names containing "只读" or "*" get a read-only dialog with no submit button;
            // the single | evaluates both checks.
            if(usernamelingdao.contains("只读")|usernamelingdao.contains("*")){
                btsubmittask.setVisibility(View.GONE);
                etlingdaopishi.setEnabled(false);
            }
            // A leader creating a task gets only the instruction box, both dates and a preset
            // method text; the progress, unit, leader and requirement sections are hidden.
            if(type==-1) {
                etgongzuoyaoqiu.setEnabled(true);
                etjiaobanfangshi.setText("软件内,领导部署工作");
                tvjiaobanfangshi_lingdaoxianshi.setText(etjiaobanfangshi.getText());
                tvjiaobanshijian.setOnClickListener(this);
                tvjiaobanshijian.setTextColor(Color.BLUE);
                tvwanchengshixian.setOnClickListener(this);
                tvwanchengshixian.setTextColor(Color.BLUE);
                //没有进展情况、进度更新和选择单位责任人
                viewdialog.findViewById(R.id.lljinzhanqingkuang).setVisibility(View.GONE);
                viewdialog.findViewById(R.id.lljindugengxin).setVisibility(View.GONE);
                viewdialog.findViewById(R.id.lljinzhanqingkuangweishen).setVisibility(View.GONE);
                viewdialog.findViewById(R.id.llzerendanwei).setVisibility(View.GONE);
                viewdialog.findViewById(R.id.llfenguanlingdao).setVisibility(View.GONE);
                viewdialog.findViewById(R.id.llgongzuoyaoqiu).setVisibility(View.GONE);

            }
        }
        // Cleared for every dialog; fillTaskDialog then loads the task's units, so a new task
        // starts with none.
        scheckedUser2="";
        dialogTask.show();
        WindowManager.LayoutParams p=dialogTask.getWindow().getAttributes();
        p.width= WindowManager.LayoutParams.MATCH_PARENT;
        p.height=LinearLayout.LayoutParams.MATCH_PARENT;
        dialogTask.getWindow().setAttributes(p);
        showProgressDialog();
    }
    /**
     * Builds the form from the dialog's current views and POSTs it as UTF-8. A reply of "-1"
     * becomes message 0; anything else counts as success.
     */
    Runnable runnableSubmittask=new Runnable() {
        @Override
        public void run() {
            Map<String, String> params=new HashMap<>();
            // For a new task the server receives id "-1", the leader's text as the work
            // requirement, and the current time as a3.
            if(type==-1){
                params.put("id","-1");
                params.put("zuijingengxinlaiyuan",usernamelingdao+" 新增批示");
                params.put("gongzuoyaoqiu",etlingdaopishi.getText().toString().trim());
                params.put("a3",""+System.currentTimeMillis());
            }else if(type==1){
                params.put("id",""+id);
                if(userType.equals("ducha"))
                    params.put("zuijingengxinlaiyuan",username1+" 更新任务详情");
                else if(userType.equals("zeren"))
                    params.put("zuijingengxinlaiyuan",username2+" 提交任务进展");

                else if(userType.equals("lingdao"))
                    params.put("zuijingengxinlaiyuan",usernamelingdao+" 新增批示");
                // Updates resend the a3 read when the task was opened, so the progress time does
                // not change when only details or instructions are edited.
                params.put("a3",a3now);
                params.put("gongzuoyaoqiu",etgongzuoyaoqiu.getText().toString());
            }
            // Dates are sent as whole days: the handover day starts at 00:00:00 and the deadline
            // ends at 23:59:59.
            params.put("jiaobanshijian",tvjiaobanshijian.getText().toString()+" 00:00:00");
            params.put("jiaobanfangshi",etjiaobanfangshi.getText().toString().trim());
            params.put("wanchengshixian",tvwanchengshixian.getText().toString()+" 23:59:59");
            params.put("jinzhanqingkuang",etjinzhanqingkuang1.getText().toString().trim());
            params.put("zerendanwei",scheckedUser2);
            params.put("fenguanlingdao",etfenguanlingdao.getText().toString().trim());
            params.put("qingkuangshuoming",tvqingkuangshuoming.getText().toString());
            params.put("duchacuoshi",etduchacuoshi.getText().toString().trim());
            params.put("lingdaopishi",etlingdaopishi.getText().toString().trim());
            params.put("duchadanwei",username1);
            params.put("a2",etjinzhanqingkuang0.getText().toString().trim());
            params.put("dandujinzhan","");
            String jieguo=HttpUtils.submitPostData(url+"/addtask.action",params,"utf-8");
            Message msg=submitHandler.obtainMessage();
            msg.what=jieguo.equals("-1")?0:1;//-1表示提交失败
            submitHandler.sendMessage(msg);
        }
    };
    /**
     * On success it closes the dialog and sets isreload, so freshTasklist downloads the list again
     * and shows the change.
     */
    Handler submitHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                MyApplication.speak("添加批示成功！");
                dialogTask.dismiss();
                UserActivity.isreload=true;
                freshTasklist();
            }else {
                Toast.makeText(activity,"提交失败，请检查网络后重试！",Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * On success it closes the dialog and refreshes without setting isreload, so the cached list
     * is refiltered rather than downloaded.
     */
    final Handler delHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                dialogTask.dismiss();
                freshTasklist();
            }else {
                Toast.makeText(activity,"删除失败，请检查网络后重试！",Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Only a JSON status of "ok" counts as deleted; a null response, bad JSON or any other status
     * falls through to message 0.
     */
    Runnable runnableDelTask=new Runnable() {
        @Override
        public void run() {
            try {
                Log.i("ieliew","运行到此删除"+id);
                String jsonstring=getJsonByInternet(url+"/deltask.action?id="+id);
                JSONObject jsonObject=new JSONObject(jsonstring);
                if(jsonObject.getString("status").equals("ok")){
                    Log.i("ieliew","运行到此删除成功");
                    Message msg=Message.obtain();
                    msg.what=1;
                    delHandler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
            }
            delHandler.sendEmptyMessage(0);//删除失败
        }
    };
    /**
     * With no units returned, no message is sent and the dialog keeps its tip text.
     */
    Runnable runnableGetuserlist=new Runnable() {
        @Override
        public void run() {
            arrayListUser2Forcheck = getUser2List(username1);
            if(arrayListUser2Forcheck!=null){
                Message msg=checkuser2Handler.obtainMessage();
                msg.what=1;
                checkuser2Handler.sendMessage(msg);
            }
        }
    };
    Handler checkuser2Handler;
    String scheckedUser2="";
    //选择责任单位
    public void showZerendanweiListDialog(){
        View viewcheckuser2=LayoutInflater.from(getActivity()).inflate(R.layout.llcheckuser2,null,false);
        mycheckuser2Adapter=new checkuser2Adapter(getActivity().getApplicationContext());
        dialogCheckuser2=new AlertDialog.Builder(getActivity()).setView(viewcheckuser2).create();
        tvadduser2tips=viewcheckuser2.findViewById(R.id.checkuser2tips);
        btzerendanwei=viewcheckuser2.findViewById(R.id.btcheckuser2);
        btzerendanwei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCheckuser2.dismiss();
            }
        });
        lvcheckuser2=viewcheckuser2.findViewById(R.id.lvadduser2);
        lvcheckuser2.setAdapter(mycheckuser2Adapter);
        checkuser2Handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==1){
                    mycheckuser2Adapter.notifyDataSetChanged();
                    if(arrayListUser2Forcheck!=null)
                        tvadduser2tips.setVisibility(View.GONE);
                }
            }
        };
        dialogCheckuser2.show();
        new Thread(runnableGetuserlist).start();
    }
    //进展情况说明
    public void showselectqingkuangshuomingDialog(){
        final View viewqk= LayoutInflater.from(getActivity()).inflate(R.layout.llcheckqingkuangshuoming,null,false);
        qingkuangshuomingDialog=new AlertDialog.Builder(getActivity()).setView(viewqk).create();
        rbdaibanrenwu=viewqk.findViewById(R.id.rbdaibanrenwu);
        rbzhengchangtuijin=viewqk.findViewById(R.id.rbzhengchangtuijin);
        rbjinduzhihou=viewqk.findViewById(R.id.rbjinduzhihou);
        rbanqiwancheng=viewqk.findViewById(R.id.rbanqiwancheng);
        rbchaoqiweiwancheng=viewqk.findViewById(R.id.rbchaoqiweiwancheng);
        rbchaoqiyiwancheng=viewqk.findViewById(R.id.rbchaoqiyiwancheng);
        rgqingkuangshuoming=viewqk.findViewById(R.id.rgqingkuangshuoming);
        rgqingkuangshuoming.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb=viewqk.findViewById(checkedId);
                tvqingkuangshuoming.setText(rb.getText().toString().trim());
                qingkuangshuomingDialog.dismiss();
            }
        });
        qingkuangshuomingDialog.show();
    }

    /**
     * Opens the matching picker preset to the date currently shown in that text view.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvjiaobanshijian:
                cdpjiaobanshijian.show(tvjiaobanshijian.getText().toString());
                break;
            case R.id.tvwanchengshijian:
                cdpwanchengshixian.show(tvwanchengshixian.getText().toString());
                break;
        }
    }
    /**
     * The handover picker runs from a fixed earliest day up to the current moment, so future
     * handover days cannot be chosen; the deadline picker has a fixed, wider range. Both text
     * views start at today.
     */
    private void inishijian() {
        long beginTimestamp1= DateFormatUtils.str2Long("2009-05-01",false);
        long endTimestamp1 = System.currentTimeMillis();
        tvjiaobanshijian.setText(DateFormatUtils.long2Str(endTimestamp1, false));

        cdpjiaobanshijian = new CustomDatePicker(getActivity(), new CustomDatePicker.Callback() {
            @Override
            public void onTimeSelected(long timestamp) {
                tvjiaobanshijian.setText(DateFormatUtils.long2Str(timestamp, false));
            }
        }, beginTimestamp1, endTimestamp1);
        cdpjiaobanshijian.setCancelable(true);
        //设置是否显示精准时间
        cdpjiaobanshijian.setCanShowPreciseTime(false);
        //设置是否使用日期滚动循环模式
        cdpjiaobanshijian.setScrollLoop(true);
        //设置是否显示动画
        cdpjiaobanshijian.setCanShowAnim(true);
        long beginTimestamp2=DateFormatUtils.str2Long("2000-05-01",false);
        long endTimestamp2 = DateFormatUtils.str2Long("2050-05-01",false);
        tvwanchengshixian.setText(DateFormatUtils.long2Str(System.currentTimeMillis(),false));
        cdpwanchengshixian = new CustomDatePicker(getActivity(), new CustomDatePicker.Callback() {
            @Override
            public void onTimeSelected(long timestamp) {
                tvwanchengshixian.setText(DateFormatUtils.long2Str(timestamp, false));
            }
        }, beginTimestamp2, endTimestamp2);
        cdpwanchengshixian.setCancelable(true);
        //设置是否显示精准时间
        cdpwanchengshixian.setCanShowPreciseTime(false);
        //设置是否使用日期滚动循环模式
        cdpwanchengshixian.setScrollLoop(true);
        //设置是否显示动画
        cdpwanchengshixian.setCanShowAnim(true);
    }
    /**
     * GETs the unit accounts for user1 as name and psw pairs. A size of 0 or less, or any failure,
     * returns null.
     */
    private ArrayList<User2> getUser2List(String user1) {
        try {
            Log.i("ieliew","运行到此1 user2");
            ArrayList<User2> arrayList = new ArrayList();
            String jsonString = getJsonByInternet(url+"/getuser2list.action?user1name="+user1);

            JSONObject jb=new JSONObject(jsonString);
            int size=jb.getInt("size");
            if(size<=0){return null;}
            JSONArray ja=jb.getJSONArray("users");
            for (int i = 0; i <ja.length() ; i++) {
                JSONObject jo=ja.getJSONObject(i);
                User2 user2=new User2(jo.getString("name"),jo.getString("psw"));
                arrayList.add(user2);
            }

            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //myadapter
    class checkuser2Adapter extends BaseAdapter {
        /**
         * Application context, used only to inflate checkbox rows; the adapter reads
         * arrayListUser2Forcheck directly.
         */
        private Context context = null;

        public checkuser2Adapter(Context context) {
            this.context = context;
        }

        class ViewHolder {
            private CheckBox cbuser2;
        }

        @Override
        public int getCount() {
            if(arrayListUser2Forcheck==null) return 0;
            Log.i("ieliew","运行到此"+arrayListUser2Forcheck.size());
            return arrayListUser2Forcheck.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayListUser2Forcheck.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            checkuser2Adapter.ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new checkuser2Adapter.ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.checkuser2item, null, true);
                viewHolder.cbuser2=view.findViewById(R.id.cbuser2forcheck);
                view.setTag(viewHolder);
            } else {
                viewHolder = (checkuser2Adapter.ViewHolder) view.getTag();
            }
            // Account names look like "user1_unit", and only the part after the first underscore
            // is shown; for example, "A_u1" shows "u1".
            viewHolder.cbuser2.setText(((arrayListUser2Forcheck.get(position)).name).split("_")[1]);
            // A box is checked when "username1_text;" appears in scheckedUser2. In new-task mode
            // every box starts unchecked.
            viewHolder.cbuser2.setChecked(scheckedUser2.contains(username1+"_"+viewHolder.cbuser2.getText()+";"));
            if(type==-1) viewHolder.cbuser2.setChecked(false);
            viewHolder.cbuser2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking appends the entry once; unchecking removes every copy. For example,
                    // checking u1 and then u2 gives "A_u1;A_u2;", shown as "u1;u2;".
                    if(isChecked){
                        if(!scheckedUser2.contains(username1+"_"+buttonView.getText()+";"))
                            scheckedUser2+=username1+"_"+buttonView.getText()+";";
                    }else {
                        scheckedUser2=scheckedUser2.replace(username1+"_"+buttonView.getText()+";","");
                    }
                    tvcheckuser2.setText(scheckedUser2.replace(username1+"_",""));
                }
            });
            return view;
        }
    }

    /**
     * Blocking GET, meant for worker threads. CJK characters are percent-encoded first, and a 200
     * response is read whole as UTF-8. Any other status logs the error body and returns null, as
     * does an IOException.
     */
    public static String getJsonByInternet(String urlstring) {
        HttpURLConnection connection;
        InputStream is;
        try {
            urlstring=encode(urlstring.trim());
            URL url=new URL(urlstring.trim());
            connection=(HttpURLConnection) url.openConnection();
            if(HttpURLConnection.HTTP_OK==connection.getResponseCode()){
                is=connection.getInputStream();
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                int len=-1;
                byte[] buf=new byte[1024];
                while ((len=is.read(buf))!=-1){
                    baos.write(buf,0,len);
                    baos.flush();
                }
                Log.i("ieliew","运行到此001");
                return baos.toString("utf-8");
            }else {
                Log.i("ieliew","运行到此004"+connection.getResponseCode());
                InputStream is1 = connection.getErrorStream();
                if (is1 == null) return null;//没有错误内容
                BufferedReader in = new BufferedReader(new InputStreamReader(is1, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = in.readLine()) != null){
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
     * Public counterpart of the add button's listener with the same trial-limit check.
     */
    public void showAddTaskDialog() {
        int arraysize = arrayTaskListAll != null ? arrayTaskListAll.size() : 0;
        if (arraysize > size - 1 && !MainActivity.isqianan) {
            new Thread(runnableGetIsvip1).start();
        } else {
            type = -1;
            showDialogTask();
        }
    }
     /**
      * Names each slot's object from the task id; for example, id 42 and slot 1 give
      * "ducha_42_yaoqiu_1.jpg". Existing objects show their view and start an async fetch. Missing
      * ones are hidden, except that yaoqiu slots stay visible for non-restricted accounts so a
      * photo can be taken.
      */
     Runnable runnableGetImage=new Runnable() {
        @Override
        public void run() {
            // New tasks and id -1 skip all lookups and only end the progress dialog.
            if(type!=-1&&id!=-1) {
                objnames=new String[]{"ducha_"+id+"_yaoqiu_0.jpg","ducha_"+id+"_yaoqiu_1.jpg","ducha_"+id+"_yaoqiu_2.jpg",null,null,null,null,null,
                        null,null,null,null,null,null,null,null,null,null,null,null,
                        "ducha_"+id+"_yishen_20.jpg","ducha_"+id+"_yishen_21.jpg","ducha_"+id+"_yishen_22.jpg",null,null,null,null,null,null,null};
                for (int i=0;i<objnames.length;i++){
                    if(objnames[i]==null)continue;
                    // doesExist is called on this worker thread for each of the six named slots
                    // before any view changes are posted.
                    if(AliOss.doesExist(objnames[i])){
                        Message msg=handlerImageView.obtainMessage();
                        msg.what=1;
                        msg.arg1=i;
                        handlerImageView.sendMessage(msg);
                        AliOss.asyncGetImageLingdao(objnames[i],i);
                    }else {
                        if(svipmessage.equals("f")){
                            Message msg=handlerImageView.obtainMessage();
                            msg.what=0;
                            msg.arg1=i;
                            handlerImageView.sendMessage(msg);
                        }else {
                            if(i>=20){
                                Message msg=handlerImageView.obtainMessage();
                                msg.what=0;
                                msg.arg1=i;
                                handlerImageView.sendMessage(msg);
                            }else {
                                Message msg=handlerImageView.obtainMessage();
                                msg.what=1;
                                msg.arg1=i;
                                handlerImageView.sendMessage(msg);
                            }

                        }

                    }
                }
            }
            hideProgressdialog();
        }
    };
    /**
     * Trial-mode limit on the number of tasks; it appears in the limit message and in the
     * add-button check.
     */
    int size=15;
    /**
     * Percent-encodes each character in the basic CJK range as UTF-8 and leaves all other
     * characters unchanged. For example, "任务" becomes "%E4%BB%BB%E5%8A%A1". A repeated character
     * is replaced everywhere on its first match.
     */
    public static String encode(String url) {
        //將漢字轉為URL編碼
        //漢字的正則表達式
        String regex = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        while (m.find()) {
            String tmp = m.group();
            try {
                url = url.replaceAll(tmp, URLEncoder.encode(tmp, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
    Handler myHandler;
    /**
     * what 0 hides a slot's view and what 1 shows it; arg1 indexes ivs, which fillTaskDialog built
     * before the image thread started.
     */
    Handler handlerImageView=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    ivs[msg.arg1].setVisibility(View.GONE);
                    break;
                case 1:
                    ivs[msg.arg1].setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    Runnable runnableGetIsvip1,runnableGetVersion,runnableGetmessage;
    String url=MyApplication.serverUrl("https://tasks.example/gpsfly0"),urlapk,version,versiontips;
    /**
     * a3 of the task in the open dialog, resent unchanged when that task is updated.
     */
    String a3now="";
    /**
     * Parts of the photo's stored location, filled by showDialogImage for the map link.
     */
    String js="",ws="";
    public int tasktype=0;
    /**
     * Draws arrayTaskList rows; getView also reads the read markers that setReadid stores.
     */
    class TaskListAdapterlingdao extends BaseAdapter {
        private Context context = null;

        public TaskListAdapterlingdao(Context context) {
            this.context = context;
        }

        class ViewHolder {
            private TextView tvitemjiaobanshijian,tvitemgongzuoyaoqiu,tvitemjinzhanqingkuang,tvitemfenguanlingdao,tvitemzerendanwei,tvduchagengxinshijian;
            private ImageView ivqingkuangshuoming;

        }

        @Override
        public int getCount() {
            // Zero rows until the first filtered list arrives through showTaskListViewHandler.
            if (arrayTaskList == null) {
                return 0;
            }
            Log.i("ieliew","运行到此 size"+arrayTaskList.size());
            return arrayTaskList.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            TaskListAdapterlingdao.ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new TaskListAdapterlingdao.ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.lltaskitem_lingdao, null, true);

                viewHolder.tvitemjiaobanshijian = view.findViewById(R.id.tvitemjiaobanshijian);
                viewHolder.tvitemgongzuoyaoqiu = view.findViewById(R.id.tvitemgongzuoyaoqiu);

                viewHolder.tvitemjinzhanqingkuang = view.findViewById(R.id.tvitemjinzhanqingkuang);
                viewHolder.tvitemfenguanlingdao = view.findViewById(R.id.tvitemfenguanlingdao);
                viewHolder.tvitemzerendanwei = view.findViewById(R.id.tvitemzerendanwei);
                viewHolder.tvduchagengxinshijian=view.findViewById(R.id.tvduchagengxinshijian);

                viewHolder.ivqingkuangshuoming=view.findViewById(R.id.ivqingkuangshuoming);

                view.setTag(viewHolder);

            } else {
                viewHolder = (TaskListAdapterlingdao.ViewHolder) view.getTag();
            }
            // Any formatting or parsing error in a row is logged, and the view is still returned.
            try {
                TaskList task =arrayTaskList.get(position);
                boolean isread=getIsRead(""+task.id,task.a3);
                Timestamp jiaobanshijian=task.jiaobanshijian;
                String format="yyyy-MM-dd";
                SimpleDateFormat sdf=new SimpleDateFormat(format);
                String dateText=sdf.format(jiaobanshijian);
                viewHolder.tvitemjiaobanshijian.setText("编号："+task.id);
                viewHolder.tvitemjiaobanshijian.setTextColor(Color.BLACK);
                // The id is shown in red when the instructions are longer than ten characters.
                if(task.lingdaopishi.length()>10)viewHolder.tvitemjiaobanshijian.setTextColor(Color.RED);
                // Only the work requirement up to the first ASCII or full-width colon is shown,
                // numbered from 1. For example, "检查：细节" at position 2 shows "3.检查".
                viewHolder.tvitemgongzuoyaoqiu.setText((position+1)+"."+task.gongzuoyaoqiu.split(":|：")[0]);
                // Grey marks a task whose current a3 was already opened.
                if(isread) viewHolder.tvitemgongzuoyaoqiu.setTextColor(Color.parseColor("#9d9c9c"));
                else viewHolder.tvitemgongzuoyaoqiu.setTextColor(Color.BLACK);
                viewHolder.tvitemjinzhanqingkuang.setText(task.jinzhanqingkuang);
                viewHolder.tvitemfenguanlingdao.setText(task.fenguanlingdao);
                viewHolder.tvitemzerendanwei.setText((task.zerendanwei).replace(username1+"_",""));

                // The icon follows the same three status groups used by getTasklistType and the
                // preview counts.
                if(task.qingkuangshuoming.equals("正常推进")||task.qingkuangshuoming.equals("待办任务")){
                    viewHolder.ivqingkuangshuoming.setImageResource(R.drawable.tuijin);
                }else if(task.qingkuangshuoming.equals("进度滞后")||task.qingkuangshuoming.equals("超期未完成")){
                    viewHolder.ivqingkuangshuoming.setImageResource(R.drawable.zhihou);
                }
                if(task.qingkuangshuoming.equals("按期完成")||task.qingkuangshuoming.equals("超期已完成")){
                    viewHolder.ivqingkuangshuoming.setImageResource(R.drawable.wancheng);
                }
                // a3 is shown as the progress update time, formatted from milliseconds.
                long a3=Long.parseLong(task.a3);
                format="yyyy-MM-dd HH:mm:ss";
                sdf=new SimpleDateFormat(format);
                Date d1=new Date(a3);
                dateText=sdf.format(d1);
                viewHolder.tvduchagengxinshijian.setText("进度更新："+dateText);
                viewHolder.tvduchagengxinshijian.setTextColor(Color.BLACK);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
    /**
     * Shows one bar row per BankuaiCount. getCount needs arrayListBankuaiCount set, which holds
     * because the adapter is attached only after message 2 follows the computation.
     */
    class PreviewAdapter extends BaseAdapter {
        private Context context = null;

        public PreviewAdapter(Context context) {
            this.context = context;
        }

        class ViewHolder {
            private LinearLayout llitem_preview;
            private TextView tvbankuaimingcheng,tvquanburenwu,tvzhengchangtuijin,tvjinduzhihou,tvyiwancheng;
            private View vjindujinduzhihou,vjinduquanburenwu,vjinduyiwancheng,vjinduzhengchangtuijin;

        }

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
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_preview_layout, null, true);
                viewHolder.llitem_preview=view.findViewById(R.id.llitem_preview);
                viewHolder.tvbankuaimingcheng = view.findViewById(R.id.tvbankuaimingcheng);
                viewHolder.tvquanburenwu = view.findViewById(R.id.tvquanburenwu);
                viewHolder.vjinduquanburenwu=view.findViewById(R.id.vjinduquanbu);
                viewHolder.tvzhengchangtuijin=view.findViewById(R.id.tvzhengchangtuijin);
                viewHolder.vjinduzhengchangtuijin=view.findViewById(R.id.vjinduzhengchangtuijin);
                viewHolder.tvjinduzhihou=view.findViewById(R.id.tvjinduzhihou);
                viewHolder.vjindujinduzhihou=view.findViewById(R.id.vjindujinduzhihou);
                viewHolder.tvyiwancheng=view.findViewById(R.id.tvyiwancheng);
                viewHolder.vjinduyiwancheng=view.findViewById(R.id.vjinduyiwancheng);

                view.setTag(viewHolder);

            } else {
                viewHolder = (LingdaoFragment.PreviewAdapter.ViewHolder) view.getTag();
            }
            try {
                BankuaiCount bc=arrayListBankuaiCount.get(position);
                viewHolder.tvbankuaimingcheng.setText(bc.bankuainame+"共"+bc.bankuaiAll+"个任务");
                if(bc.bankuainame.contains("全部")) viewHolder.tvbankuaimingcheng.setTextSize(17);
                else viewHolder.tvbankuaimingcheng.setTextSize(15);
                viewHolder.tvquanburenwu.setText("其中：");
                double jinduzhengchangtuijin=0.0,jinduzhihou=0.0,jinduyiwancheng=0.0;
                // Sections with no tasks are hidden and keep 0 percent, which avoids dividing by
                // zero.
                if(bc.bankuaiAll==0){//没有任务
                    viewHolder.llitem_preview.setVisibility(View.GONE);
                }else {
                    viewHolder.llitem_preview.setVisibility(View.VISIBLE);
                    // For example, 5 progressing tasks out of 8 gives 62.5, shown as "62.50%" and
                    // drawn as a 62 dp bar; 100 percent draws 100 dp.
                    jinduzhengchangtuijin=bc.bankuaizhengchangtuijin*100.0/bc.bankuaiAll;
                    jinduzhihou=bc.bankuaijinduzhihou*100.0/bc.bankuaiAll;
                    jinduyiwancheng=bc.bankuaiyiwancheng*100.0/bc.bankuaiAll;
                }
                viewHolder.tvzhengchangtuijin.setText("正常推进"+bc.bankuaizhengchangtuijin+"个("+String.format("%.2f",jinduzhengchangtuijin)+"%)");
                viewHolder.tvjinduzhihou.setText("进度滞后"+bc.bankuaijinduzhihou+"个("+String.format("%.2f",jinduzhihou)+"%)");
                viewHolder.tvyiwancheng.setText("已完成"+bc.bankuaiyiwancheng+"个("+String.format("%.2f",jinduyiwancheng)+"%)");

                viewHolder.vjinduzhengchangtuijin.setBackgroundColor(Color.GREEN);
                //px=dp*(dm.densityDpi/160)执行度转像素
                LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams) viewHolder.vjinduzhengchangtuijin.getLayoutParams();
                // The integer part is taken by splitting the double's text at the dot ("62.5"
                // becomes 62), and that value is converted from dp to pixels for the bar width.
                layoutParams.width=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,Integer.parseInt((""+jinduzhengchangtuijin).split("\\.")[0]), getResources().getDisplayMetrics());
                viewHolder.vjinduzhengchangtuijin.setLayoutParams(layoutParams);

                viewHolder.vjindujinduzhihou.setBackgroundColor(Color.YELLOW);
                //px=dp*(dm.densityDpi/160)执行度转像素
                LinearLayout.LayoutParams layoutParamsjinduzhihou=(LinearLayout.LayoutParams) viewHolder.vjindujinduzhihou.getLayoutParams();
                layoutParamsjinduzhihou.width=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,Integer.parseInt((""+jinduzhihou).split("\\.")[0]), getResources().getDisplayMetrics());
                viewHolder.vjindujinduzhihou.setLayoutParams(layoutParamsjinduzhihou);

                viewHolder.vjinduyiwancheng.setBackgroundColor(Color.RED);
                //px=dp*(dm.densityDpi/160)执行度转像素
                LinearLayout.LayoutParams layoutParamsyiwancheng=(LinearLayout.LayoutParams) viewHolder.vjinduyiwancheng.getLayoutParams();
                layoutParamsyiwancheng.width=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,Integer.parseInt((""+jinduyiwancheng).split("\\.")[0]), getResources().getDisplayMetrics());
                viewHolder.vjinduyiwancheng.setLayoutParams(layoutParamsyiwancheng);

            }catch (Exception e){
                e.printStackTrace();
            }
            return view;
        }
    }
    /**
     * Counts for one section: bankuaiAll holds every task, and the other three fields hold the
     * progressing, lagging and finished groups, so tasks with other statuses appear only in
     * bankuaiAll.
     */
    class BankuaiCount{
        String bankuainame;
        int bankuaiAll;
        int bankuaizhengchangtuijin;
        int bankuaijinduzhihou;
        int bankuaiyiwancheng;
    }
}
