/*
 * Cancel handler for the close-game dialog; dismissing it keeps the current game page open.
 */
package com.elrelio.dm.activity;

import android.content.DialogInterface;

public final class DismissGameDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
