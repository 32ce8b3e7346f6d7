/*
 * A DialogFragment that shows the app name and a version line. createDialog passes the version
 * through the fragment's arguments Bundle, and onCreateDialog reads it back to fill the
 * R.string.version format.
 */
package com.tellavan.iothouse.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.tellavan.iothouse.R;

/**
 * Names the app and the version it is given.
 */
@SuppressWarnings("deprecation")
public class AboutUsDialog extends DialogFragment {

    public static void createDialog(FragmentManager manager, String version) {
        AboutUsDialog dialog = new AboutUsDialog();
        Bundle args = new Bundle();
        args.putString("version", version);
        // Arguments are kept by the framework when it recreates the fragment, for example after
        // rotation, so the version is not lost.
        dialog.setArguments(args);
        dialog.show(manager, "about");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; AlertDialog dismisses itself on any button click.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.version, getArguments().getString("version")))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
