/*
 * Builds an Intent for a "msg_read" push. The ids in the "msg" array of the nested "d" object
 * become an ArrayList<Integer> under "messages_id", alongside the "dialog" id and the "reader" id.
 */
package net.garnetix.firebase.message;

import android.content.Intent;

import java.util.ArrayList;

import net.garnetix.firebase.Push;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;

public class ReadMessagePush extends Push {

    public ReadMessagePush( JSON data, int requestCode ){
        super( data, requestCode );
    }

    @Override
    protected Intent createParams( JSON params ){
        Intent intent = new Intent();
        JSON object = params.getJSONObject( "d" );
        JSONArray array = object.getArray( "msg" );
        ArrayList<Integer> messageIds = new ArrayList<>();
        // An empty array gives an empty list under "messages_id", not a missing extra.
        for( int i = 0; i < array.size(); i++ ){
            messageIds.add( array.getInt( i ) );
        }
        intent.putIntegerArrayListExtra( "messages_id", messageIds );
        intent.putExtra("dialog_id", object.getInt("dialog"));
        intent.putExtra("reader", object.getInt("reader"));
        return intent;
    }
}
