/*
 * Shows HTML in a TextView. Before parsing, each font tag that carries a style attribute is
 * rewritten into a span with the same style, and then Html.fromHtml turns the result into styled
 * text. styledFontsToSpans walks every opening and closing font tag in order and keeps a stack
 * recording whether each opening tag was rewritten, so its closing tag is rewritten to match.
 */
package com.evvalor.playablo.views.htmltextview;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that shows HTML. Besides what {@link Html#fromHtml} knows, CSS colours given as
 * {@code <font style="color:..;background-color:..">} are shown (they are read as a styled span).
 */
public class HtmlTextView extends TextView {

    /**
     * Group 1 holds an opening tag's attributes and is null for a closing tag.
     */
    private static final Pattern FONT_TAG = Pattern.compile("<font\\b([^>]*)>|</font\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern STYLE_ATTR = Pattern.compile("\\bstyle\\s*=\\s*(\"[^\"]*\"|'[^']*')", Pattern.CASE_INSENSITIVE);

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHtml(String html) {
        // A null argument is shown as empty text.
        String source = styledFontsToSpans(html == null ? "" : html);
        // The one-argument fromHtml is used below API 24 because the form with flags exists only
        // from there on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setText(Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY));
        } else {
            setText(Html.fromHtml(source));
        }
    }

    /** {@code <font style="...">..</font>} becomes {@code <span style="...">..</span>}; other fonts stay. */
    static String styledFontsToSpans(String html) {
        Matcher matcher = FONT_TAG.matcher(html);
        StringBuffer out = new StringBuffer();
        Deque<Boolean> converted = new ArrayDeque<>();
        while (matcher.find()) {
            String replacement;
            if (matcher.group(1) != null) {
                Matcher style = STYLE_ATTR.matcher(matcher.group(1));
                boolean styled = style.find();
                // One entry per opening tag keeps nested tags paired. For example, <font
                // style="color:red"><font color="blue">x</font></font> becomes <span
                // style="color:red"><font color="blue">x</font></span>.
                converted.push(styled);
                replacement = styled ? "<span style=" + style.group(1) + ">" : matcher.group();
            } else {
                // A closing tag with no open tag before it is kept as it is.
                boolean styled = !converted.isEmpty() && converted.pop();
                replacement = styled ? "</span>" : matcher.group();
            }
            // quoteReplacement copies any $ or \ in the style text literally instead of reading it
            // as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
