// Stand-in for the USB fingerprint reader SDK's debug menu screen (com.norlezo.DevelopMenu, part of the SDK not
// here): the host that DevelopMenuFragment casts its context to, with the two members the fragment calls.
package com.norlezo;

import androidx.fragment.app.FragmentActivity;

public abstract class DevelopMenu extends FragmentActivity {

    /** Lets the user pick a file for the preference with this key. */
    public abstract void showFileChooser(String key);

    /** Runs the liveness check on every image of the pictures folder. */
    public abstract void doLfdFromFolder();
}
