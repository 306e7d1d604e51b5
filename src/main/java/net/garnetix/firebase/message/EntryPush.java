/*
 * Builds an Intent with the entry id, read as a long from the top-level "r" field, and the push
 * type ("ir", "dr" or "ur" when built by the factory) under "type".
 */
package net.garnetix.firebase.message;

import android.content.Intent;

import net.garnetix.firebase.Push;
import net.garnetix.http.json.JSON;

public class EntryPush extends Push {

    public EntryPush( JSON data, int requestCode ){
        super( data, requestCode );
    }

    @Override
    protected Intent createParams( JSON object ){
        Intent intent = new Intent();

        intent.putExtra( "entry_id", object.getLong("r") );
        intent.putExtra( "type", this.type );
        return intent;
    }
}
