/*
 * Confirm handler for the exit dialog, which ends the whole process with status 0 rather than a
 * single activity.
 */
package com.elrelio.dm.activity;

import android.content.DialogInterface;

public final class ExitAppClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        System.exit(0);
    }
}
