/*
 * A settings screen for a logged-in user that loads saved account and contact values from the
 * "data" SharedPreferences and shows or hides sections by userType and MainActivity.isqianan. It
 * wires buttons for voice on/off, password change, contact saving, board-list saving, an about
 * dialog and logout. Each network action runs on a new Thread through a Runnable that builds a GET
 * URL on url, calls getJsonByInternet, parses the JSON reply and posts a what code to
 * xiugaimimahandler. The handler then shows the result on the main thread. The runnables and the
 * handler are assigned later in onCreateView than the listeners that use them, which works because
 * clicks are only handled after onCreateView returns.
 */
package quadetia.dubanzhushou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ManagerFragment extends Fragment {

    Switch switchyuyin;
    Button btgaimima,btabout,btsavebankuai,btexit;
    Button btsaveshouji;
    Activity activity;

    EditText etxinmima;
    /**
     * Base server address fixed at construction; every request appends an action path and query
     * string to it.
     */
    String url;
    /**
     * The account and contact values are read from preferences in onCreateView; shouji and uname
     * are written by the contact-save click and read later by runnable2saveshouji on its own
     * thread.
     */
    String username1,username2,usernamelingdao,userType,svipmessage,shouji1,shouji2,xingming1,xingming2,email,shouji,uname;
    Runnable runnableXiugaimima,runnableSaveBankuais,runnable2saveshouji;
    /**
     * Created inside onCreateView on the main thread, so its messages run there. Codes: 1 is
     * password changed, 11 is contacts saved, 12 is board list saved, 0 is password failure.
     */
    Handler xiugaimimahandler;
    EditText etxingming1,etxingming2,etshouji1,etshouji2,etemail,etbankuais;
    TextView tvyinsi,tvshoujishuoming;
    LinearLayout llshoujiyouxiang,llbankuai;

    public ManagerFragment() {
        // Derived from MyApplication.serverUrl once per fragment instance.
        url=MyApplication.serverUrl("https://server.example/gpsfly0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manager, container, false);
        // 允许在主线程通过网络访问数据
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                detectDiskReads().
                detectDiskWrites().
                detectNetwork().
                penaltyLog().
                build();
        // The policy detects disk reads, disk writes and network use on the calling thread and
        // only logs violations (penaltyLog), so no operation is blocked by it.
        StrictMode.setThreadPolicy(policy);

        // Missing keys default to "", so the equals checks below never see null; an empty or
        // unknown userType matches none of the role branches.
        SharedPreferences sp= getActivity().getSharedPreferences("data",Context.MODE_PRIVATE);
         username1 = sp.getString("user1","");
         username2 = sp.getString("user2","");
         usernamelingdao = sp.getString("userlingdao","");
         userType= sp.getString("userType","");
         svipmessage= sp.getString("svipmessage","");
        xingming1= sp.getString("xingming1","");
        xingming2= sp.getString("xingming2","");
        shouji1= sp.getString("shouji1","");
        shouji2= sp.getString("shouji2","");
        email= sp.getString("email","");

        switchyuyin=view.findViewById(R.id.switchyuyin);
        btgaimima=view.findViewById(R.id.btxiugaimima);



        etxinmima=view.findViewById(R.id.etxinmima);
        etxingming1=view.findViewById(R.id.etxingming1);
        etxingming2=view.findViewById(R.id.etxingming2);
        etshouji1=view.findViewById(R.id.etshouji1);
        etshouji2=view.findViewById(R.id.etshouji2);
        etemail=view.findViewById(R.id.etemail);
        tvshoujishuoming=view.findViewById(R.id.tvshoujishuoming);
        btsaveshouji=view.findViewById(R.id.btsaveshouji);
        llshoujiyouxiang=view.findViewById(R.id.llshoujiyouxiang);
        etbankuais=view.findViewById(R.id.etbankuai);
        btsavebankuai=view.findViewById(R.id.btsavebankuai);

        tvyinsi=view.findViewById(R.id.tvyinsi);
        tvyinsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2xieyi = new Intent(getActivity(), XieyiActivity2.class);
                Bundle bundleStart = new Bundle();
                bundleStart.putString("isqidong","no");
                intent2xieyi.putExtra("data", bundleStart);
                startActivity(intent2xieyi);
            }
        });

        llbankuai=view.findViewById(R.id.llbankuai);
        // The board-list row is shown only in the isqianan build.
        if(!MainActivity.isqianan){
             llbankuai.setVisibility(View.GONE);
        }

        // A lingdao user sees the phone/email section only when svipmessage is exactly "f".
        if(userType.equals("lingdao")&&!svipmessage.equals("f")){llshoujiyouxiang.setVisibility(View.GONE);}
        // Only ducha users get the board editor and its save listener; it is prefilled from
        // UserActivity.bankuais, trimmed.
        if(userType.equals("ducha")){
            etbankuais.setVisibility(View.VISIBLE);
            btsavebankuai.setVisibility(View.VISIBLE);
            etbankuais.setText(UserActivity.bankuais.trim());
            btsavebankuai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(runnableSaveBankuais).start();

                }
            });
        }else {
            etbankuais.setVisibility(View.GONE);
            btsavebankuai.setVisibility(View.GONE);
        }

        // Outside isqianan the name and phone inputs are hidden but still filled below, so their
        // stored values still go into the packed contact string on save; only email stays
        // editable.
        if(!MainActivity.isqianan){
            etshouji1.setVisibility(View.GONE);
            etshouji2.setVisibility(View.GONE);
            etxingming1.setVisibility(View.GONE);
            etxingming2.setVisibility(View.GONE);
            tvshoujishuoming.setVisibility(View.GONE);

        }
        etxingming1.setText(xingming1);
        etxingming2.setText(xingming2);
        etshouji1.setText(shouji1);
        etshouji2.setText(shouji2);
        etemail.setText(email);




        // The initial state is set before the listener is attached, so loading the screen neither
        // writes preferences nor speaks.
        if(MyApplication.canyuyin()){switchyuyin.setChecked(true);}else {switchyuyin.setChecked(false);}
        switchyuyin.setOnCheckedChangeListener(  new   CompoundButton.OnCheckedChangeListener()   {
	   /**
	    *
	    * @param buttonView  传入CompoundButton对象
	    * @param isChecked   传入CompoundButton状态
	    */
            
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        if  (isChecked)  {
	            buttonView.setText("语音已开");
                // data表 保存



                {
                    // Stores "yuyin" = "on" in the same "data" file; commit() writes synchronously
                    // on the main thread before the confirmation is spoken.
                    SharedPreferences sp=UserActivity.instance.getSharedPreferences("data",Context.MODE_PRIVATE);
                     SharedPreferences.Editor editor=sp.edit();
                    editor.putString("yuyin","on");


                    //保存结束
                    editor.commit(); //提交修改
                }

                MyApplication.speak("语音功能已开启");

            }   else   {
                // Any speech in progress is stopped before the switch is relabelled and "off" is
                // stored.
                MyApplication.synthesizer.stop();
	            buttonView.setText("语音已关闭");
                //data表 保存
                {
                    SharedPreferences sp=UserActivity.instance.getSharedPreferences("data",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putString("yuyin","off");


                    //保存结束
                    editor.commit(); //提交修改
                }




	        }
	    } 
	});

        tvshoujishuoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Uses the activity field, which is assigned further down in onCreateView but
                // before any click can be handled.
                Dialog dialog = new  AlertDialog. Builder(activity).setTitle("说明" )
                        . setMessage("此处保存的手机号用来接收：\n●领导批示提醒（收信：分管领导、督查单位、责任单位）\n●新建任务提醒（收信：分管领导、责任单位）\n●催报进度提醒（收信：责任单位）\n\n此处保存的邮箱用来接收：\n●领导批示提醒（收信：分管领导、督查单位、责任单位）\n●新建任务提醒（收信：分管领导、责任单位）\n●催报进度提醒（收信：责任单位）\n●新交进度提醒（收信：督查单位）" )

                        // 设置图标
                        .setIcon(R.drawable.icon35)
                        // 积极消极按钮
                        .  setPositiveButton( "明白" ,  new DialogInterface. OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,  int which) {

                            }
                        })
                        .create();
                dialog.show();

            }
        });
        // Only the isqianan build relabels the contact save button.
        if(MainActivity.isqianan){btsaveshouji.setText("保存");}



        btsaveshouji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All five inputs are trimmed, so surrounding spaces never reach validation or the
                // server.
                String x1=etxingming1.getText().toString().trim();
                String x2=etxingming2.getText().toString().trim();

                String s1=etshouji1.getText().toString().trim();
                String s2=etshouji2.getText().toString().trim();
                String e1=etemail.getText().toString().trim();
                Dialog dialogInvalidContact = new  AlertDialog. Builder(activity).setTitle("提示" )
                        . setMessage("输入的手机号或邮箱无效，请检查。" )

                        // 设置图标
                        .setIcon(R.drawable.icon35)
                        // 积极消极按钮
                        .  setPositiveButton( "明白" ,  new DialogInterface. OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,  int which) {

                            }
                        })
                        .create();
                Dialog dialogInvalidName = new  AlertDialog. Builder(activity).setTitle("提示" )
                        . setMessage("姓名中含有非汉字符号，请检查。" )

                        // 设置图标
                        .setIcon(R.drawable.icon35)
                        // 积极消极按钮
                        .  setPositiveButton( "明白" ,  new DialogInterface. OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,  int which) {

                            }
                        })
                        .create();






                // Joined only to scan all five fields at once for forbidden characters; it is
                // never sent.
                String a=x1+s1+x2+s2+e1;
                // 各字段以♀分隔后提交
                shouji=x1+"♀"+s1+"♀"+x2+"♀"+s2+"♀"+e1;
                // Empty phone or email fields are allowed; a non-empty one must match its pattern,
                // and the first failure shows the dialog and stops the save.
                if(!isMobile(s1)&&(s1.length()!=0)){dialogInvalidContact.show();return;}
                if(!isMobile(s2)&&(s2.length()!=0)){dialogInvalidContact.show();return;}
                if(!isEmail(e1)&&(e1.length()!=0)){dialogInvalidContact.show();return;}
                // Rejecting ♀ keeps the five-part split unambiguous. €, comma, = and & are also
                // refused in any of the five fields, not only in the names.
                if(a.contains("€")||a.contains(",")||a.contains("♀")||a.contains("=")||a.contains("&")){dialogInvalidName.show();return;}
                // Reset on every click; if userType is none of the three roles, uname stays "" and
                // the request is still sent.
                uname="";
                if(userType.equals("zeren")){
                    uname=username1+"_"+username2;
                }else if(userType.equals("ducha")){
                    uname=username1;
                }else if(userType.equals("lingdao")){
                    uname=username1+"~"+usernamelingdao;
                }

                // Only an "ok" reply posts code 11; any other reply or an exception posts nothing,
                // so no message appears.
                new Thread(runnable2saveshouji).start();

            }
        });
        // Reads the uname and shouji fields when the thread runs, not when it was started.
        runnable2saveshouji=new Runnable() {
            @Override
            public void run() {

                saveshouji(uname,shouji);
            }
        };







        btabout=view.findViewById(R.id.btabout);
        // Captured once here and later used by the dialogs and the logout button.
        activity=getActivity();


        btabout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(MainActivity.isqianan) {
                    // The title is the app name, "V", then the version name, both read through
                    // UserActivity.instance.
                    Dialog dialog = new AlertDialog.Builder(activity).setTitle(MainActivity.getAppName(UserActivity.instance.getApplicationContext()) + "V" + MainActivity.getVerName(UserActivity.instance.getApplicationContext()))
                            .setMessage("软件开发：王明\n感谢您的使用，欢迎提供意见建议！\n软件问题可反馈至：\n电话：13000000000")


                            .setIcon(R.drawable.icon35)
                            .setPositiveButton("明白", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })

                            .create();
                    dialog.show();
                }else{
                    Dialog dialog = new  AlertDialog. Builder(activity).setTitle(MainActivity.getAppName(UserActivity.instance.getApplicationContext())+"V"+MainActivity.getVerName(UserActivity.instance.getApplicationContext()))
                            . setMessage("软件开发：王明\n感谢您的使用，欢迎提供意见建议！\n软件问题可反馈至：\n电话：13000000000" )
                            // 设置图标
                            .setIcon(R.drawable.icon35)
                            // 积极消极按钮
                            .  setPositiveButton( "明白" ,  new DialogInterface. OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,  int which) {
                                }
                            })
                            .create() ;
                    dialog.show();
                }
            }
        });

        btexit=view.findViewById(R.id.btexit);
        btexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Stores autoLogin "no" before starting MainActivity with extra exit=true;
                // commit() makes the write finish before the activity starts.
                SharedPreferences sp=activity.getSharedPreferences("data",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putString("autoLogin","no");
                editor.commit(); //提交修改


                Intent intentMain=new Intent(activity,MainActivity.class);
                intentMain.putExtra("exit",true);
                activity.startActivity(intentMain);

            }
        });



        //+++++++修改密码++++++++++

        xiugaimimahandler=new Handler(){
            @Override
            public void  handleMessage(Message msg){
                // Codes not listed here are ignored.
                switch (msg.what){
                    case 1:
                        new AlertDialog.Builder(UserActivity.instance).setTitle("确认")
                                .setMessage("密码修改成功！")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                        break;


                    case 11:
                        new AlertDialog.Builder(UserActivity.instance).setTitle("确认")
                                .setMessage("保存成功！")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        { //修改data表

                            // The edited contacts reach preferences only after the server
                            // confirms. They are reread from the inputs when the message is
                            // handled, so edits made while the request ran are saved too.
                            SharedPreferences sp=UserActivity.instance.getSharedPreferences("data",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=sp.edit();
                            editor.putString("xingming1",etxingming1.getText().toString().trim());
                            editor.putString("xingming2",etxingming2.getText().toString().trim());
                            editor.putString("shouji1",etshouji1.getText().toString().trim());
                            editor.putString("shouji2",etshouji2.getText().toString().trim());
                            editor.putString("email",etemail.getText().toString().trim());
                            editor.commit(); //提交修改

                        }



                        break;
                    case 12:
                        new AlertDialog.Builder(UserActivity.instance).setTitle("确认")
                                .setMessage("保存版块列表成功，退出软件后重进生效！")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                        break;
                    // Sent only by the password runnable, for any non-ok reply or exception.
                    case 0:
                        Toast.makeText(UserActivity.instance, "密码修改失败，请检查网络后重试！", Toast.LENGTH_LONG).show();
                        break;




                }
            }
        };
        runnableXiugaimima=new Runnable() {
            @Override
            public void run() {
                String  statu="";
                try {


                    // The account values are reread from preferences on the worker thread. If the
                    // fragment is detached, getActivity() is null and the resulting exception ends
                    // in code 0.
                    SharedPreferences sp=getActivity().getSharedPreferences("data",Context.MODE_PRIVATE);
                    username1= sp.getString("user1","");
                     username2 = sp.getString("user2","");
                    usernamelingdao = sp.getString("userlingdao","");
                    userType= sp.getString("userType","");
                    // The new password is form-encoded so characters such as & or = cannot break
                    // the query string.
                    String psw=encodeParam(etxinmima.getText().toString().trim());

                    if(userType.equals("zeren")){
                        statu=getJsonByInternet(url+"/changepsw.action?username="+username1+"_"+username2+"&psw="+psw);
                    }else  if(userType.equals("ducha")){
                        // This reads the same "user1" key that username1 was just loaded from.
                        statu=getJsonByInternet(url+"/changepsw.action?username="+sp.getString("user1","")+"&psw="+psw);
                    }else  if(userType.equals("lingdao")){
                        statu=getJsonByInternet(url+"/changepsw.action?username="+username1+"~"+usernamelingdao+"&psw="+psw);
                    }

                    // With an unknown userType statu is still "", so parsing throws. Any exception
                    // in this block, such as a reply that is not JSON with a "status" string,
                    // falls through to code 0.
                    JSONObject jsonObjectstatu=new JSONObject(statu);
                    String statucc=jsonObjectstatu.getString("status");
                // The password reply needs "status" to equal "ok" exactly, while the other two
                // saves accept any value containing "ok".
                if(statucc.equals("ok")){
                Message message=Message.obtain();
                message.what=1;
                 xiugaimimahandler.sendMessage(message);
                 // Returning here stops the failure message below from also being sent.
                 return;
                  } }catch (Exception e){}
                xiugaimimahandler.sendEmptyMessage(0);//修改失败


            }
        };

        btgaimima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A password that is empty after trimming gets a dialog and starts no thread.
                if(etxinmima.getText().toString().trim().length()>0){
                    new Thread(runnableXiugaimima).start();
                }else
                { new AlertDialog.Builder(UserActivity.instance).setTitle("提示")
                        .setMessage("密码不能为空！")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                }


            }
        });
        //+++++++++++++++++++++++++++++++++++++++++++++


        runnableSaveBankuais=new Runnable() {
            @Override
            public void run() {
                // The user name gets the suffix "bankuai" and is not encoded; only the board text
                // is form-encoded. Success posts code 12, and failure is printed but not shown.
                String  statu=getJsonByInternet(url+"/savemsg.action?username="+username1+"bankuai&text="+encodeParam(etbankuais.getText().toString().trim()));
                try {


                    JSONObject jsonObjectstatu=new JSONObject(statu);
                    // This reply is read under the key "statu", not "status".
                    String statucc=jsonObjectstatu.getString("statu");
                    if(statucc.contains("ok")){
                        Message message=Message.obtain();
                        message.what=12;
                        xiugaimimahandler.sendMessage(message);
                    } }catch (Exception e){e.printStackTrace();}


            }
        };
        //+++++++++++++++++++++++++++++++++++++++++++++


        return view;
    }
    /**
     * Runs on the worker thread. Both values are form-encoded, so each ♀ separator travels as
     * %E2%99%80 and the server receives the five-part string intact.
     */
    private void saveshouji(String uname,String shouji) {
        String statu=getJsonByInternet(url+"/saveshouji.action?uname="+encodeParam(uname)+"&shouji="+encodeParam(shouji));
        try {


            JSONObject jsonObjectstatu=new JSONObject(statu);
            String statucc=jsonObjectstatu.getString("status");

            // Only success is signalled; the stored preferences change later, when the handler
            // processes code 11.
            if(statucc.contains("ok")){
                Message message=Message.obtain();
                message.what=11;
                xiugaimimahandler.sendMessage(message);

            } }catch (Exception e){e.printStackTrace();
        }
    }



    //++++++++校验手机和邮箱格式正则+++++++++++++++++++++++++++++

