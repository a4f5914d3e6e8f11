/*
 * Entry screen that forwards to MainActivity: in onStart it either schedules the switch after
 * Config.splashTimeout milliseconds (when displaySplash is "1") or switches at once, and finishes
 * itself so back does not return to it. The delayed switch runs on a Handler whose pending
 * callbacks onStop removes, so leaving before the timeout cancels it, and a later onStart
 * schedules it again. A button opens a fixed web page in another app.
 */
package valretro.databasegdriveplayer.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    Context context = this;
    Activity activity = this;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Extras.updateStatusBar(activity);
        setContentView(R.layout.activity_splash);

        Button actionBtn = findViewById(R.id.actionBtnAppilix);
        try {
            actionBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.appilix.com")
                    ));
                }
            });
        }
        catch (Exception e) {

        }
    }

    public void setAsSplashScreen() {
        try {
            //Set as splash screen
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(context, MainActivity.class));
                    finish();
                }
            }, Integer.parseInt(Config.splashTimeout));
        }catch (Exception e) {
            // A non-numeric splashTimeout makes parseInt throw, so the switch happens at once
            // instead.
            startActivity(new Intent(context, MainActivity.class));
            finish();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        if (Config.displaySplash.contentEquals("1")) {
            setAsSplashScreen();
        }
        else {
            startActivity(new Intent(context, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
    }

}
