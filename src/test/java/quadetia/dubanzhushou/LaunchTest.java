/*
 * Drives the app's first screens under Robolectric and checks where each one leads. launch()
 * starts whatever activity the manifest marks as launcher, and nextActivity() reads which activity
 * a screen started. The tests share state through the "data" preferences and the static
 * LoginActivity.islingdao. Because of that shared state, an agreement stored by one launch changes
 * what the next launch does.
 */
package quadetia.dubanzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agreement screen and the role choice. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static Activity launch() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Resolving the launcher through the package manager checks the manifest entry instead of
        // trusting a class name.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(XieyiActivity2.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume, so any redirect made while the screen opens is
        // already queued on the shadow.
        return Robolectric.buildActivity(XieyiActivity2.class, launcher).setup().get();
    }

    static String nextActivity(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls read
        // successive starts. With none queued, it returns null and this line throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void agreeingOpensMainAndLaterLaunchesSkipTheAgreement() {
        Activity xieyi = launch();
        xieyi.findViewById(R.id.bttongyi).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(xieyi));
        assertTrue(xieyi.isFinishing());

        // This launch finds the stored agreement and forwards without a click.
        Activity again = launch();
        assertEquals(MainActivity.class.getName(), nextActivity(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void disagreeingClosesWithoutStoring() {
        Activity xieyi = launch();
        xieyi.findViewById(R.id.btbutongyi).performClick();
        assertTrue(xieyi.isFinishing());
        assertEquals("", DataUtils.getdata("hastongyi?", xieyi));
        // A fresh launch stays open, so the refusal left nothing that skips the screen.
        assertFalse(launch().isFinishing());
    }

    @Test
    public void fromTheSettingsOnlyOkShows() {
        // With the agreement stored, a plain launch would forward at once; the "isqidong" extra is
        // what keeps this screen open.
        DataUtils.setdata("hastongyi?", "同意", (MyApplication) RuntimeEnvironment.getApplication());
        Bundle data = new Bundle();
        data.putString("isqidong", "设置");
        Activity xieyi = Robolectric.buildActivity(XieyiActivity2.class,
                new Intent().putExtra("data", data)).setup().get();
        assertEquals(View.GONE, xieyi.findViewById(R.id.bttongyi).getVisibility());
        assertEquals(View.VISIBLE, xieyi.findViewById(R.id.btok).getVisibility());
        assertFalse(xieyi.isFinishing());
    }

    @Test
    public void eachRoleOpensItsLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btducha).performClick();
        assertEquals(Login1Activity.class.getName(), nextActivity(main));
        // Both clicks queue their intents on the same activity, and each nextActivity call takes
        // the next one in order.
        main.findViewById(R.id.btzeren).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(main));
        assertFalse(LoginActivity.islingdao);
        main.findViewById(R.id.btlingdao).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(main));
        assertTrue(LoginActivity.islingdao);
    }

    @Test
    public void autoLoginGoesToTheSavedRolesLoginAndExitCloses() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("data", 0).edit().putString("autoLogin", "yes").putString("userType", "lingdao").commit();
        // Cleared first so the check below shows the saved "lingdao" type set it, not an earlier
        // test.
        LoginActivity.islingdao = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextActivity(main));
        assertTrue(LoginActivity.islingdao);

        // Only create() runs, so the "exit" extra is handled while the activity is created.
        MainActivity exit = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("exit", true)).create().get();
        assertTrue(exit.isFinishing());
    }
}
