/*
 * Exercises both login screens against the server held by the StandInRule. AppFlow helpers open a
 * role's screen, type into its fields and return the alert a click raises. A successful login is
 * checked by the keys it writes into the "data" preferences and by a relaunch through the role
 * screen that signs in again without typing. Failure cases make named server actions answer
 * without a body and check that buttons come back, the failure toast shows and no thread dies.
 * officeAlert and loginAlert turn each validation case into one line.
 */
package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quadetia.dubanzhushou.AppFlow.alertAfter;
import static quadetia.dubanzhushou.AppFlow.loginScreen;
import static quadetia.dubanzhushou.AppFlow.rows;
import static quadetia.dubanzhushou.AppFlow.type;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

/** The office's login (Login1Activity) and the unit / leader login (LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit needs the rule public; tests use its server to add handlers and its failWithoutBody to
     * break named actions.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Mode 0 is MODE_PRIVATE; the app writes its login keys into this same "data" file.
     */
    static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
    }

    @Test
    public void officeLogsInSavesItAndARelaunchLogsInByItself() {
        UserActivity user = AppFlow.loginAsOffice();
        assertEquals("demo已登录", ((TextView) user.findViewById(R.id.titlettext)).getText().toString().trim());
        assertNull(user.getSupportActionBar()); // its own title bar only
        SharedPreferences data = data();
        assertEquals("demo", data.getString("user1", null));
        assertEquals("123456", data.getString("psw1", null));
        assertEquals("ducha", data.getString("userType", null));
        assertEquals("yes", data.getString("autoLogin", null));
        assertEquals("", data.getString("email", null));

        // The relaunch goes through the role screen to Login1Activity, and AppFlow.user() must
        // then reach UserActivity with no typing. The saved type stays "ducha".
        AppFlow.roles();
        Activity login = AppFlow.next();
        assertTrue(login instanceof Login1Activity);
        assertEquals("ducha", AppFlow.user().getSharedPreferences("data", 0).getString("userType", null));
    }

    @Test
    public void unitMadeByTheOfficeLogsInAndRelaunches() {
        // false makes a unit account under the demo office; the leader test below passes true.
        AppFlow.makeAccount(false, "水务局", "123456");
        AppFlow.loginAsUnit("demo", "水务局", "123456");
        SharedPreferences data = data();
        assertEquals("zeren", data.getString("userType", null));
        assertEquals("水务局", data.getString("user2", null));
        assertEquals("123456", data.getString("psw2", null));
        assertEquals("yes", data.getString("autoLogin", null));

        AppFlow.roles();
        assertTrue(AppFlow.next() instanceof LoginActivity);
        AppFlow.user();
    }

    @Test
    public void leaderMadeByTheOfficeLogsInAndRelaunches() {
        AppFlow.makeAccount(true, "张市长", "654321");
        Activity login = loginScreen(R.id.btlingdao);
        // Leader mode relabels the fields of the same LoginActivity rather than opening another
        // screen.
        assertEquals("领导用户名", ((TextView) login.findViewById(R.id.uname2tips)).getText().toString());
        assertEquals("领导密码", ((TextView) login.findViewById(R.id.loginpswtips)).getText().toString());
        // A leader types only name and password; the office field loginuname stays blank and the
        // login still succeeds.
        type(login, R.id.loginuname2, "张市长");
        type(login, R.id.loginpsw, "654321");
        login.findViewById(R.id.buttonlogin).performClick();
        AppFlow.user();
        SharedPreferences data = data();
        assertEquals("lingdao", data.getString("userType", null));
        assertEquals("张市长", data.getString("userlingdao", null));
        assertEquals("654321", data.getString("pswlingdao", null));

        // Cleared so the relaunch has to set the flag from the saved "lingdao" type.
        LoginActivity.islingdao = false;
        AppFlow.roles();
        assertTrue(AppFlow.next() instanceof LoginActivity);
        assertTrue(LoginActivity.islingdao);
        AppFlow.user();
    }

    @Test
    public void aRelaunchAfterAPasswordChangeLetsTheOfficeTypeItAgain() {
        View set = AppFlow.settings(AppFlow.loginAsOffice());
        ((TextView) set.findViewById(R.id.etxinmima)).setText("abc123");
        // The change goes through the settings page of the logged-in office.
        assertEquals("密码修改成功！", alertAfter(() -> set.findViewById(R.id.btxiugaimima).performClick()));
        AppFlow.roles();
        Activity[] login = new Activity[1];
        // The automatic login on relaunch is refused with the wrong-password alert. The array lets
        // the lambda hand back the screen next() opened.
        assertEquals("用户名不存在或密码错误！", alertAfter(() -> login[0] = AppFlow.next()));
        // The screen falls back to manual entry, so the new password can be typed and accepted.
        assertEquals(View.VISIBLE, login[0].findViewById(R.id.buttonlogin1).getVisibility());
        type(login[0], R.id.login1psw, "abc123");
        login[0].findViewById(R.id.buttonlogin1).performClick();
        AppFlow.user();
    }

    @Test
    public void theVersionSentIsTheManifests() {
        String[] query = new String[1];
        // The handler records the raw query and answers message "0", which the app shows as the
        // wrong-password alert.
        standIn.server.addContext("/gpsfly0/login.action", exchange -> {
            query[0] = exchange.getRequestURI().getRawQuery();
            StandInServer.send(exchange, 200, "application/json", "{\"message\":\"0\"}".getBytes(StandardCharsets.UTF_8));
        });
        assertEquals("用户名不存在或密码错误！", officeAlert("demo", "123456"));
        // getVerName reports the manifest's version name, the value the login query has to end
        // with.
        assertEquals("1.0", MainActivity.getVerName(RuntimeEnvironment.getApplication()));
        // The query is the assertion message, so a failure prints exactly what was sent.
        assertTrue(query[0], query[0].endsWith("&version=1.0"));
    }

    @Test
    public void aFailedRequestLetsTheUserLogInAgain() {
        // Login requests now fail without a body; the hit counter failWithoutBody returns is not
        // needed here.
        standIn.failWithoutBody("login");
        Activity unit = loginScreen(R.id.btzeren);
        type(unit, R.id.loginuname, "demo");
        type(unit, R.id.loginuname2, "水务局");
        type(unit, R.id.loginpsw, "123456");
        unit.findViewById(R.id.buttonlogin).performClick();
        // The toast appears only after the request returns, so the test polls instead of asserting
        // at once.
        waitUntil(() -> "登录失败，请检查网络后重试！".equals(ShadowToast.getTextOfLatestToast()));
        // The login button is enabled again after the failure, so the user can retry.
        assertTrue(unit.findViewById(R.id.buttonlogin).isEnabled());

        // The office logged in before: the relaunch logs in by itself, and fails.
        data().edit().putString("autoLogin", "yes").putString("userType", "ducha").putString("user1", "demo")
                .putString("psw1", "123456").commit();
        // Reset so the wait below cannot match the toast left from the first half.
        ShadowToast.reset();
        AppFlow.roles();
        Activity office = AppFlow.next();
        waitUntil(() -> "登录失败，请检查网络后重试！".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed automatic login, the office screen shows its button for a manual try.
        assertEquals(View.VISIBLE, office.findViewById(R.id.buttonlogin1).getVisibility());
    }

    @Test
    public void aPasswordWithUrlSignsIsSentWhole() {
        UserActivity office = AppFlow.loginAsOffice();
        // The password holds &, space, #, + and %, all meaningful in a URL. The list row and the
        // later unit login both see it unchanged.
        AppFlow.addAccount(office, false, "水务局", "a&b #1+%");
        // Tab 7 is the unit accounts list.
        ListView units = AppFlow.page(office, 7);
        waitUntil(() -> rows(units).size() == 1);
        assertTrue(rows(units).get(0), rows(units).get(0).startsWith("名称:水务局|密码:a&b #1+%,"));
        AppFlow.logout(office);
        AppFlow.loginAsUnit("demo", "水务局", "a&b #1+%");
    }

    @Test
    public void errorAnswersWithoutABodyCrashNoThread() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous handler is kept for the finally block. While the test runs, an uncaught
        // exception on any thread is collected instead of ending the run.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            standIn.failWithoutBody("getisvip");
            // The returned counters rise each time the action is requested.
            AtomicInteger version = standIn.failWithoutBody("getversion");
            AtomicInteger contacts = standIn.failWithoutBody("saveshouji");
            View set = AppFlow.settings(AppFlow.loginAsOffice());
            ((TextView) set.findViewById(R.id.etemail)).setText("sw@example.com");
            set.findViewById(R.id.btsaveshouji).performClick();
            // Both requests must have been served before the pause gives their answer handlers
            // time to throw.
            waitUntil(() -> version.get() > 0 && contacts.get() > 0);
            Thread.sleep(500);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // The checks, each its own case.

    static String officeAlert(String name, String psw) {
        // The office screen is the one the btducha role button opens.
        Activity login = loginScreen(R.id.btducha);
        type(login, R.id.login1uname, name);
        type(login, R.id.login1psw, psw);
        return alertAfter(() -> login.findViewById(R.id.buttonlogin1).performClick());
    }

    static String loginAlert(int role, String office, String name, String psw) {
        Activity login = loginScreen(role);
        type(login, R.id.loginuname, office);
        type(login, R.id.loginuname2, name);
        type(login, R.id.loginpsw, psw);
        // Returns the alert the click raised; the empty-field and forbidden-sign cases never reach
        // the server.
        return alertAfter(() -> login.findViewById(R.id.buttonlogin).performClick());
    }

    @Test
    public void officeEmptyField() {
        // A password of one space counts as empty, so the check works on trimmed input.
        assertEquals("名称和密码不能为空!", officeAlert("demo", " "));
        assertEquals("名称和密码不能为空!", officeAlert("", "123456"));
    }

    @Test
    public void officeForbiddenSigns() {
        assertEquals("用户名不能包含: _ 或~", officeAlert("demo_1", "123456"));
        assertEquals("用户名不能包含: _ 或~", officeAlert("demo~1", "123456"));
    }

    @Test
    public void officeWrongPasswordOrName() {
        assertEquals("用户名不存在或密码错误！", officeAlert("demo", "654321"));
        assertEquals("用户名不存在或密码错误！", officeAlert("nobody", "123456"));
        // Refused logins write no autoLogin flag.
        assertEquals("", data().getString("autoLogin", ""));
    }

    @Test
    public void unitEmptyField() {
        assertEquals("用户名和密码不能为空!", loginAlert(R.id.btzeren, "", "水务局", "123456"));
        assertEquals("用户名和密码不能为空!", loginAlert(R.id.btzeren, "demo", "", "123456"));
        assertEquals("用户名和密码不能为空!", loginAlert(R.id.btlingdao, "demo", "张市长", ""));
    }

    @Test
    public void unitAndLeaderForbiddenSigns() {
        assertEquals("用户名不能包含: _ 或~", loginAlert(R.id.btzeren, "demo_x", "水务局", "1"));
        assertEquals("用户名不能包含: _ 或~", loginAlert(R.id.btzeren, "demo", "水~务局", "1"));
        assertEquals("用户名不能包含: _ 或~", loginAlert(R.id.btlingdao, "demo", "张_市长", "1"));
    }

    @Test
    public void unitAndLeaderWrongPassword() {
        AppFlow.makeAccount(false, "水务局", "123456");
        assertEquals("用户名不存在或密码错误！", loginAlert(R.id.btzeren, "demo", "水务局", "1234567"));
        // The unit's credentials entered through the leader button are refused, so the two account
        // kinds are kept apart.
        assertEquals("用户名不存在或密码错误！", loginAlert(R.id.btlingdao, "demo", "水务局", "123456"));
    }
}
