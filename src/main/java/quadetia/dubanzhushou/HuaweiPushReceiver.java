/*
 * Handles pass-through push messages. It strips the two storage separators from the text, works
 * out the signed-in account from userType, and appends the message to that account's ".news"
 * string. Then it refreshes UserActivity's message icon if that activity is showing. When the text
 * is empty or the role is not one of the three known roles, it stores nothing and returns false.
 */
package quadetia.dubanzhushou;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.StandardCharsets;

/**
 * 华为推送的透传消息（如催进度时的“软件内消息”）：按当前登录的账户存入"<账户>.news"，
 * 每条为"●<收信时间毫秒>◆<消息内容>"，追加在后，由UserActivity的消息对话框读取
 */
public class HuaweiPushReceiver extends PushReceiver {

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        // ●和◆是存储的分隔符，不能出现在内容中
        String content = new String(msg, StandardCharsets.UTF_8).replace("●", "").replace("◆", "").trim();
        Log.i("ieliew", "收到透传消息：" + content);
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String usertype = preferences.getString("userType", "");
        String username = "";
        // The account key depends on the role: a unit is "user1_user2", a leader "userlingdao" and
        // the office "user1"; any other role leaves it empty.
        if (usertype.equals("zeren")) {
            username = preferences.getString("user1", "") + "_" + preferences.getString("user2", "");
        }
        if (usertype.equals("lingdao")) {
            username = preferences.getString("userlingdao", "");
        }
        if (usertype.equals("ducha")) {
            username = preferences.getString("user1", "");
        }
        if (content.length() == 0 || username.length() == 0) {
            return false;
        }
        String news = preferences.getString(username + ".news", "");
        SharedPreferences.Editor editor = preferences.edit();
        // For example, "请报进度" received at 1000 ms adds "●1000◆请报进度" to the end of the stored
        // string.
        editor.putString(username + ".news", news + "●" + System.currentTimeMillis() + "◆" + content);
        editor.commit();
        // 软件正在显示任务界面时，消息图标立即换成动图
        UserActivity activity = UserActivity.instance;
        // The icon is updated only on an activity that has its view bound and is not closing.
        if (activity != null && activity.ivmsg != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.setMsgIcon();
        }
        return true;
    }
}
