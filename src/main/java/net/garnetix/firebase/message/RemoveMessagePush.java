/*
 * Builds an Intent for a "msg_remove" push from the "dialog" and "id" fields of the nested "d"
 * object, under the same extra keys that MessagePush uses.
 */
package net.garnetix.firebase.message;

import android.content.Intent;

import net.garnetix.firebase.Push;
import net.garnetix.http.json.JSON;

public class RemoveMessagePush extends Push {
    public RemoveMessagePush( JSON data, int requestCode ){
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
