/*
 * Shows the agreement text. On a normal launch, it goes straight to MainActivity if "hastongyi?"
 * holds "同意"; otherwise it offers agree and disagree buttons, and agreeing stores that value
 * before opening MainActivity. When the "data" bundle carries a non-empty "isqidong", only an OK
 * button that closes the screen is shown, and the stored value is not checked.
 */
package quadetia.dubanzhushou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class XieyiActivity2 extends AppCompatActivity {
    Button bttongyi, btbutongyi, btok;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String isqidong = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
        bttongyi = findViewById(R.id.bttongyi);
        btbutongyi = findViewById(R.id.btbutongyi);
        btok = findViewById(R.id.btok);



        // getBundleExtra returns null when there is no "data" bundle; the resulting exception is
        // caught and isqidong stays "".
        try {
            isqidong = getIntent().getBundleExtra("data").getString("isqidong");
        } catch (Exception e) {
            //没有参数时按空处理
        }
        if (isqidong==null) isqidong="";
        if (isqidong.length() == 0) {//没有isqidong参数时显示同意/不同意按钮，否则只显示确定按钮
            bttongyi.setVisibility(View.VISIBLE);
            btbutongyi.setVisibility(View.VISIBLE);
            btok.setVisibility(View.GONE);
        } else {
            bttongyi.setVisibility(View.GONE);
            btbutongyi.setVisibility(View.GONE);
            btok.setVisibility(View.VISIBLE);
        }



        // Calling finish after startActivity means Back does not return to this screen.
        if (DataUtils.getdata("hastongyi?", XieyiActivity2.this).equals("同意") && isqidong.length() == 0) {
            //已经同意过，直接进入主页MainActivity
            startActivity(new Intent(XieyiActivity2.this, MainActivity.class));
            finish();
        }

        bttongyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//同意
                DataUtils.setdata("hastongyi?", "同意",  XieyiActivity2.this);
                Intent intent = new Intent(XieyiActivity2.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btbutongyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//不同意
                // Closes without storing anything.
                finish();
            }
        });
        btok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//确定
                finish();
            }
        });
    }
}
