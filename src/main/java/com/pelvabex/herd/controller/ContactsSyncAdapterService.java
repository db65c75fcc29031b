package com.pelvabex.herd.controller;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.pelvabex.herd.constants.CD;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Puts the app into the phone book: under the app's account, every phone contact gets a raw
 * contact holding its name and a data row of type CD.AB_MIMETYPE whose DATA1 is the number in the
 * users' key form. The contacts app shows that row and opens it in ComposeActivity, which reads
 * DATA1 back. performSync is called directly (BackendAPI.syncContacts); the service is the place a
 * sync adapter binding can go.
 */
public class ContactsSyncAdapterService extends Service {

    /** Operations sent per applyBatch, well below the provider's limit. */
    private static final int BATCH_SIZE = 300;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds a raw contact under account for each phone contact number not synced yet. extras,
     * authority and provider are what a sync adapter is given; the writes go through the context's
     * ContentResolver to the contacts provider. Needs READ_CONTACTS and WRITE_CONTACTS.
     */
    public static void performSync(Context context, Account account, Bundle extras, String authority,
                                   ContentProviderClient provider)
            throws RemoteException, OperationApplicationException {
        if (account == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Set<String> synced = syncedNumbers(resolver, account);
        Map<String, String> contacts = phoneContacts(context, resolver);

        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Uri rawContactsUri = asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI);
        Uri dataUri = asSyncAdapter(ContactsContract.Data.CONTENT_URI);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (Map.Entry<String, String> contact : contacts.entrySet()) {
            String number = contact.getKey();
            if (synced.contains(number)) {
                continue;
            }
            int rawIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(rawContactsUri)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                    .withValue(ContactsContract.RawContacts.SYNC1, number)
                    .build());
            ops.add(ContentProviderOperation.newInsert(dataUri)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getValue())
                    .build());
            ops.add(ContentProviderOperation.newInsert(dataUri)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, CD.AB_MIMETYPE)
                    .withValue(ContactsContract.Data.DATA1, number)
                    .withValue(ContactsContract.Data.DATA2, label)
                    .withValue(ContactsContract.Data.DATA3, "Flash +" + number)
                    .build());
            synced.add(number);
            if (ops.size() >= BATCH_SIZE) {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                ops.clear();
            }
        }
        if (!ops.isEmpty()) {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        }
    }

    /** The numbers (DATA1) of the app's data rows already under account. */
    private static Set<String> syncedNumbers(ContentResolver resolver, Account account) {
        Set<String> numbers = new HashSet<>();
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1},
                ContactsContract.Data.MIMETYPE + "=? AND "
                        + ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{CD.AB_MIMETYPE, account.name, account.type}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    numbers.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return numbers;
    }

    /** Number in key form to display name, for every phone contact, the first name kept. */
    private static Map<String, String> phoneContacts(Context context, ContentResolver resolver) {
        Map<String, String> contacts = new LinkedHashMap<>();
        String region = Utils.defaultRegion(context);
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            try {
                int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    String key = Utils.phoneKey(cursor.getString(numberColumn), region);
                    if (key != null && !contacts.containsKey(key)) {
                        String name = nameColumn < 0 ? null : cursor.getString(nameColumn);
                        contacts.put(key, name == null || name.length() == 0 ? key : name);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return contacts;
    }

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }
}
