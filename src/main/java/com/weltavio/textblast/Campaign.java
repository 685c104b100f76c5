/*
 * Runs SMS or picture-text campaigns. Each campaign walks its contact list, fills its template for
 * one contact and sends one message at a time, then records the outcome by phone number in its own
 * preferences file. All campaigns live in the static ALL list, which is rebuilt once from the JSON
 * "campaigns" setting and rewritten whenever one is added or removed. Each loop is a chain of
 * posts on one main-thread handler. sendNext picks a contact and claims the shared line, and send
 * hands the message to SmsManager or Mms. onSent collects the SENT results, and finish records the
 * outcome, releases the line with a random gap and schedules the next tick.
 */
package com.weltavio.textblast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** One campaign: its own template, own contact list, own independent sending loop, own progress book. */
public class Campaign {

    final Store store;                           // shared settings, opt-outs and today's sent count
    final Context ctx;
    final String id;
    String name, template;
    List<Store.Contact> contacts = new ArrayList<>();
    final SharedPreferences status;              // phone -> "sent|time" / "failed: reason|time" (per campaign)
    final Random rnd = new Random();
    /**
     * Static and bound to the main looper, so every campaign's ticks, timeouts and card updates
     * run one at a time on the main thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    boolean running = false;
    int fails = 0;
    String pendingPhone = null;                  // at most one keeps waiting for its send callbacks
    /**
     * parts is how many SENT callbacks the message in flight expects: one per SMS part, or 1 for a
     * picture text. partsDone counts those received so far.
     */
    int parts = 0, partsDone = 0;
    boolean pendingFailed = false;
    String pendingError = "";
    /**
     * Each broadcast takes a fresh request code, so two outstanding PendingIntents never collapse
     * into one under FLAG_UPDATE_CURRENT with overwritten extras.
     */
    static int seq = 500000;

    TextView statsView;                          // this campaign's own card outputs
    Button startBtn;

    Campaign(Context c, String id, String name, String template) {
        this.ctx = c.getApplicationContext();
        this.store = new Store(this.ctx);
        this.id = id;
        this.name = name;
        this.template = template;
        this.status = ctx.getSharedPreferences("status_" + id, Context.MODE_PRIVATE);
        // The contact list is kept in a private file named after the id. With no file, the
        // campaign starts with an empty list.
        String csv = readFile("list_" + id + ".csv");
        if (csv != null) contacts = Store.parseContacts(csv);
    }

    // ---------- the list of campaigns (persisted in the global "campaigns" setting) ----------

    static final List<Campaign> ALL = new ArrayList<>();
    /**
     * Set before parsing, so loadAll runs once per process even if the saved JSON is unreadable.
     * An entry without an id throws, and loading stops there, keeping only the campaigns read
     * before it.
     */
    static boolean loaded = false;

    /** The template of a saved campaign that has none, and of each new one. */
    static final String DEFAULT_TEMPLATE =
            "[Hi|Hey] {First}! [This is|It's] Alex [w/|at] Sample Wireless. [Hiring now|Now hiring]! [Apply free|Apply today] at hiring.example. Need a phone or home WiFi? [Reply|Text] PHONE or WIFI. STOP to opt out";

