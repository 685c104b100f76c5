/*
 * The one screen, built in code: the shared settings, a card per campaign with its own controls,
 * the replies and opt-outs, and a log at the bottom. Campaigns reach it through the static live
 * field, so their loops keep running while it is closed and update it while it is open. Pickers
 * answer through onActivityResult; pickFor remembers which card asked.
 */
package com.weltavio.textblast;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class MainActivity extends Activity {

    /** The screen while it exists, else null. */
    static MainActivity live;

    static final int PICK_PICTURE = 1, PICK_CSV = 2, PICK_EXPORT = 3;

    LinearLayout cards;
    TextView replies, log;
    String pickFor;                              // id of the campaign whose picker is open

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        live = this;
        if (saved != null) pickFor = saved.getString("pickFor");
        requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS}, 1);
        Campaign.loadAll(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);

        settings(root);
        Button add = button(root, "+ NEW CAMPAIGN", v -> card(Campaign.create(this, Campaign.DEFAULT_TEMPLATE)));
        setColor(add, "#2C3E50");
        cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.VERTICAL);
        root.addView(cards);
        showCards();
        replies = text(root, "");
        log = text(root, "");
    }

    @Override protected void onResume() {
        super.onResume();
        Store st = new Store(this);
        StringBuilder b = new StringBuilder("Replies · 🚫 " + st.optOutCount() + " opted out");
        for (String[] r : st.replies()) b.append('\n').append(r[0]).append("  ").append(pretty(r[1])).append(": ").append(r[2]);
        replies.setText(b);
        for (Campaign cp : Campaign.ALL) cp.ui();
    }

    @Override protected void onDestroy() {
        // Campaigns outlive the screen: they drop its views so the closed screen can be freed.
        if (live == this) {
            live = null;
            for (Campaign cp : Campaign.ALL) { cp.statsView = null; cp.startBtn = null; }
        }
        super.onDestroy();
    }

    /** The screen may be closed and rebuilt while a picker is open. */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("pickFor", pickFor);
    }

    /** The settings that every campaign's loop reads, shown with the defaults it falls back to. */
    void settings(LinearLayout root) {
        SharedPreferences s = new Store(this).settings();
        for (String[] f : new String[][]{{"Texts a day, all campaigns", "cap", "150"},
                {"Gap between texts, min (s)", "min", "30"}, {"Gap between texts, max (s)", "max", "60"}}) {
            LinearLayout row = row(root);
            text(row, f[0]);
            EditText e = new EditText(this);
            e.setInputType(InputType.TYPE_CLASS_NUMBER);
            e.setText(String.valueOf(s.getInt(f[1], Integer.parseInt(f[2]))));
            // An empty field or one that is not a number keeps the last saved value.
            e.addTextChangedListener(onEdit(t -> {
                try { s.edit().putInt(f[1], Integer.parseInt(t.trim())).apply(); } catch (NumberFormatException ignore) {}
            }));
            row.addView(e);
        }
        for (String[] f : new String[][]{{"Quiet hours (send 9:00–19:59 only)", "quiet"}, {"Campaigns take turns", "turns"}}) {
            CheckBox c = new CheckBox(this);
            c.setText(f[0]);
            c.setChecked(s.getBoolean(f[1], true));
            c.setOnCheckedChangeListener((v, on) -> s.edit().putBoolean(f[1], on).apply());
            root.addView(c);
        }
    }

    void showCards() {
        cards.removeAllViews();
        for (Campaign cp : Campaign.ALL) card(cp);
    }

    /** One campaign's card: name, stats, template, picture, and its controls. */
    void card(Campaign cp) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, 24, 0, 24);
        cards.addView(card);
        text(card, cp.name).setTextSize(20);
        cp.statsView = text(card, "");
        EditText t = new EditText(this);
        t.setText(cp.template);
        // Saved on every edit, so the next send uses it and it survives a restart.
        t.addTextChangedListener(onEdit(s -> { cp.template = s; Campaign.saveAll(this); }));
        card.addView(t);
        text(card, Mms.label(this, cp.id));

        LinearLayout row = row(card);
        cp.startBtn = button(row, "START", v -> { if (cp.running) cp.pause("Paused."); else cp.start(); });
        button(row, "PICTURE", v -> pick(cp, PICK_PICTURE, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")));
        row = row(card);
        button(row, "LOAD CSV", v -> pick(cp, PICK_CSV, new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/*")));
        button(row, "CONTACTS", v -> contacts(cp));
        row = row(card);
        button(row, "RESET", v -> { cp.reset(); cp.ui(); });
        button(row, "RETRY FAILED", v -> { new Store(this, cp.id).retryFailed(); cp.ui(); });
        row = row(card);
        button(row, "EXPORT", v -> pick(cp, PICK_EXPORT, new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv").putExtra(Intent.EXTRA_TITLE, cp.name + ".csv")));
        button(row, "DELETE", v -> { cp.delete(); showCards(); });
        cp.ui();
    }

    void pick(Campaign cp, int what, Intent i) {
        pickFor = cp.id;
        startActivityForResult(i, what);
    }

    @Override protected void onActivityResult(int what, int result, Intent data) {
        Campaign cp = Campaign.byId(pickFor);
        if (result != RESULT_OK || data == null || data.getData() == null || cp == null) return;
        Uri u = data.getData();
        try {
            if (what == PICK_PICTURE) {
                Mms.saveImage(this, u, cp.id);
                showCards();
            } else if (what == PICK_CSV) {
                try (InputStream in = getContentResolver().openInputStream(u)) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                    load(cp, b.toString("UTF-8"));
                }
            } else if (what == PICK_EXPORT) {
                try (OutputStream o = getContentResolver().openOutputStream(u)) {
                    o.write(new Store(this, cp.id).exportCsv().getBytes(StandardCharsets.UTF_8));
                }
                cp.log("Report saved to " + u);
            }
        } catch (Exception e) {
            cp.log("✗ " + e.getMessage());
        }
    }

    /** The phone's contacts as a Name,Phone list. */
    void contacts(Campaign cp) {
        StringBuilder csv = new StringBuilder("Name,Phone\n");
        try (Cursor c = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null)) {
            while (c.moveToNext())
                csv.append(Store.csvCell(c.getString(0))).append(',').append(Store.csvCell(c.getString(1))).append('\n');
        } catch (Exception e) {
            cp.log("✗ Can't read contacts: " + e.getMessage());
            return;
        }
        load(cp, csv.toString());
    }

    void load(Campaign cp, String csv) {
        int n = cp.load(csv);
        cp.log(n == 0 ? "No contacts with a valid number in that list; kept the old one." : "Loaded " + n + " contacts.");
        cp.ui();
    }

    /** Adds a line to the log at the bottom of the screen. */
    void addLog(String line) { log.append(log.length() == 0 ? line : "\n" + line); }

    void setColor(Button b, String hex) {
        b.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(hex)));
        b.setTextColor(Color.WHITE);
    }

    /** "+15551234567" as "(555) 123-4567"; anything else as it is. */
    static String pretty(String phone) {
        if (phone == null || !phone.matches("\\+1\\d{10}")) return phone;
        return "(" + phone.substring(2, 5) + ") " + phone.substring(5, 8) + "-" + phone.substring(8);
    }

    // ---------- small view helpers ----------

    TextView text(LinearLayout p, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        p.addView(t);
        return t;
    }

    Button button(LinearLayout p, String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setOnClickListener(l);
        // A card's buttons share their row's width.
        if (p.getOrientation() == LinearLayout.HORIZONTAL) b.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        p.addView(b);
        return b;
    }

    LinearLayout row(LinearLayout p) {
        LinearLayout r = new LinearLayout(this);
        p.addView(r);
        return r;
    }

    static TextWatcher onEdit(Consumer<String> f) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { f.accept(s.toString()); }
        };
    }
}
