/*
 * Base class for a decoded push payload: the constructor reads the "t" type and has the subclass
 * turn the JSON into an Intent. send hands that Intent to an activity or fragment as a RESULT_OK
 * activity result under the given request code.
 */
package net.garnetix.firebase;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.http.json.JSON;

public abstract class Push {

    protected final String type;
    protected final Intent params;
    private final int requestCode;

    /**
     * type is assigned before createParams runs, so overrides may read this.type; they run before
     * any subclass constructor body.
     */
    public Push( JSON data, int requestCode ){
        this.type = data.getString("t");
        this.params = createParams(data);
        this.requestCode = requestCode;
    }

    protected abstract Intent createParams( JSON object );

    public final void send( GarnetixActivity activity ) {
        activity.onActivityResult( requestCode, RESULT_OK, params );
    }

    public final void send( Fragment activity ) {
        activity.onActivityResult( requestCode, RESULT_OK, params );
    }

    public final String getType(){
        return this.type;
    }

    public final Intent getParams(){
        return this.params;
    }

    public final Bundle getArguments(){
        return this.params.getExtras();
    }
}
