/*
 * Sends a campaign's stored JPEG and its text as one picture message. saveImage shrinks a picked
 * image into the campaign's file, and has and label report on it. send encodes the message with
 * pdu, writes it under the cache mms folder, grants the system packages read access and passes its
 * content URI to SmsManager. Provider then serves that file read-only by name. The SENT
 * PendingIntent built by Campaign reports the result back.
 */
package com.weltavio.textblast;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sends a JPEG + text as an MMS (picture text). We build the M-Send.req PDU ourselves and hand it
 * to the system MMS service via sendMultimediaMessage.
 *
 * PDU layout: each header is a field byte (0x80|field#) followed by its value; a string field is
 * raw bytes + a trailing 0x00; the multipart body = uintvar part count, then per part: uintvar
 * headerLen, uintvar dataLen, headers, data. uintvar = 7-bit groups, most significant first, with
 * the MORE-bit (0x80) on all but the last byte.
 */
public class Mms {

    // ---------- pictures: one JPEG per campaign ----------

    static final int MAX_BYTES = 280 * 1024;

    /** Store the picked picture for a campaign: downscaled + recompressed to fit under MAX_BYTES.
     *  Returns the saved size in bytes. */
    static long saveImage(Context c, Uri src, String campId) throws Exception {
        byte[] raw;
        try (InputStream in = c.getContentResolver().openInputStream(src)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            // The whole source is read into memory so it can be decoded twice: once for bounds
            // only, then for pixels.
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
            raw = bo.toByteArray();
        }
        // Decode at reduced resolution first (avoid loading a huge photo into memory)
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        // Example: for a 4000 px long side, 4000/2 = 2000 is at least 1080, so sample becomes 2.
        // Then 4000/4 = 1000 is below 1080, so the loop stops. The image decodes at 2000 px and is
        // scaled down to 1080 below.
        int big = Math.max(o.outWidth, o.outHeight), sample = 1;
        while (big / (sample * 2) >= 1080) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        if (bmp == null) throw new Exception("not a picture");
        if (Math.max(bmp.getWidth(), bmp.getHeight()) > 1080) {
            float s = 1080f / Math.max(bmp.getWidth(), bmp.getHeight());
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * s), Math.round(bmp.getHeight() * s), true);
        }
        byte[] out = null;
        // Tries quality 85, 75, 65, 55, 45 and 35 in turn, keeping the first result within
        // MAX_BYTES, or the quality-35 result if none fits.
        for (int q = 85; q >= 35; q -= 10) {                 // step quality down until it fits
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, q, bo);
            out = bo.toByteArray();
            if (out.length <= MAX_BYTES) break;
        }
        // Each round scales to three quarters at quality 60. The loop stops at 400 px wide even if
        // the file is still over MAX_BYTES.
        while (out.length > MAX_BYTES && bmp.getWidth() > 400) { // still too big: smaller
            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 3 / 4, bmp.getHeight() * 3 / 4, true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, bo);
            out = bo.toByteArray();
        }
        // Overwrites any earlier picture; has and label go by this file's existence.
        try (FileOutputStream fo = new FileOutputStream(file(c, campId))) { fo.write(out); }
        return out.length;
    }

    static File file(Context c, String campId) { return new File(c.getFilesDir(), "img_" + campId + ".jpg"); }
    static boolean has(Context c, String campId) { return file(c, campId).exists(); }
    static void remove(Context c, String campId) { file(c, campId).delete(); }

    /** Label for the campaign card. */
    static String label(Context c, String campId) {
        File f = file(c, campId);
        return f.exists() ? "📷 Picture attached (" + (f.length() / 1024) + " KB). Sends as a picture text (MMS)."
                          : "No picture: sends as a plain text.";
    }

    // ---------- the MMS PDU: picture text, sent by the system MMS service ----------

    /** Serve the send_*.pdu files to the MMS service. */
    public static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String name = uri.getLastPathSegment();
            // Names with a slash or ".." are refused, so only files directly inside the mms cache
            // folder can be opened.
            if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
            return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "mms"), name),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/vnd.wap.mms-message"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Send the campaign's picture text through the system MMS service. */
    static void send(Context c, String to, String text, String campId,
                     PendingIntent sentI, int reqCode) throws Exception {
        byte[] jpeg = Files.readAllBytes(file(c, campId).toPath());
        // The transaction id reuses the same request code as the SENT intent, which also names the
        // PDU file.
        byte[] pdu = pdu(to, text, jpeg, "tb" + reqCode);

        File dir = new File(c.getCacheDir(), "mms");
        dir.mkdirs();
        File[] old = dir.listFiles();
        // Only files older than an hour are deleted. The MMS service reads the file after
        // sendMultimediaMessage returns, so recent ones must stay.
        if (old != null) for (File f : old) if (System.currentTimeMillis() - f.lastModified() > 3_600_000) f.delete();
        File pf = new File(dir, "send_" + reqCode + ".pdu");
        try (FileOutputStream fo = new FileOutputStream(pf)) { fo.write(pdu); }
        // The URI's last segment is the file name that Provider.openFile resolves.
        Uri uri = Uri.parse("content://" + AUTH + "/" + pf.getName());

        // The PDU is read by the system phone / MMS packages, not by our process
        String[] carrier = {"com.android.phone", "com.android.mms.service", "com.google.android.ims"};
        for (String pkg : carrier) {
            // A package that is missing on this device throws, and that is ignored.
            try { c.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignore) {}
        }
        SmsManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? c.getSystemService(SmsManager.class) : SmsManager.getDefault();
        sm.sendMultimediaMessage(c, uri, null, null, sentI); // carrier MMSC + MMS APN
    }

    // ---------- PDU builder ----------

    static final String AUTH = "com.weltavio.textblast.mms";

    static byte[] pdu(String to, String text, byte[] jpeg, String trid) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x8C); b.write(0x80);                        // Message-Type: m-send-req
        b.write(0x98); str(b, trid);                         // Transaction-Id
        b.write(0x8D); b.write(0x92);                        // MMS-Version 1.2
        b.write(0x89); b.write(0x01); b.write(0x81);         // From: insert-address token
        b.write(0x97); str(b, to + "/TYPE=PLMN");            // To
        b.write(0x86); b.write(0x81);                        // Delivery-Report: no
        b.write(0x90); b.write(0x81);                        // Read-Report: no
        b.write(0x84);                                       // Content-Type: application/vnd.wap.multipart.related
        b.write(0xA3);                                       //   composite media type
        // Blank or null text leaves out the text part, so the body holds only the image.
        boolean hasText = text != null && !text.trim().isEmpty();
        uintvar(b, hasText ? 2 : 1);                         // # of parts
        if (hasText) {
            // text part: the message the recipient reads
            ByteArrayOutputStream th = new ByteArrayOutputStream();
            th.write(0x03); th.write(0x83);                  //   Content-Type (3 bytes): "text/plain"
            th.write(0x81); th.write(0xEA);                  //   charset = utf-8
            th.write(0x8E); str(th, "text.txt");             //   Content-Location
            part(b, th.toByteArray(), text.getBytes(StandardCharsets.UTF_8));
        }
        // image part: Content-Type image/jpeg, Content-Location image.jpg
        ByteArrayOutputStream ph = new ByteArrayOutputStream();
        ph.write(0x9E);                                      //   Content-Type well-known "image/jpeg"
        ph.write(0x8E); str(ph, "image.jpg");                //   Content-Location
        part(b, ph.toByteArray(), jpeg);
        return b.toByteArray();
    }

    /** multipart section entry: uintvar headerLen, uintvar dataLen, headerBytes, dataBytes */
    static void part(ByteArrayOutputStream b, byte[] headers, byte[] data) {
        // Both lengths come before the bytes, so each part's length prefix grows with its size. A
        // 300-byte part writes 0x82 0x2C.
        uintvar(b, headers.length);
        uintvar(b, data.length);
        b.write(headers, 0, headers.length);
        b.write(data, 0, data.length);
    }

    /** a text string: ASCII bytes + trailing null */
    static void str(ByteArrayOutputStream b, String s) {
        // US_ASCII turns characters it cannot encode into question marks. The text body avoids
        // this by using UTF-8 in pdu.
        byte[] x = s.getBytes(StandardCharsets.US_ASCII);
        b.write(x, 0, x.length);
        b.write(0x00);
    }

    static void uintvar(ByteArrayOutputStream b, long v) {
        byte[] t = new byte[5];
        int i = 0;
        // Example: 300 splits into 0x2C and then 2, which are written as 0x82 0x2C. The do loop
        // makes zero write a single 0x00, and the five-byte buffer covers values up to 35 bits.
        do { t[i++] = (byte)(v & 0x7F); v >>>= 7; } while (v > 0);
        while (i-- > 0) b.write(i > 0 ? (t[i] | 0x80) : t[i]);
    }
}