    static synchronized void loadAll(Context c) {
        if (loaded) return;
        loaded = true;
        try {
            JSONArray arr = new JSONArray(new Store(c).settings().getString("campaigns", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                ALL.add(new Campaign(c, o.getString("id"), o.optString("name", "Campaign"),
                        o.optString("template", DEFAULT_TEMPLATE)));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Only id, name and template are saved here. Contacts stay in each list file and outcomes in
     * each status preferences file.
     */
    static void saveAll(Context c) {
        JSONArray arr = new JSONArray();
        for (Campaign cp : ALL)
            try { arr.put(new JSONObject().put("id", cp.id).put("name", cp.name).put("template", cp.template)); } catch (Exception ignore) {}
        new Store(c).settings().edit().putString("campaigns", arr.toString()).apply();
    }

    static Campaign create(Context c, String template) {
        // The id is the current time in milliseconds written in base 36. It also names the
        // campaign's list, status and picture files.
        String id = Long.toString(System.currentTimeMillis(), 36);
        // The number is the count plus two: with one loaded campaign, the new one is named
        // Campaign 3.
        Campaign cp = new Campaign(c, id, "Campaign " + (ALL.size() + 2), template);
        ALL.add(cp);
        saveAll(c);
        return cp;
    }

    static Campaign byId(String id) {
        for (Campaign cp : ALL) if (cp.id.equals(id)) return cp;
        return null;
    }

    /** True if this number already has a status in ANY saved campaign. */
    static boolean texted(Context c, String phone) {
        // Reads the saved id list rather than ALL, so it works before loadAll. A status entry of
        // any kind, failed included, counts as texted.
        try {
            JSONArray arr = new JSONArray(new Store(c).settings().getString("campaigns", "[]"));
            for (int i = 0; i < arr.length(); i++)
                if (c.getSharedPreferences("status_" + arr.getJSONObject(i).getString("id"),
                        Context.MODE_PRIVATE).contains(phone)) return true;
        } catch (Exception ignore) {}
        return false;
    }

    void delete() {
        // Pausing first cancels this campaign's queued tick, so no send starts after its files are
        // gone.
        pause(null);
        // Without this, other campaigns would wait out the five-minute expiry in claim.
        synchronized (Campaign.class) { if (id.equals(busy)) busy = null; } // free the line turn if we held it
        Mms.remove(ctx, id);
        ALL.remove(this);
        status.edit().clear().apply();
        new File(ctx.getFilesDir(), "list_" + id + ".csv").delete();
        saveAll(ctx);
    }

    // ---------- contacts ----------

    int load(String csv) {
        List<Store.Contact> nc = Store.parseContacts(csv);
        // A CSV that yields no contacts returns 0 and leaves the current list and file untouched.
        if (nc.isEmpty()) return 0;
        // Statuses are kept across list changes, so numbers already texted that appear on the new
        // list are skipped.
        if (running) pause("Paused for new list.");
        writeFile("list_" + id + ".csv", csv);
        contacts = nc;
        return nc.size();
    }

    String st(String phone) { return status.getString(phone, ""); }

    boolean done(String phone) {
        String s = st(phone);
        // A timeout's "sent? ..." entry also begins with "sent", so unconfirmed contacts count as
        // done and as sent in stats. Only reset clears these entries.
        return s.startsWith("sent") || s.startsWith("failed");
    }

    void reset() { status.edit().clear().apply(); }

    /**
     * Takes the first contact in list order that has no outcome, is not opted out and is not the
     * one still awaiting callbacks. Returns null when none remain.
     */
    Store.Contact next() {
        for (Store.Contact c : contacts)
            if (!done(c.phone) && !store.optedOut(c.phone) && !c.phone.equals(pendingPhone)) return c;
        return null;
    }

    /**
     * An opted-out contact with an outcome is counted both as opted out and as sent or failed, but
     * it is never counted as left.
     */
    String stats() {
        int sent = 0, failed = 0, left = 0, opted = 0;
        for (Store.Contact c : contacts) {
            String s = st(c.phone);
            boolean o = store.optedOut(c.phone);
            if (o) opted++;
            if (s.startsWith("sent")) sent++;
            else if (s.startsWith("failed")) failed++;
            else if (!o) left++;
        }
        return (running ? "▶ Running · " : "⏸ Paused · ") + contacts.size() + " on list\n"
                + "✓ " + sent + " sent   ✗ " + failed + " failed   ⏳ " + left + " left   🚫 " + opted + " opted out";
    }

    void log(String m) { MainActivity a = MainActivity.live; if (a != null) a.addLog("[" + name + "] " + m); }

    void ui() {
        if (statsView != null) statsView.setText(stats());
        MainActivity a = MainActivity.live;
        if (startBtn != null && a != null) {
            startBtn.setText(running ? "PAUSE" : "START");
            a.setColor(startBtn, running ? "#E67E22" : "#1DB954");
        }
    }

    // ---------- the loop (the ONE shared phone line is reserved while sending) ----------

    // Campaigns TAKE TURNS on the phone's line: it is granted to one campaign at a time, with a
    // spacing gap after each send + a lock timeout (a loop that dies can't stall the other job
    // forever). Toggle it via the "turns" setting.
    static String busy = null;
    /**
     * busySince dates the current hold for the five-minute expiry. nextAt is the earliest time the
     * next claim may succeed.
     */
    static long busySince = 0;
    static long nextAt = 0;

    static boolean turns(Context c) { return new Store(c).settings().getBoolean("turns", true); }

    /** 0 = you hold the line, go now (call release() when the send ends). else = check back in N ms. */
    static long claim(Context c, String who) {
        synchronized (Campaign.class) {
            if (!turns(c)) return 0;
            // A hold older than five minutes is dropped, so a loop that never reaches release
            // cannot block the others forever.
            if (busy != null && System.currentTimeMillis() - busySince > 5 * 60_000) busy = null;
            if (busy != null && !busy.equals(who)) return 3000;            // someone else has the line
            long wait = nextAt - System.currentTimeMillis();
            // Example: a release at time T with a 40 s gap sets nextAt to T+40000, so a claim at
            // T+15000 returns 25000.
            if (wait > 0) return wait;                                      // inside the gap after the last send
            busy = who;
            busySince = System.currentTimeMillis();
            return 0;
        }
    }

    /**
     * Shares the class lock with claim. The gap is set even if another campaign holds the line,
     * and it is skipped entirely when turns is off.
     */
    static synchronized void release(Context c, String who, long gapMs) {
        if (who.equals(busy)) busy = null;
        if (turns(c)) nextAt = System.currentTimeMillis() + gapMs;
    }

    void start() {
        // An empty list returns early, so no keep-alive service is started.
        if (contacts.isEmpty()) { log("Load a list first (CSV or phone contacts)."); return; }
        running = true;
        fails = 0;
        log("▶ Started. Runs at the same time as your other campaigns.");
        KeepAliveService.start(ctx);   // keep this job alive even with screen off / in background / phone locked
        // Removing before posting keeps at most one tick queued when START is pressed on a running
        // campaign.
        handler.removeCallbacks(tick);
        handler.post(tick);
        ui();
    }

    void pause(String reason) {
        running = false;
        handler.removeCallbacks(tick);
        // The keep-alive service goes with the last running loop, whatever paused it.
        if (ALL.stream().noneMatch(cp -> cp.running)) KeepAliveService.stop(ctx);
        if (reason != null) log("⏸ " + reason);
        ui();
    }

    /**
     * Kept as fields so removeCallbacks can cancel exactly this campaign's tick or timeout.
     */
    final Runnable tick = this::sendNext;
    final Runnable timeout = () -> finish(false, "no response from phone (timeout)");

    void sendNext() {
        if (!running) return;
        // While the last send's callbacks are outstanding, the loop checks again every five
        // seconds instead of sending.
        if (pendingPhone != null) { handler.postDelayed(tick, 5000); return; }

        SharedPreferences s = store.settings();
        // Quiet hours are on by default. Outside 9:00 to 19:59 local time, the loop rechecks every
        // ten minutes without pausing.
        if (s.getBoolean("quiet", true)) {
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (h < 9 || h >= 20) { handler.postDelayed(tick, 600_000); return; }
        }
        int cap = s.getInt("cap", 150);
        if (store.sentToday() >= cap) { pause("Daily limit (" + cap + ", shared by all campaigns) reached. Tap START tomorrow."); return; }

        Store.Contact c = next();
        if (c == null) { pause("✅ Done – everyone on this list has been texted."); return; }

        // Only one campaign at a time gets the phone's line (picture text or not).
        long wait = claim(ctx, id);
        // Polls at most a minute out, plus 200 ms. Example: a 25000 ms wait posts at 25200 ms, and
        // a 90000 ms wait posts at 60200 ms.
        if (wait > 0) { handler.postDelayed(tick, Math.min(wait, 60_000) + 200); return; }

        String msg = Store.build(template, c, rnd);
        send(c.phone, msg, c.name);
    }

    /** Send one text (or, when this campaign has a picture attached, one multimedia/picture text). */
    void send(String phone, String msg, String who) {
        try {
            SmsManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ctx.getSystemService(SmsManager.class) : SmsManager.getDefault();
            ArrayList<String> parts = sm.divideMessage(msg);
            ArrayList<PendingIntent> sentIs = new ArrayList<>();
            // One SENT PendingIntent per part, each tagged with the phone and campaign id so the
            // result can be routed back to onSent.
            for (int i = 0; i < parts.size(); i++) {
                Intent sent = new Intent("com.weltavio.textblast.SENT").setPackage(ctx.getPackageName())
                        .putExtra("phone", phone).putExtra("camp", id);
                sentIs.add(PendingIntent.getBroadcast(ctx, ++seq, sent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            if (Mms.has(ctx, id)) {
                // This campaign texts a PICTURE: one MMS, confirmed by a single callback.
                pendingPhone = phone; this.parts = 1; partsDone = 0; pendingFailed = false; pendingError = "";
                log("→ " + who + " " + MainActivity.pretty(phone) + " (picture text)");
                PendingIntent mmsSent = PendingIntent.getBroadcast(ctx, ++seq, new Intent("com.weltavio.textblast.SENT")
                                .setPackage(ctx.getPackageName()).putExtra("phone", phone).putExtra("camp", id)
                                .putExtra("mms", true),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Mms.send(ctx, phone, msg, id, mmsSent, seq);
                // Picture texts get three minutes before the timeout records them as unconfirmed;
                // plain texts get 90 seconds.
                handler.postDelayed(timeout, 180_000);
                return;
            }
            // Setting pendingPhone before sending makes next skip this contact and makes sendNext
            // wait for its callbacks.
            pendingPhone = phone; this.parts = parts.size(); partsDone = 0; pendingFailed = false; pendingError = "";
            log("→ " + who + " " + MainActivity.pretty(phone));
            if (parts.size() == 1) sm.sendTextMessage(phone, null, msg, sentIs.get(0), null);
            else sm.sendMultipartTextMessage(phone, null, parts, sentIs, null);
            handler.postDelayed(timeout, 90_000);
        } catch (Exception e) {
            // Set so finish does not return early: it records the failure, counts it toward the
            // three-failure stop and releases the line.
            pendingPhone = phone;
            finish(false, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    void onSent(String phone, boolean ok, String err) {
        // Callbacks for any other number are ignored, including late ones after a timeout.
        if (phone == null || !phone.equals(pendingPhone)) return;
        if (!ok) { pendingFailed = true; pendingError = err; }
        partsDone++;
        // Example: a three-part text needs three callbacks. If the second reports an error, the
        // third triggers finish(false, that error).
        if (partsDone >= parts) finish(!pendingFailed, pendingError);
    }

    void finish(boolean ok, String errMsg) {
        // Cancelling the timeout first stops it from later finishing a newer send.
        handler.removeCallbacks(timeout);
        String phone = pendingPhone;
        pendingPhone = null;
        // A second finish for the same send finds pendingPhone cleared and returns here without
        // releasing the line again.
        if (phone == null) return;
        String t = Store.now();
        if (!ok && "no response from phone (timeout)".equals(errMsg)) {
            // No confirmation: marking it failed would let it be retried and double-text this
            // person, so it is recorded as "sent?" and counted toward today's total.
            status.edit().putString(phone, "sent? (no confirmation)|" + t).apply();
            store.bumpToday();
            log("   ? no confirmation, counted as sent (won't be retried)");
        } else if (ok) {
            status.edit().putString(phone, "sent|" + t).apply();
            store.bumpToday();
            fails = 0;
        } else {
            status.edit().putString(phone, "failed: " + errMsg + "|" + t).apply();
            fails++;
            log("   ✗ failed – " + errMsg);
        }
        ui();

        SharedPreferences s = store.settings();
        // Gap bounds are in seconds: the minimum is at least 5, and the maximum at least the
        // minimum. Example: min 30, max 60 gives 30 to 60 s; min 3, max 2 gives exactly 5 s.
        int min = Math.max(5, s.getInt("min", 30)), max = Math.max(min, s.getInt("max", 60));
        int gap = min + rnd.nextInt(max - min + 1);
        // The spacing gap is reserved after the send, so other campaigns
        // wait their turn before using the line.
        release(ctx, id, (long) gap * 1000);
        if (!running) return;
        // fails resets on every success, so only three failures in a row stop the loop.
        if (fails >= 3) { pause("Stopped after 3 failures in a row. Check signal / carrier, then START again."); return; }
        // With turns on, claim() enforces the gap, so just check back soon.
        long dly = turns(ctx) ? 1000L : gap * 1000L;
        handler.postDelayed(tick, dly);
    }

    // ---------- files ----------

    void writeFile(String n, String content) {
        try (FileOutputStream fo = new FileOutputStream(new File(ctx.getFilesDir(), n))) {
            fo.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {}
    }

    String readFile(String n) {
        File f = new File(ctx.getFilesDir(), n);
        // A missing or unreadable file yields null, which the constructor treats as no saved list.
        if (!f.exists()) return null;
        try (FileInputStream fi = new FileInputStream(f)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = fi.read(buf)) > 0) b.write(buf, 0, r);
            return b.toString("UTF-8");
        } catch (Exception e) { return null; }
    }
}
