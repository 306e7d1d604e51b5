/*
 * Builds an Intent whose only extra is the push type under "type"; the JSON is not read beyond
 * what Push takes from it.
 */
package net.garnetix.firebase.message;

import android.content.Intent;

import net.garnetix.firebase.Push;
import net.garnetix.http.json.JSON;

public class BonusePush extends Push {

    public BonusePush( JSON data, int requestCode ){
        super( data, requestCode );
    }

    @Override
    protected Intent createParams( JSON object ){
        Intent intent = new Intent();
        intent.putExtra( "type", this.type );
        return intent;
    }
}
