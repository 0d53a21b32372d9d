package quadetia.dubanzhushou;

import static org.robolectric.Shadows.shadowOf;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Launch the app as a user does and log in (needs a StandInRule in the test). */
public class AppFlow {
    /** Launcher → agreement (agreed when shown) → MainActivity, the role choice. */
    static MainActivity roles() {
        MainActivity.isqianan = false;
        Activity xieyi = Robolectric.buildActivity(XieyiActivity2.class).setup().get();
        if (!xieyi.isFinishing()) xieyi.findViewById(R.id.bttongyi).performClick();
        return next();
    }

    /** The login screen of a role (R.id.btducha, btzeren or btlingdao). */
    static Activity loginScreen(int role) {
        roles().findViewById(role).performClick();
        return next();
    }

    static UserActivity loginAsOffice() {
        return loginAsOffice("demo", "123456");
    }

    static UserActivity loginAsOffice(String name, String psw) {
        Activity login = loginScreen(R.id.btducha);
        type(login, R.id.login1uname, name);
        type(login, R.id.login1psw, psw);
        login.findViewById(R.id.buttonlogin1).performClick();
        return user();
    }

    static UserActivity loginAsUnit(String office, String unit, String psw) {
        return login(R.id.btzeren, office, unit, psw);
    }

    static UserActivity loginAsLeader(String office, String leader, String psw) {
        return login(R.id.btlingdao, office, leader, psw);
    }

    private static UserActivity login(int role, String office, String name, String psw) {
        Activity login = loginScreen(role);
        type(login, R.id.loginuname, office);
        type(login, R.id.loginuname2, name);
        type(login, R.id.loginpsw, psw);
        login.findViewById(R.id.buttonlogin).performClick();
        return user();
    }

    /** demo makes a unit (leader=false) or a leader on its pages, then logs out. */
    static void makeAccount(boolean leader, String name, String psw) {
        UserActivity office = loginAsOffice();
        addAccount(office, leader, name, psw);
        logout(office);
    }

    /** On the units page (7) or leaders page (8): add, wait until the dialog closes. */
    static void addAccount(UserActivity office, boolean leader, String name, String psw) {
        Dialog d = openAddDialog(office, leader, name, psw);
        d.findViewById(R.id.btinfoadduser2).performClick();
        waitUntil(() -> !d.isShowing());
    }

    static Dialog openAddDialog(UserActivity office, boolean leader, String name, String psw) {
        ListView list = page(office, leader ? 8 : 7);
        ((View) list.getParent()).findViewById(R.id.btadduser2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etinfoadduser2name)).setText(name);
        ((TextView) d.findViewById(R.id.etinfoadduser2psw)).setText(psw);
        return d;
    }

    /** The rows of a units/leaders list: "名称:…|密码:…". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvuser2itemname)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tvuser2itempsw)).getText());
        }
        return rows;
    }

    /** The office adds a task for a unit on its first page (add button, units checklist, submit). */
    static void addTask(UserActivity office, String work, String unit) {
        ((TabLayout) office.findViewById(R.id.tablayout)).getTabAt(0).select();
        waitUntil(() -> UserActivity.adapter.getItem(0).getView() != null);
        View page = UserActivity.adapter.getItem(0).getView();
        waitUntil(() -> page.findViewById(R.id.tvwating).getVisibility() == View.GONE);
        ListView tasks = page.findViewById(R.id.lvtasklist);
        int before = tasks.getAdapter().getCount();
        page.findViewById(R.id.buttonaddtask).performClick();
        Dialog task = ShadowDialog.getLatestDialog();
        ((TextView) task.findViewById(R.id.etgongzuoyaoqiu)).setText(work);
        task.findViewById(R.id.tvzerendanwei).performClick();
        Dialog units = ShadowDialog.getLatestDialog();
        ListView list = units.findViewById(R.id.lvadduser2);
        waitUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView box = list.getChildAt(i).findViewById(R.id.cbuser2forcheck);
            if (box.getText().toString().equals(unit)) box.performClick();
        }
        units.findViewById(R.id.btcheckuser2).performClick();
        task.findViewById(R.id.btsubmittask).performClick();
        // The list is reloaded on a worker thread (it also counts the units' tasks): wait until it shows the task.
        waitUntil(() -> !task.isShowing() && tasks.getAdapter().getCount() > before);
    }

    /** Selects a tab of the office's screen; the units/leaders list of page 7/8. */
    static ListView page(UserActivity office, int tab) {
        ((TabLayout) office.findViewById(R.id.tablayout)).getTabAt(tab).select();
        waitUntil(() -> UserActivity.adapter.getItem(tab).getView() != null);
        return UserActivity.adapter.getItem(tab).getView().findViewById(R.id.user2listView);
    }

    /** The settings button: the ManagerFragment's view. */
    static View settings(UserActivity user) {
        user.findViewById(R.id.ibset).performClick();
        waitUntil(() -> UserActivity.adapter.getItem(0).getView() != null);
        return UserActivity.adapter.getItem(0).getView();
    }

    /** Settings → 退出登录 → MainActivity with exit (built: it closes). */
    static MainActivity logout(UserActivity user) {
        settings(user).findViewById(R.id.btexit).performClick();
        return next();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Runs the action, waits for a new dialog and returns its message. */
    static String alertAfter(Runnable action) {
        Dialog old = ShadowDialog.getLatestDialog();
        action.run();
        waitUntil(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing());
        return message(ShadowDialog.getLatestDialog());
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static UserActivity user() {
        UserActivity user = next();
        waitUntil(() -> user.findViewById(R.id.tablayout) != null);
        return user;
    }

    /** Builds the activity started next (waits for it). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next() {
        Intent[] intent = new Intent[1];
        // Intents without a component (the permission request) are passed over.
        waitUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && intent[0].getComponent() != null);
        try {
            Class<T> c = (Class<T>) Class.forName(intent[0].getComponent().getClassName());
            return Robolectric.buildActivity(c, intent[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
