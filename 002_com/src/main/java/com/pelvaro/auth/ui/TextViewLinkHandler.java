/*
 * Overrides LinkMovementMethod so that a finger-up over a URLSpan sends the URL to onLinkClick and
 * consumes the event. Any other event, a tap that misses every link, or a tap before the text has
 * a layout falls back to the default handling.
 */
package com.pelvaro.auth.ui;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets a label's links be tapped: a tap on a link's text reports its URL to onLinkClick instead
 * of opening it.
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod {

    public abstract void onLinkClick(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(widget, buffer, event);

        // Touch coordinates are relative to the view; subtracting the padding and adding the
        // scroll offset turns them into positions in the text layout.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null)
            return super.onTouchEvent(widget, buffer, event);
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        // A zero-width range at the offset returns the spans covering that character. When spans
        // overlap, only the first one found is used.
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0)
            return super.onTouchEvent(widget, buffer, event);
        onLinkClick(links[0].getURL());
        return true;
    }
}
