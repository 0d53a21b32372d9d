/*
 * Checks what unit and leader accounts see and may do on the task screen, logging in through
 * AppFlow against a fresh local server per test. Accounts and tasks are seeded straight over HTTP
 * with the app's HttpUtils, posting to the link and addtask actions, so no office screen is needed
 * to set them up. list selects a tab and waits until its page has loaded; works and color read
 * rows built fresh from the adapter; open taps a row and waits until the task dialog is filled.
 */
package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/** The task screen of a responsible unit and of a leader, run from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnitAndLeaderTest {
    @Rule
    public StandInRule standIn = new StandInRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void noSectionPicked() {
        // bankuai is static on UserActivity, so without this reset a value left by an earlier test
        // would carry into the next login.
        UserActivity.bankuai = "";
    }

    @Test
    public void aUnitSeesOnlyItsTasksPerStatusAndHearsTheWelcomeAndPasswordWarning() {
        // A unit account is demo_ plus the unit; zerendanwei lists units each ended by ';', so the
        // third task belongs to both units and only the first and third reach 水务局.
        account("demo_水务局");
        account("demo_交通局");
        task("gongzuoyaoqiu", "清理河道", "zerendanwei", "demo_水务局;");
        task("gongzuoyaoqiu", "修路", "zerendanwei", "demo_交通局;");
        task("gongzuoyaoqiu", "疏通管道", "zerendanwei", "demo_交通局;demo_水务局;", "qingkuangshuoming", "进度滞后");
        UserActivity unit = AppFlow.loginAsUnit("demo", "水务局", "123456");
        assertEquals(Arrays.asList("全部任务", "待办任务", "正常推进", "进度滞后", "按期完成", "超期未完成", "超期已完成"), tabs(unit));
        assertEquals("demo水务局已登录", ((TextView) unit.findViewById(R.id.titlettext)).getText().toString());
        // The all-tasks tab has no fixed order here, so it is compared as a set; 清理河道 falls in tab
        // 2 through the default qingkuangshuoming task() gives it, and tab 1 is expected empty.
        assertEquals(new HashSet<>(Arrays.asList("清理河道", "疏通管道")), new HashSet<>(works(list(unit, 0))));
        assertEquals(Arrays.asList("清理河道"), works(list(unit, 2)));
        assertEquals(Arrays.asList("疏通管道"), works(list(unit, 3)));
        assertEquals(0, list(unit, 1).getCount());
        // Spoken texts come from the last TextToSpeech instance: the welcome first, then the
        // warning that the password is still the one account() posted.
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertEquals("欢迎使用掌上任务督查软件,当前登录的用户名是：水务局", spoken.get(0));
        assertEquals("系统检测到您的密码仍然是初始密码，请尽快修改", spoken.get(1));
    }

    @Test
    public void aUnitsProgressWithoutMarkCharactersWaitsForTheOfficesApproval() {
        account("demo_水务局");
        task("gongzuoyaoqiu", "清理河道", "zerendanwei", "demo_水务局;");
        UserActivity unit = AppFlow.loginAsUnit("demo", "水务局", "123456");
        Dialog task = open(list(unit, 0), 0);
        TextView progress = task.findViewById(R.id.etdandujinzhan);
        assertEquals(View.VISIBLE, ((View) progress.getParent()).getVisibility());
        // Each mark is tried alone, since setText replaces the whole text; every one must raise
        // the same alert instead of submitting.
        for (String mark : new String[]{"●", "→", "§"}) {
            progress.setText("已清理" + mark + "一半");
            assertEquals("提交的进展中不能包含非法字符●、→、§，请修改！",
                    AppFlow.alertAfter(() -> task.findViewById(R.id.btsubmittask).performClick()));
        }
        progress.setText("已清理一半");
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> !task.isShowing());

        AppFlow.logout(unit);
        UserActivity office = AppFlow.loginAsOffice();
        Dialog seen = open(list(office, 0), 0);
        // The office sees the stored progress wrapped in the very marks the unit may not type: ●
        // before the unit's name, → before the text and § after it.
        String waiting = ((TextView) seen.findViewById(R.id.etjinzhanqingkuang0)).getText().toString();
        assertTrue(waiting, waiting.startsWith("●水务局→已清理一半§"));
        assertEquals("水务局 提交任务进展", ((TextView) seen.findViewById(R.id.tvzuijingengxinlaiyuan)).getText().toString());
    }

    @Test
    public void aLeaderSeesTasksByOfficeUpdateTimeGreysOpenedOnesAddsAnInstructionAndRefreshes() throws Exception {
        // A leader account is demo~ plus the name; the three tasks carry a3 values out of order so
        // the sorting can be checked.
        account("demo~王五");
        task("gongzuoyaoqiu", "甲", "a3", "2000000000000");
        task("gongzuoyaoqiu", "乙", "a3", "1700000000000");
        task("gongzuoyaoqiu", "丙", "a3", "1800000000000", "lingdaopishi", "请抓紧");
        UserActivity leader = AppFlow.loginAsLeader("demo", "王五", "123456");
        assertEquals(Arrays.asList("正常推进", "进度滞后", "已完成", "全部任务"), tabs(leader));
        assertEquals(View.GONE, leader.findViewById(R.id.ivmsg).getVisibility());
        assertEquals("欢迎使用掌上任务督查软件,当前登录的用户名是：王五",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
        ListView list = list(leader, 0);
        // Rows sort by a3 descending: 2000000000000 (甲), 1800000000000 (丙), 1700000000000 (乙).
        assertEquals(Arrays.asList("甲", "丙", "乙"), works(list));
        // Opening row 1 (丙) shows its seeded instruction under the leader's name; afterwards that
        // row is drawn grey 0xff9d9c9c while the unopened row 0 stays black.
        Dialog task = open(list, 1);
        String log = ((TextView) task.findViewById(R.id.tvloglingdaopishi)).getText().toString();
        assertTrue(log, log.startsWith("王五（") && log.endsWith("）：请抓紧"));
        assertEquals(0xff9d9c9c, color(list, 1));
        assertEquals(0xff000000, color(list, 0));
        TextView words = task.findViewById(R.id.etlingdaopishi);
        assertEquals("", words.getText().toString());
        words.setText("按期完成");
        TextView submit = task.findViewById(R.id.btsubmittask);
        assertEquals("提交", submit.getText().toString());
        submit.performClick();
        waitUntil(() -> !task.isShowing());
        assertEquals("添加批示成功！", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Reopening the task shows two instruction lines, the seeded one and the new one, both in
        // the name, bracket, text form.
        Dialog again = open(list(leader, 0), 1);
        String[] lines = ((TextView) again.findViewById(R.id.tvloglingdaopishi)).getText().toString().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1], lines[1].startsWith("王五（") && lines[1].endsWith("）：按期完成"));
        again.dismiss();
        // 丁, with a3 1900000000000, is added behind the app's back; the held refresh only gets the
        // list as it stands now, so the order 甲, 丁, 丙, 乙 shows the refresh reloaded it.
        task("gongzuoyaoqiu", "丁", "a3", "1900000000000");
        standIn.tapWithTheTaskListHeld(leader.findViewById(R.id.ibshuaxin));
        assertEquals(Arrays.asList("甲", "丁", "丙", "乙"), works(list(leader, 0)));
        assertEquals("刷新成功", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void aFailedInstructionIsNotAnnouncedAndStaysInItsDialog() {
        account("demo~王五");
        task("gongzuoyaoqiu", "甲", "a3", "2000000000000");
        UserActivity leader = AppFlow.loginAsLeader("demo", "王五", "123456");
        Dialog task = open(list(leader, 0), 0);
        // From here on addtask answers 500 with no body, so the wait keys on the failure toast
        // rather than on the dialog closing.
        standIn.failWithoutBody("addtask");
        ((TextView) task.findViewById(R.id.etlingdaopishi)).setText("按期完成");
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> "提交失败，请检查网络后重试！".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the dialog stays open and the success phrase is never spoken.
        assertTrue(task.isShowing());
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("添加批示成功！"));
    }

    @Test
    public void readOnlyLeadersCannotInstructAndRestrictedOnesSeeOnlyTheTasksTheyLead() {
        account("demo~张三*");
        account("demo~李四只读");
        // fenguanlingdao ties each task to a leader by the bare name, without the suffixes the two
        // account names carry.
        task("gongzuoyaoqiu", "甲", "fenguanlingdao", "张三");
        task("gongzuoyaoqiu", "乙", "fenguanlingdao", "李四");
        UserActivity restricted = AppFlow.loginAsLeader("demo", "张三*", "123456");
        // The * leader gets no add button, sees only the task naming 张三 in tab 3, and its task
        // dialog has no submit button.
        assertEquals(View.GONE, restricted.findViewById(R.id.ibadd).getVisibility());
        assertEquals(Arrays.asList("甲"), works(list(restricted, 3)));
        Dialog task = open(list(restricted, 3), 0);
        assertEquals(View.GONE, task.findViewById(R.id.btsubmittask).getVisibility());
        task.dismiss();

        AppFlow.logout(restricted);
        UserActivity readOnly = AppFlow.loginAsLeader("demo", "李四只读", "123456");
        assertEquals(View.VISIBLE, readOnly.findViewById(R.id.ibadd).getVisibility());
        assertEquals(new HashSet<>(Arrays.asList("甲", "乙")), new HashSet<>(works(list(readOnly, 3)))); // both made in one second or not
        // Row 1 is opened without knowing which task it is, since the set comparison left the
        // order open; even with text typed the submit button stays hidden.
        task = open(list(readOnly, 3), 1);
        ((TextView) task.findViewById(R.id.etlingdaopishi)).setText("同意");
        assertEquals(View.GONE, task.findViewById(R.id.btsubmittask).getVisibility());
    }

    @Test
    public void aLeaderDeploysATaskUntilTheTrialLimit() {
        account("demo~王五");
        // 14 seeded tasks plus the one deployed below make 15, the limit the trial alert names, so
        // the second add is refused.
        for (int i = 1; i <= 14; i++) task("gongzuoyaoqiu", "任务" + i, "a3", "1700000000000");
        UserActivity leader = AppFlow.loginAsLeader("demo", "王五", "123456");
        ListView list = list(leader, 0);
        leader.findViewById(R.id.ibadd).performClick();
        Dialog task = ShadowDialog.getLatestDialog();
        ((TextView) task.findViewById(R.id.etlingdaopishi)).setText("组织防汛检查");
        task.findViewById(R.id.btsubmittask).performClick();
        // The list reloads in the background after submit, so the wait covers both the dialog
        // closing and the count reaching 15.
        waitUntil(() -> !task.isShowing() && list.getCount() == 15);
        assertEquals("组织防汛检查", works(list).get(0));
        Dialog deployed = open(list, 0);
        // The deployed task ranks ahead of the seeded ones, all with a3 1700000000000, and is
        // shown as deployed by the leader.
        assertEquals("领导部署工作", ((TextView) deployed.findViewById(R.id.tvjiaobanfangshi_lingdaoxianshi)).getText().toString());
        assertTrue(((TextView) deployed.findViewById(R.id.tvloglingdaopishi)).getText().toString().endsWith("）：组织防汛检查"));
        deployed.dismiss();
        String trial = AppFlow.alertAfter(() -> leader.findViewById(R.id.ibadd).performClick());
        assertTrue(trial, trial.startsWith("测试版最多支持15条任务"));
    }

    @Test
    public void aLeaderIsOfferedANewerVersion() throws Exception {
        // The data file is handed to a newly started server through DATA_PROPERTY, cleared in
        // finally so servers started later by other tests do not read it.
        File data = folder.newFile("standin.properties");
        Files.write(data.toPath(), "office.demo=123456\nversion=1.1\nurl=http://127.0.0.1/duban-1.1.apk\ntips=批示提醒\n"
                .getBytes(StandardCharsets.UTF_8));
        standIn.server.stop();
        System.setProperty(StandInServer.DATA_PROPERTY, data.getPath());
        try {
            standIn.server = StandInServer.start(0);
        } finally {
            System.clearProperty(StandInServer.DATA_PROPERTY);
        }
        // The new server listens on a new port, so duban.server is pointed at it again before any
        // login.
        System.setProperty("duban.server", "http://127.0.0.1:" + standIn.server.getPort());
        account("demo~王五");
        AppFlow.loginAsLeader("demo", "王五", "123456");
        // The offer arrives asynchronously and other dialogs may come first, so the wait checks
        // the latest dialog's message prefix; the expected text is built from version and tips in
        // the file.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && AppFlow.message(ShadowDialog.getLatestDialog()).startsWith("软件有新版本"));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("软件有新版本：1.1,新版本特性：\n批示提醒\n请下载安装新版本！", AppFlow.message(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the Intent it found; each poll consumes one
        // started activity, so non-view ones are skipped until the ACTION_VIEW download appears.
        Intent[] download = new Intent[1];
        waitUntil(() -> (download[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(download[0].getAction()));
        assertEquals("http://127.0.0.1/duban-1.1.apk", download[0].getDataString());
    }

    /** A unit or leader account (password 123456) made by the office elsewhere. */
    private static void account(String name) {
        // Every seeded account gets 123456, the password the login helpers in these tests pass.
        post("link", "userName", name, "password", "123456");
    }

    /** A task of the office demo, as its own screen sends it; the name/value pairs replace the defaults. */
    private static void task(String... nameValues) {
        // Defaults are id -1, office demo, the creation note and the normal status; post puts
        // pairs into a HashMap in order, so nameValues override source, which overrides these.
        String[] all = {"id", "-1", "duchadanwei", "demo", "zuijingengxinlaiyuan", "demo 新建任务", "qingkuangshuoming", "正常推进"};
        String[] source = {};
        // Only names at even indexes are checked, so a value that happens to equal a3 is not taken
        // for a name.
        for (int i = 0; i < nameValues.length; i += 2) {
            // A task with its own a3 (office update time) or instruction comes in as a leader's.
            if (nameValues[i].equals("a3") || nameValues[i].equals("lingdaopishi")) source = new String[]{"zuijingengxinlaiyuan", "王五 新增批示"};
        }
        List<String> p = new ArrayList<>(Arrays.asList(all));
        p.addAll(Arrays.asList(source));
        p.addAll(Arrays.asList(nameValues));
        post("addtask", p.toArray(new String[0]));
    }

    private static void post(String action, String... nameValues) {
        Map<String, String> p = new HashMap<>();
        // Pairs are read two at a time, so an odd count throws on the last name; a repeated name
        // keeps its last value.
        for (int i = 0; i < nameValues.length; i += 2) p.put(nameValues[i], nameValues[i + 1]);
        HttpUtils.submitPostData(MyApplication.serverUrl("https://server.example/gpsfly0/" + action + ".action"), p, "utf-8");
    }

    private static List<String> tabs(UserActivity user) {
        TabLayout tabs = user.findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /** Selects the tab and returns its task list once loaded. */
    private static ListView list(UserActivity user, int tab) {
        ((TabLayout) user.findViewById(R.id.tablayout)).getTabAt(tab).select();
        // adapter is static on UserActivity; a tab's fragment has no view until selected, and
        // tvwating turns GONE once loading ends, so both waits come before the list is read.
        waitUntil(() -> UserActivity.adapter.getItem(tab).getView() != null);
        View page = UserActivity.adapter.getItem(tab).getView();
        waitUntil(() -> page.findViewById(R.id.tvwating).getVisibility() == View.GONE);
        return page.findViewById(R.id.lvtasklist);
    }

    /** The work asked for of each row, as the row shows it (a leader's row is numbered "n."). */
    private static List<String> works(ListView list) {
        List<String> works = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            String text = ((TextView) row(list, i).findViewById(R.id.tvitemgongzuoyaoqiu)).getText().toString();
            // The prefix is stripped by position: row i loses a leading i+1 and a dot, so unit
            // rows, which carry no number, pass through unchanged.
            works.add(text.replaceFirst("^" + (i + 1) + "\\.", ""));
        }
        return works;
    }

    private static View row(ListView list, int i) {
        // Asks the adapter for a fresh row view with nothing to recycle, so it works whether or
        // not the ListView has laid out children.
        return list.getAdapter().getView(i, null, list);
    }

    private static int color(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.tvitemgongzuoyaoqiu)).getCurrentTextColor();
    }

    /** Taps a row; the task dialog once filled. */
    private static Dialog open(ListView list, int i) {
        // The fresh row view is passed as the clicked view, with position and id both i.
        list.performItemClick(row(list, i), i, i);
        Dialog task = ShadowDialog.getLatestDialog();
        // The work field is the last sign of loading; reading other fields before it is filled
        // could see an empty dialog.
        waitUntil(() -> ((TextView) task.findViewById(R.id.etgongzuoyaoqiu)).getText().length() > 0);
        return task;
    }
}
