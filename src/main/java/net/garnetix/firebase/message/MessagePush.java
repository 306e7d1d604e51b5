/*
 * Builds an Intent for a "msg" push with the dialog id and message id read as ints from the
 * "dialog" and "id" fields of the nested "d" object.
 */
package net.garnetix.firebase.message;

import android.content.Intent;

import net.garnetix.firebase.Push;
import net.garnetix.http.json.JSON;

public class MessagePush extends Push {

    public MessagePush( JSON data, int requestCode ){
        super( data, requestCode );
    }

    @Override
    protected Intent createParams( JSON params ){
        Intent intent = new Intent();
        JSON data = params.getJSONObject( "d" );
        intent.putExtra( "dialog_id", data.getInt("dialog") );
        intent.putExtra( "message", data.getInt("id") );
        return intent;
    }
}
