package com.fenrato.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small app under test: a button that writes what it saw into a text view, and a web view.
 */
public class SampleActivity extends Activity {
    Button mButton;
    TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mButton = new Button(this);
        mButton.setText("Press");
        // ViewOps.getIdName reports this id as "button1".
        mButton.setId(android.R.id.button1);
        // The listener reads mTextView, which is assigned below. That works because it runs only
        // on a click, after onCreate.
        mButton.setOnClickListener(view -> mTextView.setText("clicked"));
        mTextView = new TextView(this);
        mTextView.setId(android.R.id.text1);
        layout.addView(mButton);
        layout.addView(mTextView);
        // Example finds this view by its type.
        layout.addView(new WebView(this));
        setContentView(layout);
    }
}