///////正则表达式校验电话号码的方法///////////////////
    public static boolean isMobile(String str) {
        // Eleven digits, starting with 1, then a digit from the class, then nine more.
        // "13912345678" passes, while "12912345678" (2 is not in the class) and any 10-digit
        // string fail. The commas in the class are literal, but the save handler rejects commas
        // separately.
        Pattern p = Pattern.compile("^[1][3,4,5,6,7,8,9][0-9]{9}$"); // 验证手机号
        Matcher m = p.matcher(str);
        return m.matches();
    }
///////正则表达式校验邮箱的方法///////////////////
    public static boolean isEmail(String email){
        // Starts false so that any exception during matching reports the address as invalid.
        boolean flag = false;
        try{
            String check = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
                    }catch(Exception e){
            flag = false;
                    }
            return flag;
            }

//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public static String getJsonByInternet(String httpUrl) {
        try {
            // Only CJK ideographs are percent-encoded here; everything else, including spaces,
            // must already be encoded by the caller.
            httpUrl = encode(httpUrl.trim());//将中文转义为utf-8格式的
            URL url = new URL(httpUrl.trim());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies the body in 1 KB chunks until read() returns -1, so responses of any
                // length are collected in memory.
                while (-1 != (len = inputStream.read(buffer))) {
                    outputStream.write(buffer, 0, len);
                    outputStream.flush();
                }
                Log.i("netlog","运行到此001");
                // The bytes are decoded as UTF-8 whatever charset the server declares.
                return outputStream.toString("utf-8");
            } else {
                Log.i("netlog","运行到此004"+connection.getResponseCode());

                InputStream error = connection.getErrorStream();
                if (error == null) return null; //没有错误内容
                BufferedReader br = new BufferedReader(new InputStreamReader(error, "UTF-8"));

                StringBuffer sb = new StringBuffer();
                String str = null;
                while ((str = br.readLine()) != null) {
                    sb.append(str).append("\r\n");
                }

                Log.i("netlog",sb.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("netlog","运行到此002");
        }
        Log.i("netlog","运行到此003");
        return null;
    }
    /**
     * Form encoding turns spaces into "+" and reserved characters into %XX, so "a b&c" becomes
     * "a+b%26c". If UTF-8 were unsupported, the raw value would be returned.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }
    /**
     * Each ideograph in U+4E00–U+9FA5 is replaced everywhere by its UTF-8 percent form; for
     * example "中" becomes "%E4%B8%AD". The matcher walks the original string, so a repeated
     * character is found again, but by then replaceAll finds nothing left to change.
     */
    public static String encode(String url) {
// 非utf-8字符集的话自己尝试修改
        try {
            Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
            Matcher m = p.matcher(url);
            while (m.find()) {
                String tmp = m.group();
                // A single ideograph has no regex meaning, so passing it as the replaceAll pattern
                // matches it literally.
                url = url.replaceAll(tmp, URLEncoder.encode(tmp, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++



}
