/*
 * Takes the SENT results that Campaign.send asks for, one per SMS part or one per picture text,
 * and hands each to its campaign's onSent. Declared in the manifest, so results still arrive while
 * the screen is closed or after the process was restarted.
 */
package com.weltavio.textblast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SentReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        Campaign.loadAll(ctx);
        Campaign cp = Campaign.byId(i.getStringExtra("camp"));
        if (cp == null) return;                  // the campaign was deleted while its send was out
        int code = getResultCode();
        cp.onSent(i.getStringExtra("phone"), code == Activity.RESULT_OK,
                (i.getBooleanExtra("mms", false) ? "picture text" : "text") + " not sent (error " + code + ")");
    }
}
