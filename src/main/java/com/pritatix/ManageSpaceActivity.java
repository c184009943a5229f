/*
 * Finishes at once on creation, so launching it shows no screen at all.
 */
package com.pritatix;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

}
