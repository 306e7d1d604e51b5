/*
 * Turns a dialog push into an Intent with the dialog id and message id from the nested "d" object.
 * It adds a "mode" value that tells dialog_create, dialog_exit and dialog_change apart.
 */
package net.garnetix.firebase.message;

import android.content.Intent;

import net.garnetix.firebase.Push;
import net.garnetix.http.json.JSON;

public class DialogPush extends Push {

    public DialogPush( JSON data, int requestCode ){
        super( data, requestCode );
    }

    @Override
    protected Intent createParams( JSON object ){
        Intent intent = new Intent();
        JSON data = object.getJSONObject( "d" );
        intent.putExtra( "dialog_id", data.getInt( "dialog" ) );
        intent.putExtra( "message", data.getInt( "id" ) );
        // Each of the three types sets a different "mode" int; any other type leaves "mode" unset.
        if( object.getString( "t" ).equals( "dialog_create" ) ){
            intent.putExtra( "mode", 45 );
        }
        if( object.getString( "t" ).equals( "dialog_exit" ) ){
            intent.putExtra( "mode", 56 );
        }
        if( object.getString( "t" ).equals( "dialog_change" ) ){
            intent.putExtra( "mode", 32 );
        }
        return intent;
    }

}
