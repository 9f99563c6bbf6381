/*
 * Holds two final strings set once by the constructor; nothing here checks or joins them.
 */
package com.quanotec.driver;

/**
 * One class="interv" link of the order page: its address below the server ("/driver/...") and its
 * text.
 */
public class ToolbarItem {
    public final String url;
    public final String title;

    public ToolbarItem(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
