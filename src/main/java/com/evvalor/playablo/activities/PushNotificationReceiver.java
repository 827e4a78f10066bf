/*
 * Turns a push broadcast into one notification. onReceive reads title, message and an image URL
 * from the intent extras and fetches the image through the static blocking getBitmapFromURL. It
 * then calls showNotification only when a parent email is stored. showNotification creates the
 * channel, builds the notification and picks which activity a tap opens.
 */
package com.evvalor.playablo.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.CommonData;
import com.cyterix.decider.base.config.StorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushNotificationReceiver extends WakefulBroadcastReceiver
{
    private static final String CHANNEL_ID = "playablo.push";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        
        // The image is downloaded on the calling thread
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        // Empty defaults mean that a missing bundle, or a missing title or message extra, still
        // gives non-null text for the notification.
        String title = "";
        String message = "";
        Bitmap image = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            title = bundle.getString("title");
            message = bundle.getString("message");
            String url = bundle.getString("url");
            // A failed or undecodable download leaves image null, so the notification is built
            // with no large icon.
            image = getBitmapFromURL(url);
            
            if (title == null) {
                title = "";
            }
            if (message == null) {
                message = "";
            }
        }
        
        // The image is fetched before this check, so with no stored parent email the download
        // still happens and nothing is shown.
        String email = StorageManager.getInstance(context).getCurrentParentEmail();
        if (email != null && !email.isEmpty()) {
            showNotification(context, title, message, image);
        }
        
        
    }
    
    private void showNotification(Context context, String title, String message, Bitmap image)
    {
        // since Android 8 a notification shows only on a channel of the app
        NotificationManager mNotificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(image)
                .setAutoCancel(true);

        Intent resultIntent;
        // With exactly one child the tap opens the homepage, and the login type is switched to
        // child now, when the notification is built rather than when it is tapped. Any other
        // count, including zero, opens the login cover flow.
        if (CommonData.getChildDetail(context).size() == 1) {
            resultIntent = new Intent(context, HomepageActivity.class);
            StorageManager.getInstance(context).setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
        } else {
            resultIntent = new Intent(context, ActivityLoginWelcomeCoverFlow.class);
        }
        resultIntent.putExtra("isFromNotification", true);


        // FLAG_CANCEL_CURRENT with the fixed request code 0 replaces any earlier pending intent,
        // so the tap carries this intent's target and extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // The fixed id 0 makes each new push replace the notification already shown.
        mNotificationManager.notify(0, mBuilder.build());
        
    }
    
    
    public static Bitmap getBitmapFromURL(String imageUrl)
    {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            // The connect and each read give up after 3 seconds, throwing an IOException that the
            // catch turns into null.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream gives null when the bytes are not an image, so callers can get null
            // even without an exception.
            Bitmap bmp = BitmapFactory.decodeStream(input);
            return bmp;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
}
