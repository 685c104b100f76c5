/*
 * Keeps a campaign's data on the device. The imported contact CSV and the reply log are files in
 * app storage, while send status, opt-outs and settings live in three SharedPreferences. Contacts
 * are parsed from the saved CSV with numbers normalized to +1 form and deduplicated, and build
 * turns a template into each contact's message. Status, opt-out and reply records are all keyed by
 * the normalized number, which lets exportCsv join them back onto the contacts for a report.
 */
package com.weltavio.textblast;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Storage + CSV + message building. CSV is the import format, so this doubles as
 *  the phone-number cleaner (formatting, +1 prefix, dedupe) and the name-personalizer
 *  ({Name} / {First} plus any CSV column). */
public class Store {
    private final Context ctx;
    /**
     * status maps a phone to "state|timestamp", optout maps a phone to its opt-out time, and
     * settings holds the daily counter under "day" and "dayCount".
     */
    private final SharedPreferences status, optout, settings;

    /**
     * Matches a bracket group with no nested brackets and at least one '|', such as "[Hi|Hey]";
     * brackets without a '|' are left as typed.
     */
    private static final Pattern SPIN = Pattern.compile("\\[([^\\[\\]]*\\|[^\\[\\]]*)\\]");
    private static final Pattern FIELD = Pattern.compile("\\{([^{}]+)\\}");

    /** The file that saveCsv and loadCsv use. */
    private final String listFile;

    public Store(Context c) { this(c, "status", "list.csv"); }

    /** A campaign's own list file and status preferences; opt-outs, settings and replies stay shared. */
    public Store(Context c, String campaignId) { this(c, "status_" + campaignId, "list_" + campaignId + ".csv"); }

    private Store(Context c, String statusName, String listFile) {
        this.listFile = listFile;
        ctx = c.getApplicationContext();
        status = ctx.getSharedPreferences(statusName, Context.MODE_PRIVATE);
        optout = ctx.getSharedPreferences("optout", Context.MODE_PRIVATE);
        settings = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public SharedPreferences settings() { return settings; }

    // ---- CSV text persistence ----
    public void saveCsv(String text) { writeFile(listFile, text, false); }
    public String loadCsv() { return readFile(listFile); }

    // ---- contacts ----
    public static class Contact {
        public String name = "";       // full "Name" column
        public String first = "";      // {First}
        public String phone = "";      // normalized E.164
        public String message = "";    // optional per-contact {Message}
        /** Every column (lowercased header) for {Field} personalization, plus "first". */
        public Map<String, String> fields = new HashMap<>();
    }

    /**
     * Returns an empty list when no CSV has been saved or the file cannot be read.
     */
    public List<Contact> contacts() {
        String csv = loadCsv();
        return csv == null ? new ArrayList<Contact>() : parseContacts(csv);
    }

    /**
     * Row 0 is the header. A row is skipped when its phone does not normalize or repeats an
     * earlier row, so the first occurrence wins and file order is kept.
     */
    public static List<Contact> parseContacts(String text) {
        List<List<String>> rows = parseCsv(text);
        List<Contact> out = new ArrayList<>();
        if (rows.isEmpty()) return out;
        List<String> head = new ArrayList<>();
        for (String h : rows.get(0)) head.add(h.trim().toLowerCase(Locale.US));
        // Keys are tried in the order given and matched by substring, so a "phone" column wins
        // over an earlier "number" column, and a "contact name" header is taken as the phone
        // column when no earlier key matches.
        int colPhone = find(head, "phone", "number", "mobile", "cell", "contact");
        int colMsg = find(head, "message", "text", "body", "sms");
        int colFirst = find(head, "first"), colName = find(head, "name"), colLast = find(head, "last name", "lastname", "surname");
        // If no phone-like header is found, column 0 is used as the phone.
        if (colPhone < 0) colPhone = 0;
        LinkedHashMap<String, Contact> seen = new LinkedHashMap<>();
        for (int r = 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            // Skips rows too short to contain the phone cell.
            if (colPhone >= row.size()) continue;
            String phone = normalize(row.get(colPhone));
            if (phone == null || seen.containsKey(phone)) continue;
            Contact c = new Contact();
            c.phone = phone;
            for (int i = 0; i < head.size() && i < row.size(); i++) c.fields.put(head.get(i), row.get(i).trim());
            if (colMsg >= 0 && colMsg < row.size()) c.message = row.get(colMsg).trim();
            String f = (colFirst >= 0 && colFirst < row.size()) ? row.get(colFirst).trim() : "";
            String n = (colName >= 0 && colName < row.size()) ? row.get(colName).trim() : "";
            // "name" is also found in a First or Last Name header; the full name then joins the two.
            if (colFirst >= 0 && colLast >= 0 && (colName == colFirst || colName == colLast))
                n = (f + " " + (colLast < row.size() ? row.get(colLast).trim() : "")).trim();
            // With only a Name column, the first word becomes First: "mary ann smith" gives
            // "mary", which titleCase turns into "Mary".
            if (f.isEmpty() && !n.isEmpty()) f = n.split("\\s+")[0];
            c.first = titleCase(f);
            c.name = n.isEmpty() ? c.first : n;
            // Overwrites any raw "first" column value with the title-cased one, so {First} always
            // renders in that form.
            c.fields.put("first", c.first);
            seen.put(phone, c);
        }
        out.addAll(seen.values());
        return out;
    }

    private static int find(List<String> head, String... keys) {
        for (String k : keys) for (int i = 0; i < head.size(); i++) if (head.get(i).contains(k)) return i;
        return -1;
    }

    static String titleCase(String s) {
        if (s.isEmpty()) return s;
        // Uppercases the first character and lowercases the rest: "mcDONALD" becomes "Mcdonald".
        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1).toLowerCase(Locale.US);
    }

