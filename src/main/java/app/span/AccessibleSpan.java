package app.span;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span that forwards a click to its host as an action carrying the span id.
 */
public final class AccessibleSpan extends ClickableSpan {
    private final int spanId;
    private final SpanHost host;
    private final int actionId;

    /**
     * Creates a new instance.
     *
     * @param spanId   id of the current span.
     * @param host     host object for this span
     * @param actionId action to perform when span is clicked.
     */
    public AccessibleSpan(int spanId, SpanHost host, int actionId) {
        this.spanId = spanId;
        this.host = host;
        this.actionId = actionId;
    }

    /**
     * The host must read the span id under this exact bundle key to tell which span was clicked.
     */
    @Override
    public void onClick(View w) {
        Bundle contentArgs = new Bundle();
        contentArgs.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID",
                           spanId);
        host.performAction(actionId, contentArgs);
    }
}
