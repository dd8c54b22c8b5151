/*
 * Close button handler for the exit-app dialog; dismissing the dialog leaves the app running.
 */
package com.elrelio.dm.activity;

import android.content.DialogInterface;

public final class DismissExitDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
