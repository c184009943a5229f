/*
 * Lets the user choose whether photos sync over Wi-Fi only or over Wi-Fi and mobile data, shown as
 * two checkboxes kept mutually exclusive. onCreate reads the stored preference and checks the
 * matching box; tapping a container row stores the new choice and sets both boxes together through
 * setOverWifiOnlyChecked.
 */
package com.pritatix;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.pritatix.utils.AppUtils;

public class DataUsageActivity extends BaseActivity implements View.OnClickListener
{
    private CheckBox overWifiMobileCheckBox;
    private CheckBox overWifiCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage);
        findViewById(R.id.over_wifi_mobile_container).setOnClickListener(this);
        findViewById(R.id.over_wifi_container).setOnClickListener(this);
        overWifiMobileCheckBox = (CheckBox) findViewById(R.id.over_wifi_mobile_checkbox);
        overWifiCheckBox = (CheckBox) findViewById(R.id.over_wifi_checkbox);
        boolean isSyncOverWifiOnly = AppUtils.isSyncPhotosOverWifiOnly(this);
        setOverWifiOnlyChecked(isSyncOverWifiOnly);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean toReturn;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The action bar home button behaves like the back key.
                super.onBackPressed();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.over_wifi_mobile_container:
                // Acts only when this option is not already selected, so tapping the current
                // choice rewrites nothing.
                if (!overWifiMobileCheckBox.isChecked())
                {
                    setOverWifiOnlyChecked(false);
                    AppUtils.setSyncPhotosOverWifiOnly(this, false);
                }
                break;
            case R.id.over_wifi_container:
                // Selecting Wi-Fi only stores true; the mobile option above stores false.
                if(!overWifiCheckBox.isChecked())
                {
                    setOverWifiOnlyChecked(true);
                    AppUtils.setSyncPhotosOverWifiOnly(this, true);
                }
        }
    }

    /**
     * Always leaves exactly one box checked: true checks the Wi-Fi-only box, false checks the
     * Wi-Fi-and-mobile box.
     */
    private void setOverWifiOnlyChecked(boolean wifiOnly)
    {
        overWifiCheckBox.setChecked(wifiOnly);
        overWifiMobileCheckBox.setChecked(!wifiOnly);
    }
}
