package net.garnetix.ui.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Кастомное текстовое поле для отображения в нем данных типа HTML с кликабельными ссылками
 */
public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null content clears the view rather than keeping the previous text.
     */
    public void setHtmlText(String content) {
        if (content != null) {
            setText(Html.fromHtml(content));
        } else {
            setText("");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Both DOWN and UP are claimed over a link, so the view keeps receiving the gesture and
        // the click fires only once, on UP.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) && getText() instanceof Spanned) {
            // получаем координаты нажатия
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Touch coordinates are made relative to the text layout: padding is removed and
            // scroll is added, so the hit test works inside a scrolled view.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();
            x += getScrollX();
            y += getScrollY();

            // получаем линию, на которой встретие нажатие
            Layout layout = getLayout();
            // If there is no layout yet, getLayout returns null and this call throws.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // получаем массив ссылок, попавших под нажатие (скорее всего он будет состоять из одной)
            ClickableSpan[] spans = ((Spanned)getText()).getSpans(off, off, ClickableSpan.class);

            if (spans.length != 0) { // ссылка нажата
                if (action == MotionEvent.ACTION_UP) {
                    spans[0].onClick(this); // обработка нажатия
                }
                // Returning false outside links lets the parent handle the touch, so ordinary text
                // is not clickable.
                return true;
            }
        }
        return false;
    }
}
