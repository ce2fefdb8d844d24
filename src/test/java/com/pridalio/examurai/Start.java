package com.pridalio.examurai;

import android.view.ViewGroup;

import org.junit.Test;

/**
 * The app's start, not a test: mvn test -Dtest=Start. Robolectric, the host, runs MainActivity
 * through its lifecycle with the stand-ins of AppTest, and this prints what came up.
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        System.out.println("game server stand-in: " + server.getUrl());
        System.out.println("the WebView loaded: " + loaded());
        System.out.println("plugins started: " + startedPlugins());
        ViewGroup parent = (ViewGroup) webView.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            System.out.println("in the WebView's parent: " + parent.getChildAt(i).getClass().getName());
        }
    }
}
