package com.weltavio.textblast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

/** Test helper: starts the app as the launcher does, and reads and taps what its screen shows. */
final class Screen {
    private Screen() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Campaigns are static: forget those that an earlier test in this JVM loaded. Robolectric has
     * no phone SMS service, which SmsManager asks for its subscription, so a phone's is put in.
     */
    static void fresh() {
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (p, m, args) -> m.getName().equals("asBinder") ? new Binder()
                        : m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null));
        Campaign.ALL.clear();
        Campaign.loaded = false;
        Campaign.busy = null;
        Campaign.nextAt = 0;
    }

    /** Saves campaigns as the app does, with a contact list for each id that has one. */
    static void saved(String campaignsJson, String... idAndCsv) throws Exception {
        new Store(app()).settings().edit().putString("campaigns", campaignsJson).apply();
        for (int i = 0; i < idAndCsv.length; i += 2) write("list_" + idAndCsv[i] + ".csv", idAndCsv[i + 1]);
    }

    static File write(String name, String text) throws Exception {
        File f = new File(app().getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static ActivityController<? extends Activity> launch() throws Exception {
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, i).setup();
    }

    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The views that show exactly this text, one per card for a card's button. */
    static List<TextView> all(Activity a, String text) {
        List<TextView> out = new ArrayList<>();
        for (TextView t : texts(a.getWindow().getDecorView())) if (t.getText().toString().equals(text)) out.add(t);
        return out;
    }

    /** Taps the card's button with this text, then runs what the tap posted. */
    static void tap(Activity a, String text, int card) {
        all(a, text).get(card).performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String screen(Activity a) {
        StringBuilder b = new StringBuilder();
        for (TextView t : texts(a.getWindow().getDecorView())) b.append(t.getText()).append('\n');
        return b.toString();
    }
}
