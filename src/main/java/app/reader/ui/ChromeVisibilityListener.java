/*
 * Callback told whether the chrome has just been shown or hidden.
 */
package app.reader.ui;

public interface ChromeVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
