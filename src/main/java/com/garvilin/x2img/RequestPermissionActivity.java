/*
 * Acts as the entry gate for storage access. If the permission is already held, the logo shows for
 * one second before the main activity opens. Otherwise the toolbar replaces the logo and
 * WRITE_EXTERNAL_STORAGE is requested. A grant informs the application class and then opens the
 * main activity.
 */
package com.garvilin.x2img;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garvilin.x2img.utils.AppUtils;

public class RequestPermissionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name) + " " + getString(R.string.need_permission));

        setContentView(R.layout.activity_request_permission);
        findViewById(R.id.common_toolbar).setVisibility(View.INVISIBLE);
        if (AppUtils.hasStoragePermission(this)) {
            // The Handler is created on the UI thread in onCreate, so the delayed switch also runs
            // there, 1000 ms later, with a fade between screens.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMainActivity();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 1000);
        } else {
            findViewById(R.id.common_toolbar).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_logo).setVisibility(View.GONE);
            setSupportActionBar((Toolbar) findViewById(R.id.common_toolbar));
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        // Request code 1 is the one onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 1);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the main activity does
        // not return here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1 : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    X2ImgApplication.onStoragePermissionGranted(this);
                    openMainActivity();
                } else if (grantResults.length == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    // A cancelled request with empty results, or a refusal, asks again. After
                    // "don't ask again" the system would refuse at once without a dialog, so the
                    // screen stays as it is.
                    requestStoragePermission();
                }
            }
        }
    }
}
