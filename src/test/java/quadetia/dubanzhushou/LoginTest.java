package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quadetia.dubanzhushou.AppFlow.alertAfter;
import static quadetia.dubanzhushou.AppFlow.loginScreen;
import static quadetia.dubanzhushou.AppFlow.type;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;

/** The office's login (Login1Activity) and the unit / leader login (LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public StandInRule standIn = new StandInRule();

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

        AppFlow.roles();
        Activity login = AppFlow.next();
        assertTrue(login instanceof Login1Activity);
        assertEquals("ducha", AppFlow.user().getSharedPreferences("data", 0).getString("userType", null));
    }

    @Test
    public void unitMadeByTheOfficeLogsInAndRelaunches() {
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
        assertEquals("领导用户名", ((TextView) login.findViewById(R.id.uname2tips)).getText().toString());
        assertEquals("领导密码", ((TextView) login.findViewById(R.id.loginpswtips)).getText().toString());
        type(login, R.id.loginuname2, "张市长");
        type(login, R.id.loginpsw, "654321");
        login.findViewById(R.id.buttonlogin).performClick();
        AppFlow.user();
        SharedPreferences data = data();
        assertEquals("lingdao", data.getString("userType", null));
        assertEquals("张市长", data.getString("userlingdao", null));
        assertEquals("654321", data.getString("pswlingdao", null));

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
        assertEquals("密码修改成功！", alertAfter(() -> set.findViewById(R.id.btxiugaimima).performClick()));
        AppFlow.roles();
        Activity[] login = new Activity[1];
        assertEquals("用户名不存在或密码错误！", alertAfter(() -> login[0] = AppFlow.next()));
        assertEquals(View.VISIBLE, login[0].findViewById(R.id.buttonlogin1).getVisibility());
        type(login[0], R.id.login1psw, "abc123");
        login[0].findViewById(R.id.buttonlogin1).performClick();
        AppFlow.user();
    }

    @Test
    public void theVersionSentIsTheManifests() {
        String[] query = new String[1];
        standIn.server.addContext("/gpsfly0/login.action", exchange -> {
            query[0] = exchange.getRequestURI().getRawQuery();
            StandInServer.send(exchange, 200, "application/json", "{\"message\":\"0\"}".getBytes(StandardCharsets.UTF_8));
        });
        assertEquals("用户名不存在或密码错误！", officeAlert("demo", "123456"));
        assertEquals("1.0", MainActivity.getVerName(RuntimeEnvironment.getApplication()));
        assertTrue(query[0], query[0].endsWith("&version=1.0"));
    }

    // The checks, each its own case.

    static String officeAlert(String name, String psw) {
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
        return alertAfter(() -> login.findViewById(R.id.buttonlogin).performClick());
    }

    @Test
    public void officeEmptyField() {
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
        assertEquals("用户名不存在或密码错误！", loginAlert(R.id.btlingdao, "demo", "水务局", "123456"));
    }
}
