/*
 * Robolectric tests that drive the office, unit and leader screens through AppFlow as a user
 * would. They cover adding and deleting accounts on the units (tab 7) and leaders (tab 8) pages,
 * the add dialog's input checks, password changes, saving contacts and their checks, the voice
 * switch, and the settings page's links and logout. Each test starts at the role choice and logs
 * in again, reads alerts through AppFlow.alertAfter, and polls list or dialog changes with
 * waitUntil instead of checking at once.
 */
package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadetia.dubanzhushou.AppFlow.alertAfter;
import static quadetia.dubanzhushou.AppFlow.rows;
import static quadetia.dubanzhushou.AppFlow.settings;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

/** The office's units and leaders pages, and the settings page of each role. */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndSettingsTest {
    /**
     * AppFlow's helpers and waitUntil rely on this rule being present in the test.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Reads a string from the app's "data" shared preferences (mode 0, private), or null when the
     * key is absent. Tests use it to check what settings and logout stored.
     */
    static String data(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).getString(key, null);
    }

    /** Long-presses a row, checks the question and confirms; waits until the list has `left` rows. */
    static void delete(ListView list, int row, String question, int left) {
        // Calls the long-press listener directly, with a null view and the row as both position
        // and id. alertAfter returns the confirmation dialog's message.
        String asked = alertAfter(() -> list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
        assertEquals(question, asked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is polled until it shrinks to left rows, since it need not update at once.
        waitUntil(() -> rows(list).size() == left);
    }

    @Test
    public void unitsPageListsOrdersByTasksAndDeletes() {
        UserActivity office = AppFlow.loginAsOffice();
        AppFlow.addAccount(office, false, "水务局", "123456");
        AppFlow.addAccount(office, false, "交通局", "111111");
        ListView units = AppFlow.page(office, 7);
        // The units list loads asynchronously, so it is polled until both added accounts show.
        waitUntil(() -> rows(units).size() == 2);
        // With no tasks yet, rows keep the order the units were added in, with empty names, phones
        // and email.
        assertEquals(Arrays.asList("名称:水务局|密码:123456,姓名1：手机1：,姓名2：手机2：,邮箱：",
                "名称:交通局|密码:111111,姓名1：手机1：,姓名2：手机2：,邮箱："), rows(units));

        AppFlow.addTask(office, "修路", "交通局");
        // The page is selected again so the list reflects the new task.
        ListView again = AppFlow.page(office, 7);
        // After it gets a task, 交通局 is expected first, ahead of the unit with none.
        waitUntil(() -> rows(again).size() == 2 && rows(again).get(0).startsWith("名称:交通局"));
        // Deleting row 0 leaves one row, which must be the other unit.
        delete(again, 0, "确定要删除 交通局 吗？", 1);
        assertTrue(rows(again).get(0).startsWith("名称:水务局"));
    }

    @Test
    public void leadersPageListsAndDeletes() {
        UserActivity office = AppFlow.loginAsOffice();
        AppFlow.addAccount(office, true, "张市长", "654321");
        ListView leaders = AppFlow.page(office, 8);
        waitUntil(() -> rows(leaders).size() == 1);
        // Leader rows show only name and password, with no contact fields after them.
        assertEquals("名称:张市长|密码:654321", rows(leaders).get(0));
        // Deleting the only leader empties the list.
        delete(leaders, 0, "确定要删除 张市长 吗？", 0);
    }

    // The add dialog's checks.

    static String addAlert(String name, String psw) {
        UserActivity office = AppFlow.loginAsOffice();
        Dialog d = AppFlow.openAddDialog(office, false, name, psw);
        // The dialog is filled first, but its add button is clicked inside alertAfter so the
        // returned text is the refusal.
        return alertAfter(() -> d.findViewById(R.id.btinfoadduser2).performClick());
    }

    @Test
    public void addRefusesAnEmptyField() {
        // An empty password alone triggers the empty-field alert.
        assertEquals("名称和密码不能为空!", addAlert("水务局", ""));
    }

    @Test
    public void addRefusesForbiddenSigns() {
        // Opened on the leaders page with an empty name, which each loop pass replaces.
        Dialog d = AppFlow.openAddDialog(AppFlow.loginAsOffice(), true, "", "123456");
        // Each of the three signs is tried on its own while reusing the same open dialog.
        for (String name : new String[]{"张_市长", "张;市长", "张~市长"}) {
            ((TextView) d.findViewById(R.id.etinfoadduser2name)).setText(name);
            assertEquals("用户名不能包含“_”或“;”或“~”!", alertAfter(() -> d.findViewById(R.id.btinfoadduser2).performClick()));
        }
    }

    @Test
    public void addRefusesATakenName() {
        UserActivity office = AppFlow.loginAsOffice();
        AppFlow.addAccount(office, false, "水务局", "123456");
        // The name is already taken by the account added first, so adding it again with another
        // password is refused.
        Dialog d = AppFlow.openAddDialog(office, false, "水务局", "1");
        assertEquals("用户名已被占用！", alertAfter(() -> d.findViewById(R.id.btinfoadduser2).performClick()));
    }

    // Settings.

    /** Changes the password in the settings and logs out. */
    static void changePassword(UserActivity user, String psw) {
        View set = settings(user);
        ((TextView) set.findViewById(R.id.etxinmima)).setText(psw);
        assertEquals("密码修改成功！", alertAfter(() -> set.findViewById(R.id.btxiugaimima).performClick()));
        // Logging out returns to the role choice, so the caller can try the old and new passwords
        // from a fresh start.
        AppFlow.logout(user);
    }

    @Test
    public void officeChangesItsPassword() {
        changePassword(AppFlow.loginAsOffice(), "abc123");
        // The old password must now fail, and the final login must get through with the new one.
        assertEquals("用户名不存在或密码错误！", LoginTest.officeAlert("demo", "123456"));
        AppFlow.loginAsOffice("demo", "abc123");
    }

    @Test
    public void unitChangesItsPassword() {
        // The office creates the unit and logs out before the unit logs in.
        AppFlow.makeAccount(false, "水务局", "123456");
        changePassword(AppFlow.loginAsUnit("demo", "水务局", "123456"), "sw2024");
        assertEquals("用户名不存在或密码错误！", LoginTest.loginAlert(R.id.btzeren, "demo", "水务局", "123456"));
        AppFlow.loginAsUnit("demo", "水务局", "sw2024");
    }

    @Test
    public void leaderChangesItsPasswordAndHasNoContacts() {
        AppFlow.makeAccount(true, "张市长", "123456");
        UserActivity leader = AppFlow.loginAsLeader("demo", "张市长", "123456");
        // Leaders have no phone and email section in their settings.
        assertEquals(View.GONE, settings(leader).findViewById(R.id.llshoujiyouxiang).getVisibility());
        // Back is pressed before changePassword opens settings again through the settings button.
        leader.onBackPressed();
        changePassword(leader, "zs2024");
        assertEquals("用户名不存在或密码错误！", LoginTest.loginAlert(R.id.btlingdao, "demo", "张市长", "123456"));
        AppFlow.loginAsLeader("demo", "张市长", "zs2024");
    }

    @Test
    public void anEmptyPasswordIsRefused() {
        View set = settings(AppFlow.loginAsOffice());
        // No password is typed, so the field is empty when saved.
        assertEquals("密码不能为空！", alertAfter(() -> set.findViewById(R.id.btxiugaimima).performClick()));
    }

    @Test
    public void unitSavesItsEmailShownAtLoginAndInTheUnitsList() {
        AppFlow.makeAccount(false, "水务局", "123456");
        UserActivity unit = AppFlow.loginAsUnit("demo", "水务局", "123456");
        View set = settings(unit);
        ((TextView) set.findViewById(R.id.etemail)).setText("sw@example.com");
        assertEquals("保存成功！", alertAfter(() -> set.findViewById(R.id.btsaveshouji).performClick()));
        // Saving stores the email under "email" in the data preferences.
        assertEquals("sw@example.com", data("email"));
        AppFlow.logout(unit);

        UserActivity office = AppFlow.loginAsOffice();
        // The office's login replaces the stored email with the office's own, empty here, so the
        // preference holds only the logged-in account's value.
        assertEquals("", data("email"));
        ListView units = AppFlow.page(office, 7);
        waitUntil(() -> rows(units).size() == 1);
        // The unit's saved email ends its row on the office's units page; the row text doubles as
        // the failure message.
        assertTrue(rows(units).get(0), rows(units).get(0).endsWith(",邮箱：sw@example.com"));
        AppFlow.logout(office);

        AppFlow.loginAsUnit("demo", "水务局", "123456");
        // The unit's email is stored again at its next login.
        assertEquals("sw@example.com", data("email"));
    }

    // The contact checks. Names and phones show only for the special customer; their fields are filled here.

    static String saveAlert(int field, String text) {
        // Each check logs in as the office and fills a single field before saving.
        View set = settings(AppFlow.loginAsOffice());
        ((TextView) set.findViewById(field)).setText(text);
        return alertAfter(() -> set.findViewById(R.id.btsaveshouji).performClick());
    }

    @Test
    public void aBadEmailIsRefused() {
        // Lacks a top-level domain, so the email check refuses it.
        assertEquals("输入的手机号或邮箱无效，请检查。", saveAlert(R.id.etemail, "sw@example"));
    }

    @Test
    public void aBadPhoneIsRefused() {
        // Ten digits, which the phone check refuses.
        assertEquals("输入的手机号或邮箱无效，请检查。", saveAlert(R.id.etshouji2, "1234567890"));
    }

    @Test
    public void forbiddenSignsInANameAreRefused() {
        // A comma counts as a non-Chinese sign in a name.
        assertEquals("姓名中含有非汉字符号，请检查。", saveAlert(R.id.etxingming1, "王,明"));
    }

    @Test
    public void theVoiceSwitchIsKeptAndObeyed() {
        UserActivity office = AppFlow.loginAsOffice();
        Switch voice = settings(office).findViewById(R.id.switchyuyin);
        // The voice switch is on by default.
        assertTrue(voice.isChecked());
        voice.performClick();
        assertEquals("off", data("yuyin"));
        MyApplication.speak("不应播报");
        // Checks inequality rather than null, because an earlier utterance may still be the last
        // spoken text.
        assertFalse("不应播报".equals(lastSpoken()));
        voice.performClick();
        assertEquals("on", data("yuyin"));
        // Turning voice on again stores "on" and announces it.
        assertEquals("语音功能已开启", lastSpoken());
    }

    static String lastSpoken() {
        // The shadow of the most recently created TextToSpeech gives the last text passed to
        // speak.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void sectionsPrivacyAboutAndBack() {
        UserActivity office = AppFlow.loginAsOffice();
        View set = settings(office);
        // The section list is behind the paid check: not shown to this account.
        assertEquals(View.GONE, set.findViewById(R.id.llbankuai).getVisibility());

        set.findViewById(R.id.tvyinsi).performClick();
        // The privacy link opens the agreement activity with agree and disagree hidden; its OK
        // button finishes it.
        Activity xieyi = AppFlow.next();
        assertEquals(View.GONE, xieyi.findViewById(R.id.bttongyi).getVisibility());
        assertEquals(View.GONE, xieyi.findViewById(R.id.btbutongyi).getVisibility());
        xieyi.findViewById(R.id.btok).performClick();
        assertTrue(xieyi.isFinishing());

        set.findViewById(R.id.btabout).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about dialog's title is the app name followed by "V1.0".
        assertEquals(MainActivity.getAppName(office) + "V1.0", shadowOf(about).getTitle().toString());
        assertTrue(AppFlow.message(about).startsWith("软件开发"));

        office.findViewById(R.id.ibback).performClick();
        // Back from settings restores the office's nine tabs.
        assertEquals(9, ((TabLayout) office.findViewById(R.id.tablayout)).getTabCount());
    }

    @Test
    public void logoutLeavesAndTheNextLaunchAsksForTheRole() {
        // logout returns the MainActivity built from the exit intent; it finishes itself and
        // stores autoLogin "no".
        MainActivity exit = AppFlow.logout(AppFlow.loginAsOffice());
        assertTrue(exit.isFinishing());
        assertEquals("no", data("autoLogin"));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        AppFlow.roles();
        waitUntil(() -> true);
        // No activity is started after the role choice, so the app does not log in again by
        // itself.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