    /** Strip formatting + add a leading 1 -> +1XXXXXXXXXX; null if not a valid US number. */
    public static String normalize(String raw) {
        if (raw == null) return null;
        // Keeps digits only. "(555) 123-4567" gives 10 digits and becomes "+15551234567", and
        // "1-555-123-4567" gives 11 digits starting with 1 and becomes the same. Any other length,
        // including empty, returns null.
        String d = raw.replaceAll("[^0-9]", "");
        if (d.length() == 10) return "+1" + d;
        if (d.length() == 11 && d.startsWith("1")) return "+" + d;
        return null;
    }

    // ---- RFC-4180-ish CSV parser (handles quotes, commas, newlines in quotes) ----
    public static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean q = false;
        // Drops a leading byte-order mark so the first header is not prefixed by it.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // q is true inside a quoted field; commas and line breaks there become part of the
            // value.
            if (q) {
                if (ch == '"') {
                    // A doubled quote inside quotes yields one literal quote, so "a""b" parses as
                    // a"b.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') { f.append('"'); i++; }
                    else q = false;
                } else f.append(ch);
            } else {
                // A quote outside quotes starts quoting even in the middle of a field, so the text
                // on both sides joins into one value.
                if (ch == '"') q = true;
                else if (ch == ',') { row.add(f.toString()); f.setLength(0); }
                else if (ch == '\n' || ch == '\r') {
                    // Treats CRLF as a single line break.
                    if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                    row.add(f.toString()); f.setLength(0);
                    // A blank line, which yields a single empty cell, is not added as a row.
                    if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row);
                    row = new ArrayList<>();
                } else f.append(ch);
            }
        }
        // Keeps a last row that has no trailing newline; when the text ends in a newline, both f
        // and row are empty here and nothing extra is added.
        if (f.length() > 0 || !row.isEmpty()) { row.add(f.toString()); rows.add(row); }
        return rows;
    }

    // ---- personalization + spintax ----
    /** Build one message: per-contact {Message} overrides the campaign template; spintax picks variants;
        {Name}/{First} fill. */
    public static String build(String template, Contact c, Random rnd) {
        // A non-empty per-contact message replaces the template entirely.
        String t = c.message.isEmpty() ? template : c.message;
        // spintax: pick one option from each innermost [a|b|...] group, pass after pass, so a
        // group around others resolves once they have
        Matcher m;
        StringBuffer sb = new StringBuffer(t);
        do {
            m = SPIN.matcher(t = sb.toString());
            sb = new StringBuffer();
            while (m.find()) {
                // The -1 limit keeps empty options, so "[Hi|]" can pick an empty string; each group is
                // drawn from rnd independently.
                String[] opts = m.group(1).split("\\|", -1);
                // quoteReplacement keeps a '$' or '\' in option text from being read as a group
                // reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(opts[rnd.nextInt(opts.length)]));
            }
            m.appendTail(sb);
        } while (!sb.toString().equals(t));
        // {field} personalization from any CSV column (case-insensitive). Unmatched fields drop (blank).
        m = FIELD.matcher(sb.toString());
        StringBuffer fb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1).trim().toLowerCase(Locale.US);
            String v = c.fields.get(key);
            // An exact key is tried first, then the first header containing the key, in HashMap
            // order; so {phone} can fill from a "phone number" column, and if several headers
            // match, which one wins is not fixed.
            if (v == null) {
                for (Map.Entry<String, String> e : c.fields.entrySet())
                    if (e.getKey().contains(key)) { v = e.getValue(); break; }
            }
            m.appendReplacement(fb, Matcher.quoteReplacement(v == null ? "" : v));
        }
        m.appendTail(fb);
        // tidy: drop space stranded before '!' when a {field} rendered blank ("my  !" -> "my!")
        // and collapse doubled spaces, then normalize typographic characters to plain ASCII.
        String out = fb.toString()
                .replace(" !", "!")
                .replaceAll(" {2,}", " ").trim()
                .replaceAll("^(Hi|Hey|Hello)\\s+[!,]", "$1!");
        // The greeting rule above only affects a greeting at the very start that is followed by a
        // space and then a comma or '!', as a blank field leaves it: "Hi , see you" becomes
        // "Hi! see you", while a typed "Hi, Ann" stays.
        return out
                .replace('’', '\'').replace('‘', '\'')
                .replace('“', '"').replace('”', '"')
                .replace('—', '-').replace('–', '-');
    }

    // ---- status store ( state|timestamp ) ----
    public String status(String phone) { return status.getString(phone, ""); }
    /**
     * Stores the state with the current minute, as in "sent|yyyy-MM-dd HH:mm". exportCsv splits on
     * the first '|'.
     */
    public void setStatus(String phone, String state) {
        status.edit().putString(phone, state + "|" + now()).apply();
    }
    /**
     * A status starting with "sent" or "failed" counts as done; any other status, or none, does
     * not.
     */
    public boolean done(String phone) {
        String s = status(phone);
        return s.startsWith("sent") || s.startsWith("failed");
    }
    public void clearStatus() { status.edit().clear().apply(); }
    /**
     * Removing the failed entries makes done false for those numbers again, while sent numbers
     * stay done.
     */
    public void retryFailed() {
        SharedPreferences.Editor e = status.edit();
        for (Map.Entry<String, ?> en : status.getAll().entrySet())
            if (String.valueOf(en.getValue()).startsWith("failed")) e.remove(en.getKey());
        e.apply();
    }

    // ---- opt-out ----
    public boolean optedOut(String phone) { return optout.contains(phone); }
    /**
     * The value is the opt-out time, but optedOut and optOutCount only look at whether the key
     * exists.
     */
    public void optOut(String phone) { optout.edit().putString(phone, now()).apply(); }
    public int optOutCount() { return optout.getAll().size(); }

    // ---- daily cap counter ----
    public int sentToday() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The count effectively resets when the stored day differs from today's local date.
        return settings.getString("day", "").equals(today) ? settings.getInt("dayCount", 0) : 0;
    }
    public void bumpToday() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Going through sentToday means the first bump on a new day stores 1 rather than the old
        // count plus one.
        int n = sentToday() + 1;
        settings.edit().putString("day", today).putInt("dayCount", n).apply();
    }

    // ---- replies ----
    public void addReply(String phone, String body) {
        // Each reply is one CSV row; csvCell quotes a body with commas, quotes or newlines so that
        // parseCsv reads it back as one row.
        String entry = csvCell(now()) + "," + csvCell(phone) + "," + csvCell(body) + "\n";
        // Appends, so a log that can't be read just now is never rewritten without its earlier replies.
        writeFile("replies.csv", entry, true);
    }
    /** [ts, phone, msg] rows */
    public List<String[]> replies() {
        List<String[]> out = new ArrayList<>();
        String txt = readFile("replies.csv");
        if (txt == null) return out;
        // Rows with fewer than three cells are skipped.
        for (List<String> r : parseCsv(txt)) if (r.size() >= 3) out.add(new String[]{r.get(0), r.get(1), r.get(2)});
        return out;
    }

    // ---- export ----
    public String exportCsv() {
        Map<String, StringBuilder> replyBy = new HashMap<>();
        for (String[] r : replies()) {
            // Groups replies by phone and joins them in file order with " / ".
            StringBuilder sb = replyBy.get(r[1]);
            if (sb == null) { sb = new StringBuilder(); replyBy.put(r[1], sb); }
            else sb.append(" / ");
            sb.append(r[2]);
        }
        StringBuilder out = new StringBuilder("Name,Phone,Status,Time,Opted Out,Lead,Replies\n");
        for (Contact c : contacts()) {
            // With limit 2, any '|' after the first stays in the timestamp; an empty status gives
            // an empty st[0], which is shown as "not sent".
            String[] st = status(c.phone).split("\\|", 2);
            String replyText = replyBy.containsKey(c.phone) ? replyBy.get(c.phone).toString() : "";
            // Lead = what they asked for in their replies.
            String up = replyText.toUpperCase(Locale.US);
            // Matching is by substring, so "smartphone" counts as PHONE. PHONE+WIFI needs the
            // exact spelling "WIFI", so "phone and wi-fi" yields PHONE.
            String lead = up.contains("PHONE") && up.contains("WIFI") ? "PHONE+WIFI"
                    : up.contains("PHONE") ? "PHONE"
                    : up.contains("WIFI") || up.contains("WI-FI") ? "WIFI" : "";
            out.append(csvCell(c.name)).append(',').append(csvCell(c.phone)).append(',')
               .append(csvCell(st[0].isEmpty() ? "not sent" : st[0])).append(',')
               .append(csvCell(st.length > 1 ? st[1] : "")).append(',')
               .append(optedOut(c.phone) ? "YES" : "").append(',')
               .append(lead).append(',')
               .append(csvCell(replyText)).append('\n');
        }
        return out.toString();
    }

    static String csvCell(String s) {
        if (s == null) return "";
        // Wraps a value in quotes when it has a comma, quote or newline, and doubles inner quotes:
        // a"b becomes "a""b".
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }
    /**
     * Local time to the minute; used for status, opt-out and reply timestamps.
     */
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()); }

    // ---- file IO ----
    private void writeFile(String name, String text, boolean append) {
        // Overwrites the whole file or appends to it, and any exception is ignored, so callers
        // cannot tell whether the save happened.
        try (FileOutputStream o = new FileOutputStream(new File(ctx.getFilesDir(), name), append)) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
    private String readFile(String name) {
        File f = new File(ctx.getFilesDir(), name);
        // A missing file returns null, which callers treat as no data; a read error below also
        // returns null.
        if (!f.exists()) return null;
        try (FileInputStream i = new FileInputStream(f)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = i.read(buf)) > 0) b.write(buf, 0, n);
            return new String(b.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
    }
}
