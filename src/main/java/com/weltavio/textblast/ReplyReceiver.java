/*
 * Records SMS replies from numbers the campaign has texted, and handles opt-out keywords. The
 * parts of a multipart message are joined into one body, and the sender goes through
 * Store.normalize. A reply is stored only if the sender already has a saved status or
 * Campaign.texted reports them. A body that matches a STOP keyword also marks the number as opted
 * out.
 */
package com.weltavio.textblast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ReplyReceiver extends BroadcastReceiver {
    private static final Set<String> STOP = new HashSet<>();
    static {
        for (String s : new String[]{"STOP", "STOPALL", "STOP ALL", "UNSUBSCRIBE", "CANCEL", "END",
                "QUIT", "OPT OUT", "OPTOUT", "REMOVE"}) STOP.add(s);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (msgs == null || msgs.length == 0) return;
        // Senders that are not US numbers, or are malformed, normalize to null and are ignored.
        String from = Store.normalize(msgs[0].getOriginatingAddress());
        if (from == null) return;
        StringBuilder body = new StringBuilder();
        for (SmsMessage m : msgs) body.append(m.getMessageBody());

        Store store = new Store(ctx);
        // Only count replies from numbers this campaign texted.
        if (store.status(from).isEmpty() && !Campaign.texted(ctx, from)) return;

        String text = body.toString().trim();
        store.addReply(from, text);
        // Only letters and spaces are kept, so "Stop!" becomes "STOP" and matches, while "stop
        // please" becomes "STOP PLEASE" and does not.
        String word = text.toUpperCase(Locale.US).replaceAll("[^A-Z ]", "").trim();
        if (STOP.contains(word)) store.optOut(from);
    }
}
