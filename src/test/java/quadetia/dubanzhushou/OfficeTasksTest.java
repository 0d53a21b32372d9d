/*
 * Drives UserActivity as the demo office. Tasks and accounts are first posted straight to the
 * server with post() and seedTask(), then the test logs in and selects tabs through list(). It
 * opens task dialogs with open() and reads rows back through works(), which collects each
 * TaskList's gongzuoyaoqiu. Every dialog step takes ShadowDialog.getLatestDialog, so each helper
 * must run right after the click that opened its dialog. confirm() idles the main looper so a
 * positive button's listener has run before the next assertion. Voice prompts are read from the
 * last TextToSpeech instance.
 */
package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadetia.dubanzhushou.AppFlow.alertAfter;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/** The supervising office's task screen (UserActivity, ViewallFragment), run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class OfficeTasksTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /** The section and search word are statics that outlive a test. */
    @After
    public void allSections() {
        UserActivity.bankuai = "";
        UserActivity.sousuoci = "";
    }

    @Test
    public void tabsFilterByStatusAndTheSettingsButtonSwapsThePages() {
        // Seeded before login so the first load of the tabs already holds both tasks.
        seedTask("清理河道", "", "进度滞后", "");
        seedTask("修路", "", "正常推进", "");
        UserActivity office = AppFlow.loginAsOffice();
        TabLayout tabs = office.findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // list() indexes tabs in this order: 0 is all tasks, 2 to 6 the statuses, 7 the unit
        // accounts and 8 the leader accounts.
        assertEquals(Arrays.asList("全部任务", "待办任务", "正常推进", "进度滞后", "按期完成", "超期未完成", "超期已完成", "责任单位", "领导账户"), titles);
        assertEquals(2, works(list(office, 0)).size());
        assertEquals(Arrays.asList("清理河道"), works(list(office, 3)));
        assertEquals(Arrays.asList(), works(list(office, 4)));
        assertEquals("欢迎使用掌上任务督查软件,当前登录的用户名是：demo", spoken().get(0));
        tabs.getTabAt(7).select();
        // The search, statistics and refresh buttons hide on the unit accounts tab and come back
        // on a task tab.
        for (int id : new int[]{R.id.ibsearch, R.id.ibtongji, R.id.ibshuaxin}) assertEquals(View.GONE, office.findViewById(id).getVisibility());
        tabs.getTabAt(0).select();
        for (int id : new int[]{R.id.ibsearch, R.id.ibtongji, R.id.ibshuaxin}) assertEquals(View.VISIBLE, office.findViewById(id).getVisibility());

        // Opening settings swaps the nine tabs for a single settings tab; the back button restores
        // them.
        View settings = AppFlow.settings(office);
        assertEquals(1, tabs.getTabCount());
        assertEquals("用户设置", tabs.getTabAt(0).getText());
        assertTrue(settings.findViewById(R.id.btexit).isShown());
        office.findViewById(R.id.ibback).performClick();
        assertEquals(9, tabs.getTabCount());
        assertEquals(Arrays.asList("修路"), works(list(office, 2)));
        AppFlow.settings(office);
        // On the settings page, back returns to the tabs with the list shown, not to the exit
        // prompt the task list raises.
        office.onBackPressed();
        assertEquals(9, tabs.getTabCount());
        assertTrue(list(office, 0).isShown());
    }

    @Test
    public void searchStatisticsAndRefresh() throws Exception {
        // Saves the office's section names under the name "demobankuai". The statistics dialog
        // below has a row for a section.
        post("savemsg", "username", "demobankuai", "text", "重点项目；会议交办");
        seedTask("清理河道", "重点项目", "进度滞后", "");
        seedTask("修路", "会议交办", "正常推进", "");
        UserActivity office = AppFlow.loginAsOffice();
        ListView all = list(office, 0);
        office.findViewById(R.id.ibsearch).performClick();
        TextView word = office.findViewById(R.id.etsousuoci);
        assertEquals(View.VISIBLE, word.getVisibility());
        assertEquals("请输入筛选词", last(spoken()));
        word.setText("河道");
        // The list filters while the word is typed, with no submit. The change lands later, hence
        // the poll.
        waitUntil(() -> works(all).equals(Arrays.asList("清理河道")));
        word.setText("扫雪");
        waitUntil(() -> works(all).isEmpty());
        office.findViewById(R.id.buttonaddtask).performClick(); // a new task, with no row to read
        ShadowDialog.getLatestDialog().dismiss();
        // Cancelling the search hides the field and brings back the full list.
        office.findViewById(R.id.ibquxiao).performClick();
        waitUntil(() -> works(all).size() == 2);
        assertEquals(View.GONE, word.getVisibility());

        office.findViewById(R.id.ibtongji).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lvpreview);
        // The adapter is filled after the request returns. Three rows are expected, and row 1 is
        // the first section.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("重点项目共1个任务", ((TextView) row.findViewById(R.id.tvbankuaimingcheng)).getText().toString());
        assertEquals("滞后/超期1个(100.00%)", ((TextView) row.findViewById(R.id.tvjinduzhihou)).getText().toString());
        float dp = office.getResources().getDisplayMetrics().density;
        // Worked example: the section has one task and it lags. That gives 100.00%, so the lagging
        // bar is 100 dp, which is 100 × density pixels. The normal-progress bar gets width 0.
        assertEquals((int) (100 * dp), row.findViewById(R.id.vjindujinduzhihou).getLayoutParams().width);
        assertEquals(0, row.findViewById(R.id.vjinduzhengchangtuijin).getLayoutParams().width);
        // Clicking a section row narrows the all-tasks tab to that section's tasks.
        rows.performItemClick(row, 1, 1);
        waitUntil(() -> works(list(office, 0)).equals(Arrays.asList("清理河道")));

        seedTask("扫雪", "重点项目", "正常推进", "");
        // The refresh has to pick up a task posted after the list first loaded.
        standIn.tapWithTheTaskListHeld(office.findViewById(R.id.ibshuaxin));
        waitUntil(() -> works(list(office, 0)).size() == 2 && works(list(office, 0)).contains("扫雪"));
        assertEquals("刷新当前列表", last(spoken()));
    }

    @Test
    public void addsATaskWithDatesUnitsAndStatusThenEditsIt() {
        // Unit accounts are stored as "demo_" plus the unit name; the dialogs show the name
        // without the prefix.
        for (String unit : new String[]{"水务局", "交通局", "教育局"}) post("link", "userName", "demo_" + unit, "password", "123456");
        // These tasks name the first unit twice and the second once, never the third. The
        // checklist below lists the units in that order.
        seedTask("修桥", "", "待办任务", "demo_教育局;demo_交通局;");
        seedTask("修路", "", "待办任务", "demo_交通局;");
        UserActivity office = AppFlow.loginAsOffice();
        ListView all = list(office, 0);
        office.findViewById(R.id.buttonaddtask).performClick();
        Dialog task = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, task.findViewById(R.id.btdeletetask).getVisibility());
        ((TextView) task.findViewById(R.id.etgongzuoyaoqiu)).setText("建学校");
        task.findViewById(R.id.tvwanchengshijian).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 5, 30);
        confirm();
        assertEquals("2030-06-30", ((TextView) task.findViewById(R.id.tvwanchengshijian)).getText().toString());
        // The filter word leaves one row, which is ticked; the field shows the bare name, while
        // the saved task keeps the "demo_" prefix.
        assertEquals(Arrays.asList("交通局", "教育局", "水务局"), checkUnits(task, "教育", "教育局"));
        assertEquals("教育局;", ((TextView) task.findViewById(R.id.tvzerendanwei)).getText().toString());
        pickStatus(task, R.id.rbzhengchangtuijin);
        assertEquals("正常推进", ((TextView) task.findViewById(R.id.tvqingkuangshuoming)).getText().toString());
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> works(all).size() == 3);
        TaskList added = (TaskList) all.getAdapter().getItem(works(all).indexOf("建学校"));
        // The first ten characters of wanchengshixian give the year-month-day form the field
        // shows.
        assertEquals("建学校|demo_教育局;|正常推进|2030-06-30", added.gongzuoyaoqiu + "|" + added.zerendanwei + "|"
                + added.qingkuangshuoming + "|" + added.wanchengshixian.toString().substring(0, 10));

        Dialog edit = open(all, works(all).indexOf("建学校"));
        assertEquals("2030-06-30", ((TextView) edit.findViewById(R.id.tvwanchengshijian)).getText().toString());
        // With an empty word all three rows stay and the third unit is ticked beside the one saved
        // earlier, giving two units on submit.
        assertEquals(Arrays.asList("交通局", "教育局", "水务局"), checkUnits(edit, "", "水务局"));
        // The new status moves the task to tab 4, where the wait below looks for it.
        pickStatus(edit, R.id.rbanqiwancheng);
        edit.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> works(list(office, 4)).equals(Arrays.asList("建学校")));
        assertEquals("demo_教育局;demo_水务局;", ((TaskList) list(office, 4).getAdapter().getItem(0)).zerendanwei);
    }

    @Test
    public void approvesAUnitsProgressRefusesEmptyAndDeletesAfterConfirming() {
        seedTask("清理河道", "", "正常推进", "demo_水务局;");
        // seedTask posts id -1 to create a task. Id 1 here updates the task just seeded, which the
        // prompts and the urging text call number 1.
        post("addtask", "id", "1", "zuijingengxinlaiyuan", "水务局 提交任务进展", "dandujinzhan", "●水务局→已清理一半");
        UserActivity office = AppFlow.loginAsOffice();
        ListView all = list(office, 0);
        // On login the office is told by voice that task 1 has a report to review.
        waitUntil(() -> spoken().contains("1号任务有 水务局 提交任务进展,请尽快审核"));
        Dialog task = open(all, 0);
        TextView reported = task.findViewById(R.id.etjinzhanqingkuang0);
        // The pending report is followed by a "§" separator and more text.
        assertTrue(reported.getText().toString().startsWith("●水务局→已清理一半§"));
        assertEquals("确定要过审吗？", alertAfter(() -> task.findViewById(R.id.btguoshen).performClick()));
        confirm();
        // Approving clears the pending-report field, and a second approval with nothing pending is
        // refused.
        assertEquals("", reported.getText().toString());
        assertEquals("内容为空，不能过审！", alertAfter(() -> task.findViewById(R.id.btguoshen).performClick()));
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> ((TaskList) all.getAdapter().getItem(0)).jinzhanqingkuang.startsWith("●水务局→已清理一半§"));
        assertEquals("", ((TaskList) all.getAdapter().getItem(0)).a2);

        Dialog again = open(all, 0);
        assertEquals("确定要删除吗？", alertAfter(() -> again.findViewById(R.id.btdeletetask).performClick()));
        confirm();
        // Deleting closes the dialog and empties the list.
        waitUntil(() -> !again.isShowing() && all.getAdapter().getCount() == 0);

        office.findViewById(R.id.buttonaddtask).performClick();
        Dialog added = ShadowDialog.getLatestDialog();
        ((TextView) added.findViewById(R.id.etgongzuoyaoqiu)).setText("修路");
        added.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> all.getAdapter().getCount() == 1);
        assertEquals("", ((TaskList) all.getAdapter().getItem(0)).zerendanwei); // not the units of the task seen before
    }

    @Test
    public void failedRequestsKeepTheTaskDialogAndItsInput() {
        UserActivity office = AppFlow.loginAsOffice();
        // Both the unit list and task submission now fail without a body.
        standIn.failWithoutBody("getuser2list");
        standIn.failWithoutBody("addtask");
        office.findViewById(R.id.buttonaddtask).performClick();
        Dialog task = ShadowDialog.getLatestDialog();
        task.findViewById(R.id.tvzerendanwei).performClick();
        Dialog units = ShadowDialog.getLatestDialog();
        ((TextView) units.findViewById(R.id.etshaixuanci)).setText("水务"); // no list came to filter
        units.dismiss();
        ((TextView) task.findViewById(R.id.etgongzuoyaoqiu)).setText("建学校");
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> "提交失败，请检查网络后重试！".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed submit the dialog stays open and keeps what was typed.
        assertTrue(task.isShowing());
        assertEquals("建学校", ((TextView) task.findViewById(R.id.etgongzuoyaoqiu)).getText().toString());
    }

    @Test
    public void withFifteenTasksTheAddButtonShowsTheTrialDialog() {
        // Fifteen tasks reach the trial limit, so the add button shows the trial alert instead of
        // the task dialog.
        for (int i = 0; i < 15; i++) seedTask("任务" + i, "", "待办任务", "");
        UserActivity office = AppFlow.loginAsOffice();
        ListView all = list(office, 0);
        waitUntil(() -> all.getAdapter().getCount() == 15);
        String trial = alertAfter(() -> office.findViewById(R.id.buttonaddtask).performClick());
        assertTrue(trial, trial.startsWith("测试版最多支持15条任务"));
    }

    @Test
    public void urgingSendsToTheUnitsAndHidesTheButtonForSixHours() {
        List<Map<String, String>> sent = new ArrayList<>();
        // Records the parameters of each urging request and answers status "ok".
        standIn.server.addContext("/gpsfly0/sendcuibaomessage.action", exchange -> {
            sent.add(StandInServer.params(exchange));
            StandInServer.send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        });
        seedTask("清理河道", "", "进度滞后", "demo_水务局;demo_交通局;");
        UserActivity office = AppFlow.loginAsOffice();
        ListView all = list(office, 0);
        Dialog task = open(all, 0);
        task.findViewById(R.id.btcuijindu).performClick();
        Dialog urge = ShadowDialog.getLatestDialog();
        assertEquals("水务局;交通局;", ((TextView) urge.findViewById(R.id.etjieshoudanwei)).getText().toString());
        urge.findViewById(R.id.btfasongcuijindu).performClick();
        waitUntil(() -> sent.size() == 1);
        // The dialog listed the units without prefix; the request sends them prefixed and in
        // another order.
        assertEquals("demo_交通局;demo_水务局;", sent.get(0).get("jieshoudanwei"));
        assertEquals("您单位所负责的编号为1的任务需要尽快反馈进度，请尽快登录填报。", sent.get(0).get("touchuanxiaoxi"));
        // Sending hides the urge button, and it stays hidden when the task is opened again.
        assertEquals(View.GONE, task.findViewById(R.id.btcuijindu).getVisibility());
        task.findViewById(R.id.ivback).performClick();
        assertEquals(View.GONE, open(all, 0).findViewById(R.id.btcuijindu).getVisibility());
        office.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putLong("1cuijindushijian", System.currentTimeMillis() - 6 * 3600 * 1000L - 1000).commit();
        assertEquals(View.VISIBLE, open(all, 0).findViewById(R.id.btcuijindu).getVisibility());
    }

    @Test
    public void promptsForANewerVersionWithAnApkUrl() throws Exception {
        Path data = Files.createTempFile("standin", ".properties");
        // The properties give the office's password, a newer version, its download location and
        // its feature text.
        Files.write(data, "office.demo=123456\nversion=1.1\nurl=http://127.0.0.1/duban-1.1.apk\ntips=新功能\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty(StandInServer.DATA_PROPERTY, data.toString());
        try {
            // The server is restarted so it reads the file, and duban.server points the app at the
            // new port. The property is cleared once the server has started.
            standIn.server.stop();
            standIn.server = StandInServer.start(0);
            System.setProperty("duban.server", "http://127.0.0.1:" + standIn.server.getPort());
        } finally {
            System.clearProperty(StandInServer.DATA_PROPERTY);
        }
        String prompt = alertAfter(AppFlow::loginAsOffice);
        // The prompt is built from the version number and the tips text.
        assertEquals("软件有新版本：1.1,新版本特性：\n新功能\n请下载安装新版本！", prompt);
        confirm();
        // Confirming opens the download location in a view intent.
        assertEquals("http://127.0.0.1/duban-1.1.apk", viewed().getDataString());
    }

    @Test
    public void aboutHandbookCopyAndBackAsksToExit() {
        UserActivity office = AppFlow.loginAsOffice();
        // The icon is shown only to the special customer; its click opens the about dialog.
        assertTrue(alertAfter(() -> office.findViewById(R.id.ivicon).performClick()).contains("感谢您的使用"));
        office.findViewById(R.id.ibshouce).performClick();
        // The handbook button also starts a view intent.
        assertTrue(viewed().getDataString().startsWith("https://mp.weixin.qq.com/"));

        ((ViewallFragment) UserActivity.adapter.getItem(0)).showDialogCopy("任务编号：1");
        ShadowDialog.getLatestDialog().findViewById(R.id.btcopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("任务编号：1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back on the task list asks before exiting. Confirming starts MainActivity with the
        // "exit" extra, and MainActivity finishes.
        assertEquals("确定要退出软件吗？", alertAfter(office::onBackPressed));
        confirm();
        MainActivity main = AppFlow.next();
        assertTrue(main.getIntent().getBooleanExtra("exit", false));
        assertTrue(main.isFinishing());
    }

    /** The next ACTION_VIEW intent started (the permission request is passed over). */
    static Intent viewed() {
        Intent[] intent = new Intent[1];
        // Each poll removes one started intent, so intents other than ACTION_VIEW are dropped
        // until a view intent comes.
        waitUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(intent[0].getAction()));
        return intent[0];
    }

    /** The task list of a tab (selected). */
    static ListView list(UserActivity office, int tab) {
        ((TabLayout) office.findViewById(R.id.tablayout)).getTabAt(tab).select();
        // Waits until the tab's fragment has a view and its waiting indicator is gone, meaning its
        // load has ended.
        waitUntil(() -> UserActivity.adapter.getItem(tab).getView() != null
                && UserActivity.adapter.getItem(tab).getView().findViewById(R.id.tvwating).getVisibility() == View.GONE);
        return UserActivity.adapter.getItem(tab).getView().findViewById(R.id.lvtasklist);
    }

    static List<String> works(ListView list) {
        List<String> works = new ArrayList<>();
        // Reads TaskList items from the adapter, so rows not laid out on screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) works.add(((TaskList) list.getAdapter().getItem(i)).gongzuoyaoqiu);
        return works;
    }

    /** Opens a task of the list; the dialog is filled at once. */
    static Dialog open(ListView list, int row) {
        // A null view is passed; the list's item listener gets the row as position and as id.
        list.performItemClick(null, row, row);
        Dialog task = ShadowDialog.getLatestDialog();
        // A non-empty last-update field shows the dialog was filled during the click.
        assertTrue(((TextView) task.findViewById(R.id.tvzuijingengxinshijian)).getText().length() > 0);
        return task;
    }

    /** The units checklist: its order, then filtered by the word, the unit ticked. */
    static List<String> checkUnits(Dialog task, String word, String unit) {
        task.findViewById(R.id.tvzerendanwei).performClick();
        Dialog units = ShadowDialog.getLatestDialog();
        ListView list = units.findViewById(R.id.lvadduser2);
        // Requires exactly three unit accounts; the checklist fills after its request returns.
        waitUntil(() -> list.getChildCount() == 3);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) order.add(((TextView) list.getChildAt(i).findViewById(R.id.cbuser2forcheck)).getText().toString());
        ((TextView) units.findViewById(R.id.etshaixuanci)).setText(word);
        waitUntil(() -> list.getChildCount() == (word.isEmpty() ? 3 : 1));
        // Worked example: with an empty word all three rows remain, so the unit's index in order
        // picks its row (the third unit is row 2). With a word one row remains, and multiplying by
        // 0 picks row 0.
        list.getChildAt(order.indexOf(unit) * (word.isEmpty() ? 1 : 0)).findViewById(R.id.cbuser2forcheck).performClick();
        // Confirming writes the ticked units into the task's tvzerendanwei field.
        units.findViewById(R.id.btcheckuser2).performClick();
        return order;
    }

    static void pickStatus(Dialog task, int radio) {
        task.findViewById(R.id.tvqingkuangshuoming).performClick();
        // Clicking a radio button both sets the status and closes the choice, as the following
        // checks read the field right after.
        ShadowDialog.getLatestDialog().findViewById(radio).performClick();
    }

    /** The positive button of the latest dialog (its listener runs through the looper). */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's listener runs through the main looper, so idling it makes the effect
        // visible before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> spoken() {
        // Only the last TextToSpeech instance is read; text spoken by an earlier instance is not
        // in this list.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    static String last(List<String> texts) {
        // Throws IndexOutOfBoundsException on an empty list.
        return texts.get(texts.size() - 1);
    }

    /** A task the office made earlier, put straight into the stand-in back end. */
    static void seedTask(String work, String section, String status, String units) {
        // Id -1 makes the server create a new task. Units are "demo_"-prefixed names, each
        // followed by ";".
        post("addtask", "id", "-1", "duchadanwei", "demo", "gongzuoyaoqiu", work, "jiaobanfangshi", section,
                "qingkuangshuoming", status, "zerendanwei", units, "zuijingengxinlaiyuan", "demo 新建任务");
    }

    static void post(String action, String... nameValues) {
        Map<String, String> p = new HashMap<>();
        // Arguments come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) p.put(nameValues[i], nameValues[i + 1]);
        // The request goes through MyApplication.serverUrl and HttpUtils, the same path the app's
        // own requests use, with UTF-8 for the Chinese values.
        HttpUtils.submitPostData(MyApplication.serverUrl("https://server.example/gpsfly0/" + action + ".action"), p, "utf-8");
    }
}
