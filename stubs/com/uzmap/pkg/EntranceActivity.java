package com.uzmap.pkg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the host's launcher Activity (the hybrid-app engine cannot be had). It is opened, or
 * brought back with onNewIntent, with the WeChat arguments in the extra "wx_arguments" and keeps
 * the last ones for the page.
 */
public class EntranceActivity extends Activity {
    private String wxArguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receive(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        receive(intent);
    }

    private void receive(Intent intent) {
        if (intent != null && intent.hasExtra("wx_arguments")) {
            wxArguments = intent.getStringExtra("wx_arguments");
        }
    }

    /** The JSON of the last "wx_arguments" the host was opened with, or null. */
    public String getWxArguments() {
        return wxArguments;
    }
}
