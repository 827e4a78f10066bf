// Stand-in for io.github.kexanie.library.MathView (a WebView that renders LaTeX with MathJax), because that library is not served by any registry here.
package io.github.kexanie.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Shows the given text (HTML, possibly with LaTeX markup) as a web page.
 * The text is loaded as it is; no MathJax typesetting is done.
 */
public class MathView extends WebView {
    private String text = "";

    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        loadDataWithBaseURL(null, "<html><body>" + this.text + "</body></html>", "text/html", "utf-8", null);
    }

    public String getText() {
        return text;
    }
}
