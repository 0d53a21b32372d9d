/*
 * Manages the list of accounts linked to the signed-in owner: it loads them from a server, shows
 * them in a ListView, adds new ones through a dialog and deletes one on long press. Each network
 * request runs on a new worker thread and reports back by sending a numbered message to
 * reguser2Handler, which updates the list and dialogs on the thread that created it. The loaded
 * rows live in listUser2, which the handler, the long-press listener and the adapter all share.
 * The islingdao flag picks the separator between the owner name and the new name ("~" when true,
 * "_" otherwise), the list request and the text shown in each row.
 */
package quadetia.dubanzhushou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

//这个fragment页面提供增加监护人的按钮，展示监护人列表，长按删除监护人
public class user2listFragment extends Fragment {

    //是否是领导，监护的是职工，还是督导监护职工的领导
    public boolean islingdao = false;
    /**
     * Base address for every request below; each action path is appended to it.
     */
    String url = MyApplication.serverUrl("https://app.example/gpsfly0");
    Button btadd;
    Button btinfoadduser2;

    /**
     * Current rows for the adapter. It stays null until the first load arrives, and is set back to
     * null when a load finds nothing or fails.
     */
    ArrayList<User2> listUser2;
    ListView listViewuser2;
    MyAdapterUser2ListView user2Adapter;
    /**
     * Created in onCreateView on the calling thread, so messages posted from worker threads are
     * handled there. Codes: 1 added, 2 name taken, 3 list loaded, 4 deleted, 5 failure.
     */
    Handler reguser2Handler;
    Runnable runnableGetuser2list;
    Runnable runnableReguser2;
    Runnable runnableDelete;
    /**
     * Owner name read from preferences; it is prefixed to each new account name and sent as the
     * list query.
     */
    String username1;
    /**
     * user2 and psw2 are set by the add dialog just before runnableReguser2 starts and reads them.
     */
    String user2;
    String psw2;
    /**
     * Written by the long-press handler and read by runnableDelete, so a delete acts on the name
     * last long-pressed.
     */
    String username2todelete;
    Toast t1;
    /**
     * Replaced on every call to showDialogUser2info; message 1 dismisses whichever dialog was
     * created last.
     */
    AlertDialog dialogAdduser2info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user2list, container, false);

        // Empty string when no owner name is stored, in which case requests go out with an empty
        // owner.
        username1 = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE).getString("user1", "");

        // This policy only logs disk and network access on this thread; penaltyLog throws nothing.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);


        btadd = v.findViewById(R.id.btadduser2);
        // islingdao is read here at view creation, so it must be set before the fragment's view is
        // created to change the button text.
        if (islingdao) {//是领导，本fragment用于添加领导权限的账户
            btadd.setText("新增领导账户");
        }
        listViewuser2 = v.findViewById(R.id.user2listView);
        btadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogUser2info();
                Log.i("applog", "点击新增了");
            }
        });

        t1 = Toast.makeText(getActivity(), "名称和密码不能为空", Toast.LENGTH_SHORT);
        Log.i("applog", "运行到此0");


        // Always ends by sending message 3, either with the list or with no object when the load
        // returns null, so the handler replaces the rows in both cases.
        runnableGetuser2list = new Runnable() {//获取被我监护的子女用户，即我给谁发过任务

            @Override
            public void run() {

                ArrayList<User2> list = getUser2List(username1);
                if (list != null) {
                    Log.i("applog", "获取list成功");
                    Message message = Message.obtain();
                    message.what = 3;
                    message.obj = list; //列表数据在界面线程中替换
                    reguser2Handler.sendMessage(message);
                } else {
                    Log.i("applog", "获取list为空");
                    Message message = Message.obtain();
                    message.what = 3;
                    reguser2Handler.sendMessage(message);
                }

            }
        };

        runnableDelete = new Runnable() {//删除我监护的子女用户，即我给谁发过任务

            @Override
            public void run() {

                try {
                    Log.i("applog", "运行到此删除" + username2todelete);
                    // The name is appended as it stands; getJsonByInternet later percent-encodes
                    // only the Chinese characters in it.
                    String targetAddress = url + "/deleteuser2.action?username2=" + username2todelete;
                    String rs = getJsonByInternet(targetAddress);

                    // A null result from getJsonByInternet makes this parse throw, which lands in
                    // the catch and then sends message 5.
                    JSONObject jsonObject = new JSONObject(rs);
                    String status = jsonObject.getString("status");

                    if (status.equals("ok")) {
                        Log.i("applog", "运行到此删除成功");
                        Message message = Message.obtain();
                        message.what = 4;
                        reguser2Handler.sendMessage(message);
                        return;
                    }
                } catch (Exception e) {

                }
                // Reached for any status other than "ok" and for any exception.
                reguser2Handler.sendEmptyMessage(5); //删除失败
            }
        };
        // The adapter reads listUser2 directly instead of keeping a copy, so after the field
        // changes only notifyDataSetChanged is needed.
        user2Adapter = new MyAdapterUser2ListView(getActivity().getApplicationContext());

        listViewuser2.setAdapter(user2Adapter);



        // Must be assigned before freshUser2ListView starts the first load at the end of this
        // method, because the worker thread posts to it.
        reguser2Handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Success: close the add dialog and reload so the new account appears.
                        dialogAdduser2info.dismiss();
                        freshUser2ListView();

                        break;
                    case 2:
                        new AlertDialog.Builder(UserActivity.instance).setTitle("提示")//设置对话框标题
                                .setMessage("用户名已被占用！")//设置显示的内容
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {//添加确定按钮
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                    }
                                }).show();//在按键响应事件中显示此对话框
                        break;
                    case 3:
                        // msg.obj is null when the load failed or returned no users; getCount then
                        // reports 0 rows.
                        listUser2 = (ArrayList<User2>) msg.obj;
                        // Counts and sorting happen before the notify, so the ListView redraws in
                        // the sorted order.
                        fillRenwuliangToUser2ListAndPaixu(listUser2);
                        user2Adapter.notifyDataSetChanged();
                        // The listener is set again on every load. It reads listUser2 at press
                        // time, so position indexes the rows last notified.
                        listViewuser2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                                User2 my = listUser2.get(position);
                                Log.i("applog", my.name);
                                username2todelete = my.name;
                                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.instance);
                                builder.setIcon(R.drawable.alert);
                                builder.setTitle("提示");
                                if (islingdao)//是领导，本fragment用于添加领导权限的账户
                                {
                                    // Shows only the part after the separator: a stored name
                                    // "zhang~li" displays as "li", and likewise "zhang_li" below.
                                    builder.setMessage("确定要删除 " + username2todelete.split("~")[1] + " 吗？");
                                } else {//不是领导
                                    builder.setMessage("确定要删除 " + username2todelete.split("_")[1] + " 吗？");
                                }
                                builder.setPositiveButton("删除",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Deletion runs on its own thread; the result comes
                                                // back as message 4 or 5.
                                                new Thread(runnableDelete).start();

                                            }
                                        });
                                builder.setNegativeButton("取消", null);
                                builder.show();

                                return false;

                            }
                        });
                        break;
                    case 4:

                        // The server confirmed deletion, so the list is reloaded from the server
                        // instead of removing the row locally.
                        freshUser2ListView();

                        break;
                    case 5:
                        Toast.makeText(UserActivity.instance, "操作失败，请检查网络后重试！", Toast.LENGTH_LONG).show();
                        break;

                }

            }
        };
        // Initial load; its result arrives later as message 3.
        freshUser2ListView();
        // Started only from the add dialog after user2 and psw2 are filled, so it need not exist
        // before the first load.
        runnableReguser2 = new Runnable() {

            @Override
            public void run() {
                try {
                    String targetAddress;
                    if (!islingdao) {
                        // Account name is owner, separator, new name: owner "zhang" with entry
                        // "li" sends "zhang_li". Both name and password go through
                        // Login1Activity.urlParam.
                        targetAddress = url + "/link.action?userName=" + Login1Activity.urlParam(username1 + "_" + user2) + "&password=" + Login1Activity.urlParam(psw2);

                    } else {
                        targetAddress = url + "/link.action?userName=" + Login1Activity.urlParam(username1 + "~" + user2) + "&password=" + Login1Activity.urlParam(psw2);
                    }
                    String rs = getJsonByInternet(targetAddress);

                    JSONObject jsonObject = new JSONObject(rs);
                    // The reply's "message" field carries the result code: "1" means added, "2"
                    // means the name is already taken.
                    String status = jsonObject.getString("message");

                    if (status.equals("1")) {

                        Message message = Message.obtain();
                        message.what = 1;
                        reguser2Handler.sendMessage(message);

                    } else if (status.equals("2")) {

                        Message message = Message.obtain();
                        message.what = 2;
                        reguser2Handler.sendMessage(message);

                    }
                    // Any other code returns here without sending a message and leaves the dialog
                    // open.
                    return;
                } catch (Exception e) {

                }
                // Reached only through an exception, including a null or non-JSON reply.
                reguser2Handler.sendEmptyMessage(5); //添加失败


            }
        };


        return v;
    }

    /**
     * For each row, counts how many entries of the stored ";"-separated string equal its name and
     * adds that to renwuliang, then sorts with User2's own ordering. Example: "a_x;a_y;a_x" adds 2
     * to a_x and 1 to a_y. Duplicate entries each count once more. An empty string leaves counts
     * and order untouched.
     */
    private void fillRenwuliangToUser2ListAndPaixu(ArrayList<User2> listUser2) {//将本地数据存储的子女用户中接收的还没被打分的任务写入user2排序
        String zerenString = UserActivity.instance.getSharedPreferences("data", Context.MODE_PRIVATE).getString("zerenString", "");
        if (zerenString.length() > 0) {
            String[] sp = zerenString.split(";");
            // A null list makes size() throw inside this try; the catch absorbs it and the null
            // check below skips the sort.
            try {
                for (int i = 0; i < sp.length; i++) {

                    for (int j = 0; j < listUser2.size(); j++) {
                        if (listUser2.get(j).name.equals(sp[i])) {
                            listUser2.get(j).renwuliang++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listUser2 != null) {
                Collections.sort(listUser2);
            }

            Log.i("applog", zerenString + "排序了");
        } else {

            Log.i("applog", "zerenString=空，没排序");
        }

    }

    /**
     * Each call starts a new thread, so overlapping refreshes can each deliver message 3; the one
     * handled last sets the rows.
     */
    private void freshUser2ListView() {
        new Thread(runnableGetuser2list).start();
    }

    /**
     * Returns null both when the server reports a size of 0 or less and when the request or
     * parsing fails, so callers cannot tell the two apart. The rows are built from the length of
     * the users array, not from size.
     */
    private ArrayList<User2> getUser2List(String user1name) {//返回list对象的listUser2值
        try {
            Log.i("applog", "运行到此1 user2fragment");
            String targetAddress;
            ArrayList<User2> user2s = new ArrayList<>();
            if (!islingdao)
                targetAddress = url + "/getuser2list.action?user1name=" + user1name;
            else
                targetAddress = url + "/getuserlingdaolist.action?user1name=" + user1name;

            String json = getJsonByInternet(targetAddress);
            JSONObject obj = new JSONObject(json);//将json字符串转换成json对象
            int size = obj.getInt("size");
            if (size > 0) {
                JSONArray users = obj.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject my = users.getJSONObject(i);
                    // Every field is read with getString, so a user object missing any of these
                    // keys throws and the whole load returns null.
                    User2 user = new User2(my.getString("name"), my.getString("psw"), my.getString("xingming1"), my.getString("shouji1"), my.getString("xingming2"), my.getString("shouji2"), my.getString("email"));
                    user2s.add(user);
                }

                return user2s;


            } else {
                return null;
            }


        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Builds a new add dialog on each call. Its button checks input on the UI thread and starts
     * runnableReguser2 only when both fields are non-empty after trimming and the name has none of
     * "_", ";" or "~". Those characters are the separators used in stored names and in
     * zerenString.
     */
    public void showDialogUser2info() {
        View viewinfoaddUser2 = LayoutInflater.from(getActivity()).inflate(R.layout.user2info, null, false);
        dialogAdduser2info = new AlertDialog.Builder(getActivity()).setView(viewinfoaddUser2).create();

        btinfoadduser2 = viewinfoaddUser2.findViewById(R.id.btinfoadduser2);
        EditText etinfouser2 = viewinfoaddUser2.findViewById(R.id.etinfoadduser2name);
        EditText etinfopsw2 = viewinfoaddUser2.findViewById(R.id.etinfoadduser2psw);

        btinfoadduser2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("applog", "点击了添加按钮2");
                // Trimming means input of only spaces counts as empty and triggers the warning
                // below.
                user2 = etinfouser2.getText().toString().trim();
                psw2 = etinfopsw2.getText().toString().trim();
                if (user2.length() > 0 && psw2.length() > 0) {
                  if(user2.contains("_") || user2.contains(";") || user2.contains("~")){
                      AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.instance);
                      builder.setIcon(R.drawable.alert);
                      builder.setTitle("提示");
                      builder.setMessage("用户名不能包含“_”或“;”或“~”!");
                      builder.setPositiveButton("确定",
                              new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                  }
                              });
                      builder.setNegativeButton("取消", null);
                      builder.show();

                  }
                  else
                      new Thread(runnableReguser2).start();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.instance);
                    builder.setIcon(R.drawable.alert);
                    builder.setTitle("提示");
                    builder.setMessage("名称和密码不能为空!");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }


            }

        });

        dialogAdduser2info.show();
    }

    /**
     * Adapter over the fragment's listUser2 field that reuses row views through ViewHolder.
     */
    class MyAdapterUser2ListView extends BaseAdapter {
        private Context context = null;


        public MyAdapterUser2ListView(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            // Null check lets the list show empty before the first load and after a failed one.
            if (listUser2 == null) return 0;
            Log.i("applog", "运行到此 user2size=" + listUser2.size());
            return listUser2.size();
        }

        @Override
        public Object getItem(int position) {
            return listUser2.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh = null;
            // Inflates a row and caches its three views once; recycled rows fetch them back from
            // the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.user2item, null, true);
                vh.tvuser2itemname = convertView.findViewById(R.id.tvuser2itemname);
                vh.tvuser2itempsw = convertView.findViewById(R.id.tvuser2itempsw);
                vh.ivuser2itemimg = convertView.findViewById(R.id.ivuser2item);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String name = listUser2.get(position).name;
            String psw;
            int personimg;
            // Regular accounts show the password followed by both contact names, phones and email
            // in one line; leader accounts show the password alone and a different icon.
            if (!islingdao) {
                personimg = R.drawable.personblue;
                psw = listUser2.get(position).psw + ",姓名1：" + listUser2.get(position).xingming1 + "手机1：" + listUser2.get(position).shouji1 +",姓名2：" + listUser2.get(position).xingming2 + "手机2：" + listUser2.get(position).shouji2 + ",邮箱：" + listUser2.get(position).email;
            } else {
                personimg = R.drawable.shizhang;
                psw = listUser2.get(position).psw ;

            }

            if (islingdao) {
                vh.tvuser2itemname.setText("名称:" + name.split("~")[1]);
            } else {
                vh.tvuser2itemname.setText("名称:" + name.split("_")[1]);
            }
            vh.tvuser2itempsw.setText("密码:" + psw);
            vh.ivuser2itemimg.setImageResource(personimg);

            return convertView;
        }

        class ViewHolder {
            private TextView tvuser2itemname;
            private TextView tvuser2itempsw;
            private ImageView ivuser2itemimg;
        }
    }

    /**
     * Returns the body decoded as UTF-8 only for HTTP 200. Any other status reads the error stream
     * just for logging and returns null, as does any IOException, so every caller must handle
     * null.
     */
    public static String getJsonByInternet(String targetaddress) {//访问网络，失败返回null
        try {
            // Chinese characters are percent-encoded first so the URL constructor receives only
            // ASCII for them.
            targetaddress = encode(targetaddress.trim());
            URL url = new URL(targetaddress.trim());

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            if (HttpURLConnection.HTTP_OK == urlConn.getResponseCode()) {
                InputStream in = urlConn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the stream in 1024-byte chunks until read returns -1, then decodes the
                // whole buffer at once, so multi-byte characters split across chunks stay intact.
                byte[] buf = new byte[1024];
                int len = 0;
                while (-1 != (len = in.read(buf))) {
                    baos.write(buf, 0, len);
                    baos.flush();
                }
                Log.i("applog", "运行到此001");
                return baos.toString("utf-8");
            } else {
                Log.i("applog", "运行到此004" + urlConn.getResponseCode());
                InputStream err = urlConn.getErrorStream();
                // Some non-200 responses have no error stream; then there is nothing to log and
                // null is returned at once.
                if (err == null) return null; //没有错误内容
                BufferedReader reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String s;
                while ((s = reader.readLine()) != null) {
                    buffer.append(s);
                    buffer.append("\r\n");
                }
                Log.i("applog", buffer.toString());
            }


        } catch (IOException e) {
            e.printStackTrace();

            Log.i("applog", "运行到此002");
        }
        Log.i("applog", "运行到此003");

        return null;

    }

    //将字符串中的汉字进行URL编码
    public static String encode(String str) {
        // Finds each character in the basic CJK range and replaces every occurrence of it with its
        // UTF-8 percent form: "张" becomes "%E5%BC%A0". Other characters, such as spaces and "&",
        // pass through unchanged.
        try {
            String regex = "[\\u4e00-\\u9fa5]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(str);
            // The matcher scans the original text while str is rewritten; a repeated character is
            // found again, but replaceAll then has nothing left to change.
            while (matcher.find()) {
                String group = matcher.group();
                // The character is used as a regex, which works because no character in this range
                // is a metacharacter, and the %XX replacement contains no "$" or backslash.
                str = str.replaceAll(group, URLEncoder.encode(group, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;

    }


}
