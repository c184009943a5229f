/*
 * Base fragment that ties a RoboSpice SpiceManager for PritatixSpiceService to the fragment's
 * started lifetime and offers Crouton message helpers. The manager starts in onStart and is asked
 * to stop in onStop. Every makeCrouton overload ends in the String-and-Style form, with Style.INFO
 * as the default.
 */
package com.pritatix.fragment;

import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;
import com.pritatix.network.PritatixSpiceService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * 
 * Fragment基类，管理SpiceManager 和 Crouton
 *
 */
public class BaseFragment extends Fragment {

    private SpiceManager spiceManager = new SpiceManager(PritatixSpiceService.class);

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Package-private, so only classes in this package can send requests through the shared
     * manager.
     */
    SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**  显示一条Crouton信息 */
    
    public void makeCrouton(int text) {
        makeCrouton(text, Style.INFO);
    }

    public void makeCrouton(String text) {
        makeCrouton(text, Style.INFO);
    }

    public void makeCrouton(int text, Style style) {
        // getString resolves the resource id, so text must name an existing string resource.
        makeCrouton(getString(text), style);
    }

    public void makeCrouton(String text, Style style) {
        Crouton.makeText(getActivity(), text, style).show();
    }
}
