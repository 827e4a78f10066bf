/*
 * Dialog-style activity with no title bar and a transparent window background that shows either a
 * page loaded from a URL or a bold title followed by HTML content in a WebView. The title, content
 * and URL come from the launching intent's extras, and a close button finishes the activity. A
 * URL, when present, takes precedence over title and content.
 */
package com.evvalor.playablo.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evvalor.playablo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Common dialog that shows either a url or an html title and content in a WebView.
 */
public class ActivityInfoDialog extends Activity {

    private WebView wvInfoContent;

    private String title, content, url;

    public static final String EXTRA_TITLE = "extra.info.title";
    public static final String EXTRA_CONTENT = "extra.info.content";
    public static final String EXTRA_URL = "extra.info.url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_info_dialog);
        super.onCreate(savedInstanceState);

        // The transparent background lets the layout's own shape show as a floating dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        init();
        loadData();
    }

    private void init() {
        wvInfoContent = (WebView) findViewById(R.id.wvInfoContent);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        content = getIntent().getStringExtra(EXTRA_CONTENT);
        url = getIntent().getStringExtra(EXTRA_URL);
        WebSettings ws = wvInfoContent.getSettings();
        // getDimension returns pixels as a float, so the font size is the dimension in pixels with
        // its fraction dropped.
        ws.setDefaultFontSize((int) getResources().getDimension(R.dimen.report_info_text));

        findViewById(R.id.btnClose).setOnClickListener(onCloseClicked);
    }

    private void loadData() {
        if (url == null) {
            // Java string concatenation turns a missing title or content extra into the text
            // "null" in the page.
            String source = "<b>" + title + "</b>" + content;
            wvInfoContent.loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
        } else {
            wvInfoContent.loadUrl(url);
        }

    }

    private View.OnClickListener onCloseClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Reads a fixed asset file line by line and returns its text, or null if the file cannot be
     * opened or read; readLine drops line breaks, so lines are joined with no separator.
     */
    private String getHtmlFromAsset() {
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        try {
            json = getAssets().open("info_html/info_subject_report");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (json != null) {
            BufferedReader in;
            try {
                in = new BufferedReader(new InputStreamReader(json));
                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
                json.close();
                in.close();

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return buf.toString();
        }
        return null;
    }
}
