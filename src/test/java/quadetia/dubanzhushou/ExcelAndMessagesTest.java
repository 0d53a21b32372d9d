/*
 * Robolectric tests that drive the app through AppFlow and read the Excel files it writes into the
 * activity's files dir back with jxl. They check the exported task list and its share intent, the
 * overdue-report workbook, and how a pushed message is shown until read. Tasks come either from
 * the office's screens or from direct posts through OfficeTasksTest.post. Each export waits for
 * the first page's task list first, since the exports read that loaded list.
 */
package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import quadetia.dubanzhushou.datepicker.DateFormatUtils;

/** Excel export of the shown list, the overdue-report list, and the messages dialog, run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ExcelAndMessagesTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /** FileProvider keeps the first files dir it saw in a static cache; each test has its own dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField reaches the private static map, and setAccessible is needed before it
        // can be read and cleared.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void exportsTheShownListAndSharesIt() throws Exception {
        UserActivity office = AppFlow.loginAsOffice();
        AppFlow.addAccount(office, false, "水务局", "123456");
        // The task is assigned to the one unit, so the office and that unit each see exactly one
        // task row.
        AppFlow.addTask(office, "清理河道", "水务局");
        exportsAndShares(office);
        AppFlow.logout(office);
        // The same export is checked again from the unit's screen after the office logs out.
        exportsAndShares(AppFlow.loginAsUnit("demo", "水务局", "123456"));
    }

    private static void exportsAndShares(UserActivity user) throws Exception {
        shownTasks(user);
        user.findViewById(R.id.ivexcel).performClick();
        // Row 0 is the header. Column 3 holds the work text and column 6 the assigned units.
        Sheet sheet = sheet(user, "myExcel.xls");
        assertEquals("工作要求", sheet.getCell(3, 0).getContents());
        assertEquals(2, sheet.getRows());
        assertEquals("清理河道", sheet.getCell(3, 1).getContents());
        // Units are stored as office name, underscore, unit name, each followed by a semicolon.
        assertEquals("demo_水务局;", sheet.getCell(6, 1).getContents());
        assertEquals("已成功生成Excel表格，可分享到微信。",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Sharing goes through a chooser that wraps an ACTION_SEND whose stream URI ends with the
        // file name.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("myExcel.xls"));
    }

    @Test
    public void listsTheUnitsNotReportedSinceTheStartTime() throws Exception {
        UserActivity office = AppFlow.loginAsOffice();
        AppFlow.addAccount(office, false, "水务局", "123456");
        AppFlow.addAccount(office, false, "交通局", "123456");
        AppFlow.addTask(office, "清理河道", "水务局");
        AppFlow.addTask(office, "修补路面", "交通局");
        AppFlow.logout(office);
        // 水务局 reports progress on its task; 交通局 never does.
        UserActivity unit = AppFlow.loginAsUnit("demo", "水务局", "123456");
        ListView tasks = shownTasks(unit);
        // Row 0 is the unit's only task; its dialog takes the progress text.
        tasks.performItemClick(tasks.getChildAt(0), 0, 0);
        Dialog task = ShadowDialog.getLatestDialog();
        ((TextView) task.findViewById(R.id.etdandujinzhan)).setText("已清理一半");
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> !task.isShowing());
        AppFlow.logout(unit);
        office = AppFlow.loginAsOffice();
        shownTasks(office); // the export reads the list the office's pages load
        // The overdue button opens a dialog whose export item writes 催报名单.xls.
        office.findViewById(R.id.ivcuijindumingdanexcel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvweibaojindumingdandaochu).performClick();
        Sheet sheet = sheet(office, "催报名单.xls");
        // Only the unit that has not reported is listed. Column 0 holds the unit, column 1 the
        // task number ("2", the second task added) and column 2 the last report time.
        assertEquals(2, sheet.getRows());
        assertEquals("交通局", sheet.getCell(0, 1).getContents());
        assertEquals("2", sheet.getCell(1, 1).getContents());
        // A unit that never reported has time 0. It is formatted as the export does, so the
        // expected text follows the test's time zone.
        assertEquals(DateFormatUtils.long2Str(0, true), sheet.getCell(2, 1).getContents());
        assertEquals("已成功生成催报名单，可分享到微信。",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void aUnitIsListedOnlyByItsOwnLatestReport() throws Exception {
        // Creates a task directly with id -1, and the next post updates it as id 1. Both units are
        // assigned, and a2 holds one dated entry per unit: 2020-01-01 for 水务局 and 2020-01-02 for
        // 交通局.
        OfficeTasksTest.post("addtask", "id", "-1", "duchadanwei", "demo", "gongzuoyaoqiu", "清理河道",
                "zerendanwei", "demo_水务局;demo_交通局;", "zuijingengxinlaiyuan", "demo 新建任务",
                "a2", "●水务局→已开工§2020-01-01 08:00\n●交通局→配合水务局§2020-01-02 08:00");
        // A later report by 水务局 only. 水务局 drops off the list, while 交通局 stays with its own
        // 2020-01-02 entry, not 水务局's newer one.
        OfficeTasksTest.post("addtask", "id", "1", "zuijingengxinlaiyuan", "水务局 提交任务进展", "dandujinzhan", "●水务局→已清理一半");
        UserActivity office = AppFlow.loginAsOffice();
        shownTasks(office);
        office.findViewById(R.id.ivcuijindumingdanexcel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvweibaojindumingdandaochu).performClick();
        Sheet sheet = sheet(office, "催报名单.xls");
        assertEquals(2, sheet.getRows());
        assertEquals("交通局", sheet.getCell(0, 1).getContents());
        assertEquals("2020-01-02 08:00", sheet.getCell(2, 1).getContents());
    }

    @Test
    public void showsAReceivedMessageInBoldBlueUntilRead() {
        UserActivity office = AppFlow.loginAsOffice();
        ImageView ivmsg = office.findViewById(R.id.ivmsg);
        String text = "编号为1的任务需要尽快反馈进度";
        // The broadcast is limited to the app's package and carries the message as UTF-8 bytes in
        // msg_data.
        office.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(office.getPackageName())
                .putExtra("msg_data", text.getBytes(StandardCharsets.UTF_8)));
        // An unread message turns the message icon into an animated GIF.
        waitUntil(() -> ivmsg.getDrawable() instanceof GifDrawable);
        Spanned news = openNews(ivmsg);
        int at = news.toString().indexOf(text);
        // at > 0 means other text comes before the message in the dialog.
        assertTrue(at > 0);
        assertEquals(Typeface.BOLD, news.getSpans(at, at + 1, StyleSpan.class)[0].getStyle());
        // 0xFF0000FF is opaque blue.
        assertEquals(0xFF0000FF, news.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // The dialog's button marks messages read, and the icon then changes to a non-animated
        // drawable.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnews).performClick();
        waitUntil(() -> !(ivmsg.getDrawable() instanceof GifDrawable) && ivmsg.getDrawable() != null);
        news = openNews(ivmsg);
        assertTrue(news.toString().contains(text));
        // Once read, the same text shows with no bold span anywhere.
        assertEquals(0, news.getSpans(0, news.length(), StyleSpan.class).length);
    }

    private static Spanned openNews(ImageView ivmsg) {
        ivmsg.performClick();
        // The dialog's text is cast to Spanned so its style spans can be inspected.
        return (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvnews)).getText();
    }

    /** The first page's task list, once it shows a task. */
    private static ListView shownTasks(UserActivity user) {
        // Polls until the list exists and has at least one row laid out.
        waitUntil(() -> user.findViewById(R.id.lvtasklist) != null
                && ((ListView) user.findViewById(R.id.lvtasklist)).getChildCount() > 0);
        return user.findViewById(R.id.lvtasklist);
    }

    private static Sheet sheet(Activity activity, String name) throws Exception {
        // Opens the named workbook in the activity's files dir with jxl and returns its first
        // sheet.
        return Workbook.getWorkbook(new File(activity.getFilesDir(), name)).getSheet(0);
    }
}
