/*
 * Builds a vertical screen with a title, a back button and a WebView that fills the remaining
 * height. The WebView loads the local HTML file named by the path extra, jumping to the target
 * anchor when one is given. The back button finishes with RESULT_OK and hands the received target
 * id back to the caller.
 */
package com.ralvavan.dp.reader.reflow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;

import java.io.File;

/**
 * An article's reflow text, at its target; "back to the page" answers RESULT_OK with the target,
 * for the reader to show the page it leads to.
 */
public class ReflowActivity extends Activity {

    public static final String EXTRA_TITLE = "ExtraTitle";
    public static final String EXTRA_HTML_PATH = "ExtraHtmlPath";
    public static final String EXTRA_TARGET_ID = "ExtraTargetId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value is held in a final local so the click listener can capture it; it is null when
        // no target extra was sent.
        final String targetId = getIntent().getStringExtra(EXTRA_TARGET_ID);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        title.setTextSize(20);
        layout.addView(title);
        Button back = new Button(this);
        back.setText(R.string.afdpreader_reflow_back_to_page);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries the same target id that came in, or null if there was none.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TARGET_ID, targetId));
                finish();
            }
        });
        layout.addView(back);
        WebView text = new WebView(this);
        String url = Uri.fromFile(new File(getIntent().getStringExtra(EXTRA_HTML_PATH))).toString();
        text.loadUrl(targetId == null ? url : url + "#" + targetId);
        // A height of 0 with weight 1 gives the WebView all the height left below the title and
        // the button.
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }
}
