/*
 * Runs the login for this screen: it reads a unit name plus either the user2/psw2 pair or the
 * userlingdao/pswlingdao pair, checks them, and sends them to the server on a background thread.
 * That thread calls getJsonByInternet twice, parses the JSON replies and fills the profile fields.
 * It then posts a code to handlerLogin2 on the main thread: 0 for a rejected login, 1 for success,
 * 2 for any exception. On success the handler opens UserActivity and saves the profile and
 * credentials to the "data" SharedPreferences with autoLogin set to "yes". fastLogin reads those
 * values back on a later onCreate and starts the same thread without a click. The static islingdao
 * picks the credential pair, the user-name separator and the preference keys used at every step.
 */
package quadetia.dubanzhushou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class LoginActivity extends AppCompatActivity {

    Button btloginzeren;
    EditText  etunamezeren,etpswzeren,etunameducha;
    TextView tvuser2pswtips,tvuser2tips;
    Handler handlerLogin2;
    /**
     * Base address, computed once per instance; runnableLoginzeren appends "/getisvip.action" and
     * "/login.action" to it.
     */
    String url = MyApplication.serverUrl("https://server.example/gpsfly0");
    String user1,user2,psw2 ;
    Runnable  runnableLoginzeren;
    String svipmessage;
    /**
     * Static, so its value outlives this activity instance. In this class it is only ever set to
     * true, in fastLogin. onCreate reads it for labels and pre-filled fields before fastLogin
     * runs, so a change made there does not reach this screen's labels.
     */
    public static boolean islingdao;//是否领导
    String pswlingdao,userlingdao;
    String xingming1,xingming2,shouji1,shouji2,email;
    String type;
    /**
     * Acts only when a previous success stored autoLogin "yes". It hides the button so a second
     * request cannot start while this one runs; handler cases 0 and 2 show it again. It must run
     * after btloginzeren and runnableLoginzeren are assigned, which is why onCreate calls it last;
     * earlier, btloginzeren would still be null.
     */
    private void fastLogin() {
        SharedPreferences sharedlogin = this.getSharedPreferences("data", MODE_PRIVATE);
        type = sharedlogin.getString("userType","");
        if(sharedlogin.getString("autoLogin", "no").equals("yes")) {

            btloginzeren.setVisibility(View.GONE);
            if(type.equals("zeren")){

                user1 = sharedlogin.getString("user1", "");
                user2 = sharedlogin.getString("user2", "");
                psw2 = sharedlogin.getString("psw2", "");
                new Thread(runnableLoginzeren).start();
            }else if(type.equals("lingdao")){
                islingdao=true;
                user1 = sharedlogin.getString("user1", "");
                userlingdao = sharedlogin.getString("userlingdao", "");
                pswlingdao = sharedlogin.getString("pswlingdao", "");
                new Thread(runnableLoginzeren).start();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        setContentView(R.layout.activity_login);

        etunameducha = findViewById(R.id.loginuname);
        if(MainActivity.isqianan){
            etunameducha.setText("示例单位");
            etunameducha.setEnabled(false);
        }
        etunamezeren  = findViewById(R.id.loginuname2);
        etpswzeren= findViewById(R.id.loginpsw);
        tvuser2pswtips = findViewById(R.id.loginpswtips);
        tvuser2tips= findViewById(R.id.uname2tips);
        // Both label texts and the saved values loaded below depend on islingdao at creation time,
        // so the same two EditTexts serve either credential pair.
        if(islingdao){
            tvuser2tips.setText("领导用户名");
            tvuser2pswtips.setText("领导密码");
        }
        SharedPreferences sharedlogin = this.getSharedPreferences("data", MODE_PRIVATE);
        etunameducha.setText(sharedlogin.getString("user1",""));

        if(islingdao){
            etunamezeren.setText(sharedlogin.getString("userlingdao", ""));
            etpswzeren.setText(sharedlogin.getString("pswlingdao", ""));
        }
        else
        {
            etunamezeren.setText(sharedlogin.getString("user2","" ) );
            etpswzeren.setText(sharedlogin.getString("psw2", ""));
        }
        btloginzeren = findViewById(R.id.buttonlogin);
        // The no-argument Handler binds to the Looper of the thread that creates it, which is the
        // main thread here. That lets the worker thread report results without touching views
        // itself.
        handlerLogin2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // The server answered with message "0". The button is made visible and enabled
                    // again so the user can retry.
                    case 0:
                        btloginzeren.setVisibility(View.VISIBLE);
                        btloginzeren.setEnabled(true);
                        new AlertDialog.Builder(LoginActivity.this).setTitle("确认")
                                .setMessage("用户名不存在或密码错误！")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {

                                    }
                                })
                                .show();

                        break;
                    // The worker assigned the profile fields before calling sendMessage, so they
                    // are already set when this case runs. commit writes synchronously, so the
                    // values are on disk before the button is re-enabled.
                    case 1:
                        Intent mintent = new Intent();
                        mintent.setClass(LoginActivity.this, UserActivity.class);
                        LoginActivity.this.startActivity(mintent);
                        SharedPreferences sharedlogin = getSharedPreferences("data",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedlogin.edit();
                        editor.putString("xingming1",xingming1);
                        editor.putString("xingming2",xingming2);
                        editor.putString("shouji1",shouji1);
                        editor.putString("shouji2",shouji2);
                        editor.putString("email",email);
                        editor.putString("svipmessage",svipmessage);
                        editor.putString("user1", user1);
                        // With "yes" stored, the next onCreate calls fastLogin and repeats this
                        // login with the keys written below. Those keys depend on which userType
                        // branch runs.
                        editor.putString("autoLogin", "yes");
                        if (!islingdao){
                            editor.putString("user2", user2);
                            editor.putString("psw2", psw2);//当使用领导登陆时，不需要这个
                            editor.putString("userType","zeren");
                        }

                        if (islingdao){
                            editor.putString("userlingdao", userlingdao);
                            editor.putString("pswlingdao", pswlingdao);
                            editor.putString("userType","lingdao");
                        }
                        editor.commit();
                        MyApplication.speakstart=false;
                        MyApplication.canspeakpishiandjindu=true;
                        MyApplication.canspeakmima=true;
                        // Only enabled, not made visible: after a login started by fastLogin
                        // succeeds, the button stays hidden.
                        btloginzeren.setEnabled(true);
                        break;
                    // Sent from the worker's outer catch. Besides network errors, this covers a
                    // null reply from getJsonByInternet, which makes the JSONObject constructor
                    // throw, and any missing field read with getString.
                    case 2:
                        btloginzeren.setVisibility(View.VISIBLE);
                        btloginzeren.setEnabled(true);
                        Toast.makeText(LoginActivity.this, "登录失败，请检查网络后重试！", Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
            }
        };

        // Runs on the thread started by the click handler or by fastLogin, and reads the
        // credential fields they set just before. It must not run on the main thread because
        // getJsonByInternet blocks on the network.
        runnableLoginzeren = new Runnable() {
            @Override
            public void run() {
                // 在这里进行 http request.网络请求相关操作
                try {
                    String jsonStringzeren = getJsonByInternet(url + "/getisvip.action?username=" + user1);
                    Log.i("ieliew","jsonstring"+jsonStringzeren);
                    // The isvip request has its own try, so a failed or unparsable reply is only
                    // printed and the login request below still runs.
                    try {
                    JSONObject JsonObject = new JSONObject(jsonStringzeren);
                    if (JsonObject.getString("isvip").equals("w"))
                        MainActivity.isqianan = true;

                }catch (Exception e){e.printStackTrace();}
                    String jsonandvipstring ;
                    JSONObject JsonObjectzeren ;
                    // The two names are joined with "_" for the user2 path and "~" for the
                    // userlingdao path. For example, user1 "abc" and user2 "li" become userName
                    // "abc_li". This is why the click handler rejects names that contain either
                    // character.
                    if (!islingdao)//如果不是领导，则走这个
                    {    jsonandvipstring = getJsonByInternet(url + "/login.action?userName="+Login1Activity.urlParam(user1+"_"+user2)+"&password=" + Login1Activity.urlParam(psw2) + "&version="+MainActivity.getVerName(MyApplication.application));
                          }else{
                        jsonandvipstring = getJsonByInternet(url + "/login.action?userName="+Login1Activity.urlParam(user1+"~"+userlingdao)+"&password=" + Login1Activity.urlParam(pswlingdao) + "&version="+MainActivity.getVerName(MyApplication.application));
                }
                Log.i("ieliew",url + "/login.action?userName="+user1+"~"+userlingdao + "&version="+MainActivity.getVerName(MyApplication.application));
                    JsonObjectzeren = new JSONObject(jsonandvipstring); //json格式字符串转成Json对象
                    // message is kept as svipmessage in every outcome. "0" produces handler code
                    // 0. Any other value counts as success, and "w" additionally sets
                    // MainActivity.isqianan.
                    String message = JsonObjectzeren.getString("message");
                    svipmessage = message;
                    if (message.equals("0")) {
                        Message msg0 = Message.obtain();
                        msg0.what=0;
                        handlerLogin2.sendMessage(msg0);
                    }

                    if (!message.equals("0")) {
                        if (message.equals("w"))
                            MainActivity.isqianan = true;
                        // If any of these five keys is missing, getString throws JSONException
                        // before code 1 is sent, and the outer catch sends code 2 instead.
                        xingming1=JsonObjectzeren.getString("xingming1");
                        xingming2=JsonObjectzeren.getString("xingming2");
                        shouji1=JsonObjectzeren.getString("shouji1");
                        shouji2=JsonObjectzeren.getString("shouji2");
                        email=JsonObjectzeren.getString("email");
                        // Message.obtain takes a recycled Message from the global pool rather than
                        // allocating a new one.
                        Message msg0 = Message.obtain();
                        msg0.what = 1;
                        handlerLogin2.sendMessage(msg0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handlerLogin2.sendEmptyMessage(2); //联网失败，可重新登录
                }
            }
        };


        // Trims the inputs and stores them in the same fields the worker reads. All three values
        // must be non-empty, and neither name may contain "_" or "~". The password is sent as a
        // separate parameter, so it is not checked for them.
        btloginzeren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                user1 = etunameducha.getText().toString().trim();
                if(!islingdao) {
                    user2 = etunamezeren.getText().toString().trim();
                    psw2 = etpswzeren.getText().toString().trim();
                }else{
                    userlingdao = etunamezeren.getText().toString().trim();
                    pswlingdao = etpswzeren.getText().toString().trim();}

                if (!islingdao) {
                    if (user1.length() > 0 && user2.length() >0 && psw2.length() >0) {
                        // For example, user1 "a_b" with user2 "li" would be sent as "a_b_li", with
                        // two separators. Disabling the button before the thread starts blocks a
                        // second submission until the handler enables it again.
                        if (!user1.contains("_") && !user1.contains("~")  && !user2.contains("_")&& !user2.contains("~")){
                            btloginzeren.setEnabled(false);
                            new Thread(runnableLoginzeren).start();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            //dialog参数设置
                            builder.setIcon(R.drawable.alert);  //设置图标，图片id即可
                            builder.setTitle("提示");  //设置标题
                            builder.setMessage("用户名不能包含: _ 或~" ); //设置内容
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            // A null listener still dismisses the dialog when the button is
                            // pressed; nothing else happens.
                            builder.setNegativeButton("取消", null);
                            builder.show();

                        }

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        //dialog参数设置
                        builder.setIcon(R.drawable.alert);  //设置图标，图片id即可
                        builder.setTitle("提示");  //设置标题
                        builder.setMessage("用户名和密码不能为空!" ); //设置内容
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }
                } else//如果是领导登陆：
                {
                    // Same checks as the branch above, applied to userlingdao and pswlingdao.
                    // These are the values joined with "~" in runnableLoginzeren.
                    if (user1.length() > 0 && userlingdao.length() >0 && pswlingdao.length() >0) {
                        if (!user1.contains("_") && !user1.contains("~")  && !userlingdao.contains("_")&& !userlingdao.contains("~")){
                            btloginzeren.setEnabled(false);
                            new Thread(runnableLoginzeren).start();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            //dialog参数设置
                            builder.setIcon(R.drawable.alert);  //设置图标，图片id即可
                            builder.setTitle("提示");  //设置标题
                            builder.setMessage("用户名不能包含: _ 或~" ); //设置内容
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            builder.show();

                        }

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        //dialog参数设置
                        builder.setIcon(R.drawable.alert);  //设置图标，图片id即可
                        builder.setTitle("提示");  //设置标题
                        builder.setMessage("用户名和密码不能为空!" ); //设置内容
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }
                }
            }
        });
        // Called last on purpose: the button, handler and runnable it uses are all assigned above.
        fastLogin();
    }

    /**
     * Sends a GET request and returns the body for HTTP 200. For any other status, the error body
     * is read only to be logged, and the method returns null. An IOException also leads to null,
     * so callers must handle a null result. Before connecting, the address goes through encode so
     * that Chinese characters in query values become percent escapes.
     */
    public static String getJsonByInternet(String urls) {
        try {
            urls=encode(urls.trim());
            URL url = new URL(urls.trim());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int len = 0;
                // read returns the number of bytes filled, or -1 at end of stream. Only the first
                // len bytes of the 1024-byte buffer are copied.
                while (-1 != (len = in.read(data))) {
                    out.write(data, 0, len);
                    out.flush();
                }
                Log.i("ieliew", "运行到此001");
                // The whole body is decoded at once. Decoding each 1024-byte chunk separately
                // could split a multi-byte UTF-8 character at a chunk boundary.
                return out.toString("utf-8");
            } else {
                Log.i("ieliew", "运行到此004"+conn.getResponseCode());
                InputStream in1 = conn.getErrorStream();
                if (in1 == null) return null; //没有错误内容
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        in1, "UTF-8"));
                StringBuffer strbuf = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with "\r\n" only for the log below; the error text is never
                    // returned.
                    strbuf.append(line).append("\r\n");
                }
                Log.i("ieliew",strbuf.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();

            Log.i("ieliew", "运行到此002");
        }
        Log.i("ieliew", "运行到此003");
        return null;
    }
    /**
     * Replaces each character in the range U+4E00–U+9FA5 with its UTF-8 percent encoding, for
     * example "中" becomes "%E4%B8%AD". All other characters are left as they are. The matcher
     * keeps scanning the original string while replaceAll edits the copy. A repeated character is
     * therefore replaced in full on its first match, and later matches of it find nothing left to
     * change. UTF-8 is a charset every Java platform must support, so the catch is not expected to
     * run.
     */
    public static String encode(String str) {
        try {
            Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
            Matcher m = p.matcher(str);
            while (m.find()) {
                String tmp = m.group();
                str = str.replaceAll(tmp, URLEncoder.encode(tmp,"UTF-8"));

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
}
