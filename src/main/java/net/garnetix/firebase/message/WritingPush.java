/*
 * Builds the Intent for a "writing" push: the top-level "p" string goes under "beauty_shop", and
 * the nested "d" object supplies the "dialog" id and the "user" id.
 */
package net.garnetix.firebase.message;

import android.content.Intent;

import net.garnetix.firebase.Push;
import net.garnetix.http.json.JSON;

public class WritingPush extends Push {

    public WritingPush( JSON data, int requestCode ){
        super( data, requestCode );
    }

    @Override
    protected Intent createParams( JSON params ){
        Intent intent = new Intent();
        intent.putExtra( "beauty_shop", params.getString( "p" ) );
        JSON user = params.getJSONObject( "d" );
        intent.putExtra( "dialog_id", user.getInt( "dialog" ) );
        intent.putExtra( "user", user.getInt( "user" ) );
        return intent;
    }
}
