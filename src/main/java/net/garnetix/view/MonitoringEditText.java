/*
 * Edit text that catches the context-menu paste and hands the clipboard text to a PasteListener
 * instead of inserting it. Every other menu action goes to the base class.
 */
package net.garnetix.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import net.garnetix.listener.PasteListener;

public class MonitoringEditText extends AppCompatEditText {

    private PasteListener pasteListener;

    public MonitoringEditText(Context context) {
        super(context);
    }

    public MonitoringEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonitoringEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPasteListener(PasteListener pasteListener) {
        this.pasteListener = pasteListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch(id) {
            case android.R.id.paste:
                ClipboardManager manager = (ClipboardManager)
                        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The text of the first item of the primary clip is passed to the listener.
                ClipData data = manager.getPrimaryClip();
                if (pasteListener != null) {
                    // coerceToText also turns non-text clip items, such as URIs, into text.
                    pasteListener.onPaste(data.getItemAt(0).coerceToText(getContext()).toString());
                }

                // Returning false without calling super means the widget inserts nothing itself;
                // with no listener set, paste has no effect.
                return false;

            default:
                return super.onTextContextMenuItem(id);
        }
    }
}
