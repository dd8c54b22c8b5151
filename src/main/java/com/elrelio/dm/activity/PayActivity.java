/*
 * Opens the url in the data bundle of its start intent through a VIEW intent, then closes itself
 * at once. Any exception, such as a missing bundle or no app to handle the link, instead shows a
 * toast saying WeChat is not installed before finishing.
 */
package com.elrelio.dm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PayActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            String url = getIntent().getBundleExtra("data").getString("url");
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "未安装微信", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
