/*
 * Handles the push service's callbacks. A new token is saved as regId in the ah_firebase
 * preferences and announced by a local registrationComplete broadcast. Each data message is
 * appended to notify_message_table in the ContactSaveDB database, then posted as a notification,
 * then rebroadcast with its title and message to any receiver listening for pushNotification.
 * RegActivity later reads the saved token to send with the registration.
 */
package com.ralvator.master.grandhouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Stores the push token as regId, and each pushed message ("title" is its type, "message" its text
 * or file URL) in notify_message_table, shows it and broadcasts "pushNotification".
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    SQLiteDatabase db;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        // commit writes synchronously, so the token is stored before the broadcast below tells
        // listeners it exists.
        editor.commit();

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("message");

        db = openOrCreateDatabase("ContactSaveDB", Context.MODE_PRIVATE, null);
        // The table is created on demand, so the first message ever received still has a table to
        // insert into.
        db.execSQL("CREATE TABLE IF NOT EXISTS notify_message_table(m_flg VARCHAR,m_message VARCHAR,m_dow_flg INTEGER, m_location VARCHAR,m_red_flg INTEGER);");
        if ("text".equals(title)) {
            // A text message is stored with m_dow_flg 1 and its text repeated in m_location. Every
            // other type, including a missing title, gets m_dow_flg 0 and no location. All rows
            // start with m_red_flg 0.
            db.execSQL("INSERT INTO notify_message_table (m_flg,m_message,m_dow_flg,m_location,m_red_flg) VALUES(?,?,'1',?,'0');", new Object[]{title, message, message});
        } else {
            db.execSQL("INSERT INTO notify_message_table (m_flg,m_message,m_dow_flg,m_red_flg) VALUES(?,?,'0','0');", new Object[]{title, message});
        }

        NotificationUtils.showNotificationMessage(getApplicationContext(), title, message);

        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("title", title);
        pushNotification.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }
}
