/*
 * Handles incoming Firebase data messages: every message is rebroadcast in full to the app's push
 * intent, and those carrying a "message" field may also be shown as a system notification.
 * pushNotification reads the JSON string in "params" and picks a notification id from its "t"
 * type. It also decides whether the notification is shown always or only when the app reports it
 * came from the background. sendNotification then builds a tap intent for the main activity and
 * posts the notification, and createNotification and setupContent fill in icons, text and an
 * optional badge number.
 */
package net.garnetix.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.json.JSON;

public class FCMService extends FirebaseMessagingService
{

    /**
     * Notification ids passed to nm.notify as pushNotificationId; setupContent applies a badge
     * count only for RECORD (1).
     */
    private static final int DEFAULT = 0;
    private static final int RECORD = 1;
    private static final int NOTIFICATION = 2;
    private static final int CHAT = 3;
    private static final int CREATE_DIALOG = 4;
    private static final int REVIEW = 4;
    private static final int BONUSES = 6;

    /**
     * Title of the debug notifications posted by send.
     */
    public static final String SYSTEM = "System";


    @Override
    public void onMessageReceived( RemoteMessage message ){
        Map<String, String> pushData = message.getData();
        // A notification is built only when the data has at least one entry and a "message" value;
        // the broadcast below is sent either way.
        if( checkPush( pushData ) )
        {
            pushNotification( pushData );
        }
        // Every data pair is copied as a string into a Bundle under "extra", so broadcast
        // receivers get the whole payload whatever its type.
        Intent newIntent = new Intent( Garnetix.getPushIntent() );
        Bundle params = new Bundle();
        for( String key : pushData.keySet() ){
            params.putString( key, pushData.get( key ) );
        }
        newIntent.putExtra("extra", params  );
        sendBroadcast( newIntent );
    }

    /**
     * Shows the map as one notification with one "key:value" line per entry, only in debuggable
     * builds. For {a=1, b=2} the text is "a:1\nb:2\n", in the map's iteration order.
     */
    public void send( Map<String, String> params )
    {
        if( Garnetix.isDebuggable() )
        {
            String message = "";
            for( String key : params.keySet() )
            {
                message += key + ":" + params.get( key ) + "\n";
            }

            NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
            Builder mBuilder = new Builder( FCMService.this )
                    .setSmallIcon( R.drawable.ic_notification )
                    .setAutoCancel( true )
                    .setLargeIcon( BitmapFactory.decodeResource( getResources(), R.mipmap.ic_launcher ) )
                    .setDefaults( Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS )
                    .setContentTitle(SYSTEM)
                    .setWhen( System.currentTimeMillis() );

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText( message ).setBigContentTitle(SYSTEM);
            mBuilder.setContentText( message );
            mBuilder.setStyle( bigStyle );
            // The current time cast to int is the id, so each call posts a separate notification
            // instead of replacing an earlier one.
            mNotificationManager.notify( (int) System.currentTimeMillis(), mBuilder.build() );
        }
    }



    private void pushNotification( Map<String, String> pushData )
    {
        String parameters = pushData.get( "params" );
        // Without "params" the message is always shown under DEFAULT, whatever the app state.
        if( parameters == null )
        {
            sendNotification( pushData, DEFAULT );
        }
        else
        {
            JSON params = new JSON( parameters );
            String type = params.getString( "t" );
            // A "params" object without "t" is shown under DEFAULT only when the app is in the
            // background.
            if( type == null )
            {
                sendNotificationBackground( pushData, DEFAULT );
                return;
            }
            // "n" is the only typed case shown unconditionally; the other known types go through
            // sendNotificationBackground, and unrecognised types show nothing.
            if( type.equals( "n" ) )
            {
                sendNotification( pushData, NOTIFICATION );
            }else{
                if( isEntry( params ) )
                {
                    sendNotificationBackground( pushData, RECORD );
                }else if ( type.equals("msg") )
                {
                    sendNotificationBackground( pushData, CHAT );
                }else if ( type.equals("dialog_create")   ){
                    sendNotificationBackground( pushData, CREATE_DIALOG );
                }else if ( type.equals( "rvn" )   ){
                    sendNotificationBackground( pushData, REVIEW );
                }else if ( type.equals( "bn" ) ){
                    sendNotificationBackground( pushData, BONUSES );
                }
            }
        }
    }

