/*
 * Maps a push JSON's "t" type to the matching Push subclass and its request code. It also offers
 * static type tests, including the groupings isChat and isNeedSnack.
 */
package net.garnetix.firebase;

import java.util.HashMap;

import net.garnetix.firebase.message.BonusePush;
import net.garnetix.firebase.message.DialogPush;
import net.garnetix.firebase.message.EntryPush;
import net.garnetix.firebase.message.MessagePush;
import net.garnetix.firebase.message.ReadMessagePush;
import net.garnetix.firebase.message.RemoveMessagePush;
import net.garnetix.firebase.message.WritingPush;
import net.garnetix.http.json.JSON;

public class PushFactory {


    /**
     * Request codes match what the receivers expect; the three dialog types share the dialogs
     * list's code and are told apart by their mode.
     */
    private HashMap<String, Integer> codes = new HashMap<String, Integer>(){{
        // Every type accepted by a test in createPush needs an entry here, or codes.get returns
        // null and unboxing it to int throws.
        put("dr", 114);
        put("ir", 113);
        put("ur", 112);
        put("msg_remove", 1212);
        put("msg_read", 131);
        put("writing", 123141);
        put("msg", 888);
        put("bn", 799);
        put("dialog_create", 999);
        put("dialog_exit", 999);
        put("dialog_change", 999);
    }};


    /**
     * Returns null for unknown types.
     */
    public Push createPush( JSON json ){
        // The tests compare against distinct strings, so at most one matches. For "dialog_exit"
        // the first three tests fail and isDialog builds a DialogPush with code 999. "t" must be
        // non-null, because each test calls equals on it.
        String type = json.getString( "t" );
        return isWriting( type ) ? new WritingPush( json, codes.get(type) ) :
                isMessage( type ) ? new MessagePush( json, codes.get(type)) :
                        isRemoveMessage(type) ? new RemoveMessagePush( json, codes.get(type)) :
                                isDialog( type ) ? new DialogPush( json, codes.get(type)) :
                                        isReadMessage( type ) ? new ReadMessagePush( json, codes.get(type)) :
                                                isEntry( type ) ? new EntryPush( json, codes.get(type)) :
                                                        isBonuse(type) ? new BonusePush(json, codes.get(type)) :
                                                                null;
    }

    public static boolean isWriting( String type ){
        return type.equals( "writing" );
    }

    public static boolean isRemoveMessage( String type ){
        return type.equals( "msg_remove" );
    }

    public static boolean isReadMessage( String type ){
        return type.equals( "msg_read" );
    }

    public static boolean isDialog( String type ){ // "dialog_create" "dialog_exit" "dialog_change"
        return type.equals( "dialog_create" ) || type.equals( "dialog_exit" ) || type.equals( "dialog_change" );
    }

    /**
     * Covers the dialog types, "msg" and "msg_read", but not "writing" or "msg_remove".
     */
    public static boolean isChat( String type ){
        return isDialog(type) || isMessage(type) || isReadMessage(type);
    }

    public static boolean isEntry( String type ){
        return type.equals( "ir" ) || type.equals( "dr" ) || type.equals( "ur" );
    }

    public static boolean isMessage( String type ){
        return type.equals( "msg" );
    }

    /**
     * True only for "ir", "dr", "ur" and "bn".
     */
    public static boolean isNeedSnack( String type ){
        return isEntry(type) || isBonuse(type);
    }

    public static boolean isBonuse( String type ){
        return type.equals( "bn" );
    }
}
