package quadetia.dubanzhushou;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Role choice: the supervising office, a responsible unit or a leader. With autoLogin on it goes on to
 * the saved role's login; an "exit" extra closes the app.
 */
public class MainActivity extends AppCompatActivity {
    /** Set for the special customer; it unlocks sections and other paid parts. */
    public static boolean isqianan;
    /** The software name sent with the version check. */
    public static String ruanjian = "督查软件";
    /** Whom to contact for the full version. */
    public static String weileiinfos = "软件作者";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("exit", false)) {
            finishAffinity();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.btducha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, Login1Activity.class));
            }
        });
        findViewById(R.id.btzeren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogin(false);
            }
        });
        findViewById(R.id.btlingdao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogin(true);
            }
        });
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        if (sp.getString("autoLogin", "no").equals("yes")) {
            String userType = sp.getString("userType", "");
            if (userType.equals("ducha")) {
                startActivity(new Intent(this, Login1Activity.class));
            } else if (userType.equals("zeren") || userType.equals("lingdao")) {
                openLogin(userType.equals("lingdao"));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("exit", false)) finishAffinity();
    }

    private void openLogin(boolean lingdao) {
        LoginActivity.islingdao = lingdao;
        startActivity(new Intent(this, LoginActivity.class));
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** True on an emulator, judged from the build's fields. */
    public static boolean getIsmoniqi(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }
}
