/*
 * Spinner that holds its own item-selected listener and calls it from setSelection. It fires even
 * when the chosen position does not change.
 */
package net.garnetix.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class SelectableSpinner extends AppCompatSpinner {

    private OnItemSelectedListener listener;

    public SelectableSpinner(Context context) {
        super(context);
    }

    public SelectableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        // After the base class sets the position, the listener is called with null parent and view
        // and an id of 0. Listeners must rely only on the position.
        super.setSelection(position);

        if (position == getSelectedItemPosition() && listener != null) {
            listener.onItemSelected(null, null, position, 0);
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // The listener is not passed to the base class, so it only ever hears about selections
        // made through setSelection.
        this.listener = listener;
    }
}
