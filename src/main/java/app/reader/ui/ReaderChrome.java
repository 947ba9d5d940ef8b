/*
 * Controls the reader's chrome, made of the support action bar and a bottom view, and starts out
 * visible. hide hides both, cancels any pending hideTask so a delayed hide cannot fire again,
 * notifies the listener and switches the window to fullscreen.
 */
package app.reader.ui;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.reader.ReaderActivity;

public final class ReaderChrome {
  public final ReaderActivity activity;
  public final ActionBar actionBar;
  public final View view;
  public boolean visible;
  /**
   * The no-argument Handler binds to the looper of the constructing thread, so ReaderChrome must
   * be built on a looper thread.
   */
  public final Handler handler = new Handler();
  public final ChromeHideTask hideTask = new ChromeHideTask(this);
  public ChromeVisibilityListener listener = null;

  public ReaderChrome(ReaderActivity activity, View chromeBottom) {
    this.activity = activity;
    // The cast requires the ReaderActivity to be an AppCompatActivity.
    this.actionBar = ((AppCompatActivity) activity).getSupportActionBar();
    this.view = chromeBottom;
    visible = true;
  }

  /**
   * Hides the chrome.
   */
  public final void hide() {
    actionBar.hide();
    view.setVisibility(View.GONE);
    handler.removeCallbacks(hideTask);
    // A missing listener is only logged, and hiding still completes.
    if (listener != null) listener.onVisibilityChanged(false);
    else Log.e("c", "hide: mListener null");
    (activity).getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    visible = false;
  }
}