    /**
     * Expects "t" to be present, since equals is called on it; pushNotification calls this only
     * after checking that.
     */
    public boolean isEntry( JSON params )
    {
        return params.getString( "t" ).equals( "ir" ) ||
                params.getString( "t" ).equals( "dr" ) ||
                     params.getString( "t" ).equals( "ur" );
    }

    private boolean checkPush( Map<String, String> pushData )
    {
        return !pushData.isEmpty() && ( pushData.get( "message" ) != null );
    }

    private void sendNotificationBackground( Map<String, String> pushData, int id )
    {
        // When fromBackground() returns false nothing is posted, and the push reaches the app only
        // through the broadcast sent in onMessageReceived.
        if( ( (Garnetix) getApplication() ).fromBackground() )
        {
            sendNotification( pushData, id );
        }
    }

    private void sendNotification( Map<String, String> pushData, final int pushNotificationId )
    {

        String messageBody = pushData.get( "message" );

        NotificationManager nm = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        // On Android O and later the configured channel is created before posting, because
        // createNotification builds against that channel's id.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            nm.createNotificationChannel( Garnetix.getConfig().getChannel() );
        }
        Intent notificationIntent = createStartIntent();
        // A time-based action makes this intent differ from earlier ones.
        // PendingIntent.getActivity with the same request code 0 then gives a new pending intent
        // instead of one carrying an older push's extras.
        notificationIntent.setAction( Long.toString( System.currentTimeMillis() ) );
        notificationIntent.addFlags( 16 );
        // The opened activity gets the raw "params" JSON string under "extra" and the int 1 under
        // "push".
        notificationIntent.putExtra( "extra", pushData.get( "params" ) );
        notificationIntent.putExtra( "push", 1 );

        String notificationCount = pushData.get( "badges" );
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK );

        PendingIntent intent = PendingIntent.getActivity( Garnetix.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );
        // The type constant is the notification id, so a later push with the same id replaces the
        // one already shown.
        nm.notify( pushNotificationId, createNotification( notificationCount, intent, messageBody, pushNotificationId ) );
    }

    /**
     * Protected so a subclass can open a different activity from the notification.
     */
    protected Intent createStartIntent()
    {
        return new Intent( Garnetix.getAppContext(), Garnetix.getConfig().getMainActivityClass() );
    }

    private android.app.Notification createNotification( String notificationCount,
                                                         PendingIntent intent, String messageBody, final int pushNotificationId )
    {
        Builder notificationBuilder;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            notificationBuilder = new Builder( this,
                    Garnetix.getConfig().getChannel().getId() ); //Creating notifications
        }
        else
        {
            notificationBuilder = new Builder( this );
        }
        notificationBuilder
                .setSmallIcon( R.drawable.ic_notification )
                .setAutoCancel( true )
                .setLargeIcon( BitmapFactory.decodeResource( getResources(), R.mipmap.ic_launcher ) )
                .setContentIntent( intent )
                .setDefaults( Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS )
                .setWhen( System.currentTimeMillis() );
        setupContent( notificationBuilder, notificationCount, messageBody, pushNotificationId );
        return notificationBuilder.build();
    }

    @SuppressWarnings( "deprecation" )
    private void setupContent( Builder notificationBuilder, String notificationCount, String messageBody,
                               final int pushNotificationId )
    {
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText( messageBody )
                .setBigContentTitle( Garnetix.getStr( R.string.app_name ) );
        notificationBuilder.setContentText( messageBody );
        notificationBuilder.setContentTitle( Garnetix.getStr( R.string.app_name ) );

        // Only RECORD notifications with a "badges" count above 1 get a number. For example,
        // "badges"="3" gives setNumber(3) and an empty summary text, while "1" leaves the
        // notification unnumbered. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        if( notificationCount != null && !notificationCount.isEmpty() && pushNotificationId == 1 )
        {
            Integer count = Integer.valueOf( notificationCount );
            if( count > 1 )
            {
                notificationBuilder.setNumber( count );
                bigStyle.setSummaryText( "" );
            }
        }
        notificationBuilder.setStyle( bigStyle );
    }
}
