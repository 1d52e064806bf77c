/*
 * Test screen whose upgrade handler starts UpgradeService with a fixed server-name extra and an
 * upgrade action.
 */
package com.pelvaro.work.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.tellelin.R;
import com.tellelin.service.UpgradeService;

public class TestWorxHomeActivity extends FragmentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_worx_home);
    }

    /**
     * The public method with a single View parameter has the form Android uses for onClick
     * handlers declared in layouts.
     */
    public void upgrade(View view) {
        Intent upgradeIntent = new Intent(this, UpgradeService.class);
        upgradeIntent.putExtra("com.tellelin.extra.servername", "https://server.example/zdm");
        upgradeIntent.setAction("com.tellelin.action.upgarde");
        startService(upgradeIntent);
    }
}
