/*
 * Static helpers: sign hashes text to hex MD5 for request signatures, two validators check e-mail
 * and phone input, and saveBitmap writes JPEGs to the cache. Several methods build and start
 * intents for the gallery, the camera, e-mail, SMS and sharing. getContacts reads the phone book
 * through the application context stored by init, so init must run before it. The other methods
 * take their Context or Fragment as an argument.
 */
package find.my.device.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import find.my.device.data.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Request signatures, input checks, image files, and the intents the app sends.
 */
public final class Signer {

    /**
     * Null until init runs, in which case getContacts throws a NullPointerException.
     */
    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context so the static field does not hold on to an Activity.
        context = ctx.getApplicationContext();
    }

    /** Hex MD5 digest of the given text. */
    public static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, with negatives taken as unsigned,
            // giving 32 characters; for example, byte 10 gives "0a" and byte -1 gives "ff".
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Any failure yields an empty string instead of an exception.
            return "";
        }
    }

    public static boolean isValidEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** An international number: an optional "+" and 7 to 15 digits. */
    public static boolean isValidPhoneNumber(String text) {
        // No spaces or dashes are allowed; for example, "+4915112345678" passes with 13 digits,
        // while "123-4567" fails.
        return text != null && text.matches("\\+?\\d{7,15}");
    }

    /** Writes the bitmap as JPEG into the cache directory and returns the file. */
    public static File saveBitmap(Context ctx, Bitmap bitmap, int quality) {
        // The timestamp keeps names apart, but two calls in the same millisecond write to the same
        // file.
        File file = new File(ctx.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            // On a write failure the file is still returned and may be empty or absent.
            e.printStackTrace();
        }
        return file;
    }

    public static void openGallery(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, requestCode);
    }

    /** The result carries a thumbnail in the "data" extra. */
    public static void openCamera(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }

    public static void sendEmail(Context ctx, String to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(ctx, Intent.createChooser(intent, null));
    }

    public static void sendEmailInvite(Context ctx, String email, String text) {
        sendEmail(ctx, email, null, text);
    }

    public static void sendSmsInvite(Context ctx, String phone, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null));
        intent.putExtra("sms_body", text);
        start(ctx, intent);
    }

    public static void shareText(Context ctx, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(ctx, Intent.createChooser(intent, null));
    }

    public static void showMessage(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    /** A random four-digit confirmation code. */
    public static int generateCode() {
        // nextInt(9000) gives 0 to 8999, so codes run from 1000 to 9999.
        return 1000 + new Random().nextInt(9000);
    }

    /** The device's contacts with their phone numbers and e-mail addresses (needs READ_CONTACTS). */
    public static List<Contact> getContacts() {
        List<Contact> contacts = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null)) {
            // A null cursor yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by projection position: 0 is the id, 1 the display name and 2
                // the thumbnail URI.
                String id = cursor.getString(0);
                String thumbnail = cursor.getString(2);
                // Phones and e-mails take two more queries per contact, both filtered by this
                // contact's id.
                contacts.add(new Contact(cursor.getString(1),
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
                        thumbnail == null ? null : Uri.parse(thumbnail),
                        read(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id),
                        read(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                ContactsContract.CommonDataKinds.Email.ADDRESS,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID, id)));
            }
        }
        return contacts;
    }

    private static List<String> read(ContentResolver resolver, Uri uri, String column, String contactColumn, String id) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, contactColumn + " = ?", new String[]{id}, null)) {
            while (cursor != null && cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    private static void start(Context ctx, Intent intent) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
