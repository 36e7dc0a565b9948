package com.b2b.dchyy;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl comes from <content src="index.html"/> in res/xml/config.xml
        loadUrl(launchUrl);
    }
}
