package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadetia.dubanzhushou.StandInRule.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExcelAndMessagesTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void exportsTheShownTasks() throws Exception {
        UserActivity office = login(R.id.btducha, "demo", "123456");
        addUnit(office, "水务局");
        addTask(office, "清理河道", "水务局");
        office.findViewById(R.id.ivexcel).performClick();
        Sheet sheet = Workbook.getWorkbook(new File(office.getFilesDir(), "myExcel.xls")).getSheet(0);
        assertEquals("工作要求", sheet.getCell(3, 0).getContents());
        assertEquals(2, sheet.getRows());
        assertEquals("清理河道", sheet.getCell(3, 1).getContents());
        assertEquals("demo_水务局;", sheet.getCell(6, 1).getContents());
        assertEquals("已成功生成Excel表格，可分享到微信。", lastSpoken());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    /** From the launcher: agree, pick the role, log in; the task screen once built. */
    private UserActivity login(int role, String name, String psw) {
        Activity xieyi = Robolectric.buildActivity(XieyiActivity2.class).setup().get();
        xieyi.findViewById(R.id.bttongyi).performClick();
        Activity main = next();
        main.findViewById(role).performClick();
        Activity login = next();
        int[] ids = role == R.id.btducha ? new int[]{R.id.login1uname, R.id.login1psw, R.id.buttonlogin1}
                : new int[]{R.id.loginuname2, R.id.loginpsw, R.id.buttonlogin};
        ((TextView) login.findViewById(ids[0])).setText(name);
        ((TextView) login.findViewById(ids[1])).setText(psw);
        login.findViewById(ids[2]).performClick();
        UserActivity user = next();
        waitUntil(() -> user.findViewById(R.id.ivexcel) != null);
        return user;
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

    private static void addUnit(UserActivity office, String unit) {
        ((TabLayout) office.findViewById(R.id.tablayout)).getTabAt(7).select();
        waitUntil(() -> office.findViewById(R.id.btadduser2) != null);
        office.findViewById(R.id.btadduser2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etinfoadduser2name)).setText(unit);
        ((TextView) d.findViewById(R.id.etinfoadduser2psw)).setText("123456");
        d.findViewById(R.id.btinfoadduser2).performClick();
        waitUntil(() -> !d.isShowing());
        ((TabLayout) office.findViewById(R.id.tablayout)).getTabAt(0).select();
    }

    private static void addTask(UserActivity office, String work, String unit) {
        waitUntil(() -> office.findViewById(R.id.buttonaddtask) != null);
        office.findViewById(R.id.buttonaddtask).performClick();
        Dialog task = ShadowDialog.getLatestDialog();
        ((TextView) task.findViewById(R.id.etgongzuoyaoqiu)).setText(work);
        task.findViewById(R.id.tvzerendanwei).performClick();
        Dialog units = ShadowDialog.getLatestDialog();
        ListView list = units.findViewById(R.id.lvadduser2);
        waitUntil(() -> list.getChildCount() > 0);
        ((TextView) list.getChildAt(0).findViewById(R.id.cbuser2forcheck)).performClick();
        units.findViewById(R.id.btcheckuser2).performClick();
        task.findViewById(R.id.btsubmittask).performClick();
        waitUntil(() -> !task.isShowing() && UserActivity.arrayTaskListForExcel != null
                && !UserActivity.arrayTaskListForExcel.isEmpty());
    }

    private static String lastSpoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getLastSpokenText();
    }
}
