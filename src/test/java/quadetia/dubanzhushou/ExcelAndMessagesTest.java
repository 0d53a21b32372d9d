package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;

import jxl.Sheet;
import jxl.Workbook;
import quadetia.dubanzhushou.datepicker.DateFormatUtils;

/** Excel export of the shown list, the overdue-report list, and the messages dialog, run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ExcelAndMessagesTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void exportsTheShownListAndSharesIt() throws Exception {
        UserActivity office = login(R.id.btducha, "demo", "123456");
        addUnit(office, "水务局");
        addTask(office, "清理河道", 0);
        for (UserActivity user : new UserActivity[]{office, logoutAndLogin(office, R.id.btzeren, "demo", "水务局", "123456")}) {
            user.findViewById(R.id.ivexcel).performClick();
            Sheet sheet = sheet(user, "myExcel.xls");
            assertEquals("工作要求", sheet.getCell(3, 0).getContents());
            assertEquals(2, sheet.getRows());
            assertEquals("清理河道", sheet.getCell(3, 1).getContents());
            assertEquals("demo_水务局;", sheet.getCell(6, 1).getContents());
            assertEquals("已成功生成Excel表格，可分享到微信。",
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("myExcel.xls"));
        }
    }

    @Test
    public void listsTheUnitsNotReportedSinceTheStartTime() throws Exception {
        UserActivity office = login(R.id.btducha, "demo", "123456");
        addUnit(office, "水务局");
        addUnit(office, "交通局");
        addTask(office, "清理河道", 0, 1);
        UserActivity unit = logoutAndLogin(office, R.id.btzeren, "demo", "水务局", "123456");
        ListView tasks = unit.findViewById(R.id.lvtasklist);
        waitUntil(() -> tasks.getChildCount() > 0);
        tasks.performItemClick(tasks.getChildAt(0), 0, 0);
        Dialog task = ShadowDialog.getLatestDialog();
        ((TextView) task.findViewById(R.id.etdandujinzhan)).setText("已清理一半");
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> !task.isShowing());
        office = logoutAndLogin(unit, R.id.btducha, "demo", "123456");
        office.findViewById(R.id.ivcuijindumingdanexcel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvweibaojindumingdandaochu).performClick();
        Sheet sheet = sheet(office, "催报名单.xls");
        assertEquals(2, sheet.getRows());
        assertEquals("交通局", sheet.getCell(0, 1).getContents());
        assertEquals(DateFormatUtils.long2Str(0, true), sheet.getCell(2, 1).getContents());
        assertEquals("已成功生成催报名单，可分享到微信。",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void showsAReceivedMessageInBoldBlueUntilRead() {
        UserActivity office = login(R.id.btducha, "demo", "123456");
        ImageView ivmsg = office.findViewById(R.id.ivmsg);
        String text = "编号为1的任务需要尽快反馈进度";
        office.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(office.getPackageName())
                .putExtra("msg_data", text.getBytes(StandardCharsets.UTF_8)));
        waitUntil(() -> ivmsg.getDrawable() instanceof GifDrawable);
        Spanned news = openNews(ivmsg);
        int at = news.toString().indexOf(text);
        assertTrue(at > 0);
        assertEquals(Typeface.BOLD, news.getSpans(at, at + 1, StyleSpan.class)[0].getStyle());
        assertEquals(0xFF0000FF, news.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnews).performClick();
        waitUntil(() -> !(ivmsg.getDrawable() instanceof GifDrawable) && ivmsg.getDrawable() != null);
        news = openNews(ivmsg);
        assertTrue(news.toString().contains(text));
        assertEquals(0, news.getSpans(0, news.length(), StyleSpan.class).length);
    }

    private static Spanned openNews(ImageView ivmsg) {
        ivmsg.performClick();
        return (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvnews)).getText();
    }

    /** From the launcher: agree (the first time), pick the role, log in; the task screen once built. */
    private static UserActivity login(int role, String... fields) {
        Activity xieyi = Robolectric.buildActivity(XieyiActivity2.class).setup().get();
        if (!xieyi.isFinishing()) xieyi.findViewById(R.id.bttongyi).performClick();
        next().findViewById(role).performClick();
        Activity login = next();
        int[] ids = role == R.id.btducha ? new int[]{R.id.login1uname, R.id.login1psw, R.id.buttonlogin1}
                : new int[]{R.id.loginuname, R.id.loginuname2, R.id.loginpsw, R.id.buttonlogin};
        for (int i = 0; i < fields.length; i++) ((TextView) login.findViewById(ids[i])).setText(fields[i]);
        login.findViewById(ids[fields.length]).performClick();
        UserActivity user = next();
        waitUntil(() -> user.findViewById(R.id.ivexcel) != null && user.findViewById(R.id.lvtasklist) != null);
        return user;
    }

    /** Settings, log out, then start the app again and log in. */
    private static UserActivity logoutAndLogin(UserActivity user, int role, String... fields) {
        user.findViewById(R.id.ibset).performClick();
        waitUntil(() -> user.findViewById(R.id.btexit) != null);
        user.findViewById(R.id.btexit).performClick();
        next();
        return login(role, fields);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next() {
        Intent[] intent = new Intent[1];
        waitUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            Class<T> c = (Class<T>) Class.forName(intent[0].getComponent().getClassName());
            return Robolectric.buildActivity(c, intent[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The units page: add a unit (password 123456), then back to the first page. */
    private static void addUnit(UserActivity office, String unit) {
        TabLayout tabs = office.findViewById(R.id.tablayout);
        tabs.getTabAt(7).select();
        waitUntil(() -> office.findViewById(R.id.btadduser2) != null);
        office.findViewById(R.id.btadduser2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etinfoadduser2name)).setText(unit);
        ((TextView) d.findViewById(R.id.etinfoadduser2psw)).setText("123456");
        d.findViewById(R.id.btinfoadduser2).performClick();
        waitUntil(() -> !d.isShowing());
        tabs.getTabAt(0).select();
    }

    /** The add button: the work asked for, the units at the given rows of the checklist, submit. */
    private static void addTask(UserActivity office, String work, int... unitRows) {
        office.findViewById(R.id.buttonaddtask).performClick();
        Dialog task = ShadowDialog.getLatestDialog();
        ((TextView) task.findViewById(R.id.etgongzuoyaoqiu)).setText(work);
        task.findViewById(R.id.tvzerendanwei).performClick();
        Dialog units = ShadowDialog.getLatestDialog();
        ListView list = units.findViewById(R.id.lvadduser2);
        waitUntil(() -> list.getChildCount() > unitRows[unitRows.length - 1]);
        for (int row : unitRows) list.getChildAt(row).findViewById(R.id.cbuser2forcheck).performClick();
        units.findViewById(R.id.btcheckuser2).performClick();
        task.findViewById(R.id.btsubmittask).performClick();
        ListView tasks = office.findViewById(R.id.lvtasklist);
        waitUntil(() -> !task.isShowing() && tasks.getChildCount() > 0);
    }

    private static Sheet sheet(Activity activity, String name) throws Exception {
        return Workbook.getWorkbook(new File(activity.getFilesDir(), name)).getSheet(0);
    }
}
