/*
 * Runs the login screen: it pre-fills saved credentials, checks the typed name and password, and
 * logs in on a background thread. runnableLogin asks the backend for the user's isvip flag, then
 * calls the login endpoint and reports the outcome to login1handler as message 0 (bad
 * credentials), 1 (success) or 2 (no or unreadable response). The handler runs on the UI thread
 * and shows a dialog, opens UserActivity and saves the profile, or shows a toast. user1 and psw1
 * are shared fields and must be set before the thread starts, either by the button or by fastLogin
 * from saved preferences.
 */
package quadetia.dubanzhushou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

//////////////////////////////////////////登录界面///////////////////////////////////////////////////////////

public class Login1Activity extends AppCompatActivity {
    EditText etlogin1uname,etlogin1psw;
    Button btlogin1;
    Runnable runnableLogin;
    Handler login1handler;
    /**
     * user1 and psw1 are written on the UI thread before the login thread starts and read by it.
     * The profile fields are filled by that thread and saved by the handler on message 1.
     */
    String user1,psw1,shouji1,shouji2,xingming1,xingming2,email;
    String url=MyApplication.serverUrl("https://backend.example/gpsfly0");  //后端服务器地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉信息栏

        //让主程序可以执行网络服务和文件读写操作
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        // The policy only uses penaltyLog, so disk and network access on the main thread is
        // logged, not blocked.
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_login1);
        etlogin1uname=findViewById(R.id.login1uname);
        etlogin1psw=findViewById(R.id.login1psw);
        // Missing keys fall back to empty strings, so a first launch shows blank fields.
        SharedPreferences sp=getSharedPreferences("data",MODE_PRIVATE);
        etlogin1uname.setText(sp.getString("user1",""));
        etlogin1psw.setText(sp.getString("psw1",""));

        // The click handler reads the name from this field, so a special user always logs in with
        // this fixed name.
        if (MainActivity.isqianan){ //特殊用户的用户名固定
            etlogin1uname.setText("演示单位账户");
            etlogin1uname.setEnabled(false);
        }
        btlogin1=findViewById(R.id.buttonlogin1);

        // Runs on a worker thread and never touches views. It reports only through login1handler,
        // so it must not start before the handler is assigned.
        runnableLogin=new Runnable() {    //用户登录线程
            @Override
            public void run() {
                //获取isvip
                String jsonStr1=getJsonByInternet(url+"/getisvip.action?username="+ urlParam(user1));
                Log.i("ieliew","jsonstring"+jsonStr1);
                // A null response or bad JSON throws here and is only printed, so the isvip lookup
                // never stops the login request below.
                try {
                    JSONObject jsonObject1 = new JSONObject(jsonStr1);
                    if( jsonObject1.getString("isvip").equals("w") ) { //判断是特殊用户
                        MainActivity.isqianan=true;
                    }
                }catch (Exception e)
                {e.printStackTrace();}
                String jsonStr="";
                try {
                    // user1 and psw1 are percent-encoded first; for example, "a b&c" becomes
                    // "a+b%26c", so '&' cannot split the query.
                    jsonStr =getJsonByInternet(url+"/login.action?userName="+ urlParam(user1) +"&password="+ urlParam(psw1)+"&version="+ MainActivity.getVerName(MyApplication.application));
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String jieguo = jsonObject.getString("message"); //0表示用户名或密码错
                    // The message "0" means wrong credentials. Any other value counts as success,
                    // and "w" also marks the special user.
                    if (jieguo.equals("0")){   //用户名或密码不存在
                        Message msg = Message.obtain();
                        msg.what = 0;
                        login1handler.sendMessage(msg);
                    }
                    else if(!jieguo.equals("0")){//用户名或密码存在
                        if ( jsonObject.getString("message").equals("w")) { //判断是特殊用户
                            MainActivity.isqianan=true;
                        }

                        // getString throws if a key is absent, so a reply without these fields
                        // ends in the catch block and is reported as message 2.
                        xingming1 = jsonObject.getString("xingming1");
                        xingming2 = jsonObject.getString("xingming2");
                        shouji1 = jsonObject.getString("shouji1");
                        shouji2 = jsonObject.getString("shouji2");
                        email = jsonObject.getString("email");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        login1handler.sendMessage(msg);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Log.i("ieliew","运行到此异常"+jsonStr);
                    login1handler.sendEmptyMessage(2); //联网失败，可重新登录
                }
            }
        };

        // The no-argument Handler binds to the looper of the creating thread, which is the main
        // thread here, so handleMessage can update views.
        login1handler=new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        // fastLogin may have hidden the button, so it is shown again to allow a
                        // manual retry.
                        btlogin1.setVisibility(View.VISIBLE);
                        new AlertDialog.Builder(Login1Activity.this).setTitle("确认")
                                .setMessage("用户名不存在或密码错误！")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }}) .show();
                        break;
                    case 1:
                        Intent intent=new Intent();
                        intent.setClass(Login1Activity.this,UserActivity.class);
                        startActivity(intent);
                        // Saving autoLogin "yes" and userType "ducha" with the credentials makes
                        // fastLogin log in again on the next launch. commit writes synchronously.
                        SharedPreferences.Editor e = getSharedPreferences("data",MODE_PRIVATE).edit();
                        e.putString("xingming1",xingming1);
                        e.putString("xingming2",xingming2);
                        e.putString("shouji1",shouji1);
                        e.putString("shouji2",shouji2);
                        e.putString("email",email);
                        e.putString("autoLogin","yes");
                        e.putString("user1",user1);
                        e.putString("psw1",psw1);
                        e.putString("userType","ducha");
                        e.commit();
                        MyApplication.speakstart=false; //还没语音对话过，
                        MyApplication.canspeakpishiandjindu=true;
                        MyApplication.canspeakmima=true;
                        break;
                    case 2:
                        btlogin1.setVisibility(View.VISIBLE);
                        Toast.makeText(Login1Activity.this,"登录失败，请检查网络后重试！",Toast.LENGTH_LONG).show();
                        break;

                }
            }
        };



        btlogin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed, so " abc " is sent as "abc", and a field of only spaces
                // counts as empty.
                user1=etlogin1uname.getText().toString().trim(); //去掉首位空格
                psw1=etlogin1psw.getText().toString().trim();

                if (user1.length()>0&&psw1.length()>0){ //用户名和密码都不能为空
                    //用户名中不能有~_
                    if( user1.contains("_") || user1.contains("~")) { //判断用户名特殊字符
                        AlertDialog.Builder builder=new AlertDialog.Builder(Login1Activity.this);
                        builder.setIcon(R.drawable.alert);
                        builder.setTitle("提示");
                        builder.setMessage("用户名不能包含: _ 或~" );

                        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setNegativeButton("取消",null);
                        builder.show();
                    } else {  //合法的用户名
                        // Each valid tap starts a new thread that runs the same runnable and reads
                        // the shared user1 and psw1.
                        new Thread(runnableLogin).start();
                    }
                }else   {
                    AlertDialog.Builder builder=new AlertDialog.Builder(Login1Activity.this);
                    builder.setIcon(R.drawable.alert);
                    builder.setTitle("提示");
                    builder.setMessage("名称和密码不能为空!");

                    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setNegativeButton("取消",null);
                    builder.show();


                }
            }
        });
        // This must run after runnableLogin and login1handler are assigned, because it may start
        // the login thread at once.
        fastLogin();  //快速登录

}



    /**
     * Logs in automatically from preferences when autoLogin is "yes" (default "no"). The button is
     * hidden while that flag is set, and only a "ducha" userType loads the saved name and password
     * and starts runnableLogin.
     */
    private void fastLogin() {
        SharedPreferences sp=getSharedPreferences("data",MODE_PRIVATE);
        String usertype=sp.getString("userType","");
        String autologin=sp.getString("autoLogin","no");
        if (autologin.equals("yes")){
            btlogin1.setVisibility(View.GONE);
            if (usertype.equals("ducha")){  //是督查用户，做登录
                user1=sp.getString("user1","");
                psw1=sp.getString("psw1","");
                new Thread(runnableLogin).start();
            }
        }

    }

    //对URL参数值做编码，避免特殊字符破坏查询串
    static String urlParam(String value) {
        // A null value passes through unchanged, so it still appears as the text "null" when
        // concatenated into the URL.
        if (value == null) {
            return null;
        }
        try {
            // UTF-8 is always supported on Java, so the fallback of returning the raw value should
            // not occur in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Sends a default GET request and returns the body as a UTF-8 string only for HTTP 200. Other
     * status codes log the error body and return null, and an IOException also returns null, so
     * every caller must handle null.
     */
    public static String getJsonByInternet(String url){
        try {
            String url2=encode(url.trim());
            URL url1=new URL(url2.trim());
            HttpURLConnection cn=(HttpURLConnection)url1.openConnection();
            if(HttpURLConnection.HTTP_OK==cn.getResponseCode())
            {InputStream in=cn.getInputStream();
                ByteArrayOutputStream os=new ByteArrayOutputStream();
                byte[] b=new byte[1024];
                int len=-1;
                // The loop copies 1024-byte chunks until read returns -1.
                while(-1!=(len=in.read(b)))
                {os.write(b,0,len);
                    os.flush();
                }
                Log.i("ieliew","运行到此001");
                // Decoding the whole buffer at once keeps multi-byte UTF-8 characters intact even
                // when they span chunk boundaries.
                return os.toString("utf-8");
            } else{
                Log.i("ieliew","运行到此004"+cn.getResponseCode());


                InputStream in=cn.getErrorStream();
                // getErrorStream can be null when the server sent no body, and null is returned at
                // once.
                if(in==null) return null; //没有错误内容
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String str = null;
                while ((str = br.readLine()) != null){  //读取执行内容
                    sb.append(str);
                    sb.append("\r\n");
                }
                Log.i("ieliew",sb.toString());
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.i("ieliew","运行到此002");
        }
        Log.i("ieliew","运行到此003");
        return null;
    }

    /**
     * Percent-encodes each CJK character in the range U+4E00 to U+9FA5 as UTF-8; for example, "中"
     * becomes "%E4%B8%AD". Other characters are left as they are, so an already encoded query is
     * not encoded twice.
     */
    public static String encode(String urlStr) {  //对URL中的中文字符做编码
        try {
            Matcher matcher = Pattern
                    .compile("[\\u4e00-\\u9fa5]")
                    .matcher(urlStr);
            // The matcher scans the original string. A repeated character is found again after its
            // first replaceAll, but by then there is nothing left to replace.
            while (matcher.find()) {
                String tmp = matcher.group();
                // tmp is used as a regex, which is safe because a single CJK character has no
                // special meaning in a regex.
                urlStr = urlStr.replaceAll(tmp,
                        URLEncoder.encode(tmp, "UTF-8"));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return urlStr;
    }
}
