/*
 * Watches incoming SMS for dispatch messages. It joins all parts of the broadcast into one body.
 * If the body contains the marker text and the first part comes from one of three listed sender
 * numbers, it stops the broadcast and writes the text after the marker into the SMS inbox under a
 * fixed dispatch address. It then plays the notification sound and posts a notification that opens
 * main. Other messages are left for the system to deliver.
 */
package com.calberia.extracking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import java.util.Arrays;

public class SmsReceiver extends BroadcastReceiver {
    public SmsReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        try {
            if (bundle == null) return;
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            // A bundle without pdus throws here, and the outer catch drops the message with no
            // output.
            int smsCount = pdusObj.length;
            SmsMessage[] msgs  = new SmsMessage[smsCount];
            for (int i = 0; i < pdusObj.length; i++) {
                SmsMessage currentSMS = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                msgs[i] = currentSMS;
            }

            StringBuffer sb = new StringBuffer();
            if (msgs.length > 0) {
                // Appending the parts in array order rebuilds the full body of a multipart SMS.
                for (int j = 0; j < smsCount; j++) {
                    sb.append(msgs[j].getMessageBody());
                }
            }
            String message = sb.toString();
            String newMessage = message.substring(message.lastIndexOf("@fleet.example") + 14).trim();

            if (message.contains("@fleet.example") && Arrays.asList("6245", "121", "500").contains(msgs[0].getOriginatingAddress())) {
                // abortBroadcast only takes effect on an ordered broadcast, where it stops
                // lower-priority receivers from getting this SMS.
                abortBroadcast();
                final ContentValues values = new ContentValues();
                values.put("address", "dispatch@fleet.example");
                values.put("date", System.currentTimeMillis() + "");
                values.put("body", newMessage);
                // Stored as an inbox message that is already marked read.
                values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
                values.put("status", 1);
                values.put("read", 1);

                final ContentResolver contentResolver = context.getContentResolver();
                contentResolver.insert(Uri.parse("content://sms/inbox"), values);
                // A failure in the sound or notification is printed, but the inbox row has already
                // been written.
                try {
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                    ringtone.play();

                    PendingIntent pi;
                    Intent messagesIntent = new Intent(context.getApplicationContext(), main.class);
                    messagesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The action string main receives; FLAG_CANCEL_CURRENT replaces any earlier
                    // pending intent with the same request code.
                    messagesIntent.setAction("2");
                    pi = PendingIntent.getActivity(context, -1, messagesIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher_foreground)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentTitle("Ex-Tracking Message")
                            .setContentText("Click to Read")
                            .setContentIntent(pi);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed id of 3, so each new message replaces the previous notification
                    // instead of adding another.
                    notificationManager.notify(3, builder.build());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception e) {
        }
    }
}
