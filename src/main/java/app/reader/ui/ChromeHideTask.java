/*
 * Runnable that calls hide on its ReaderChrome, which cancels pending runs of this task when it
 * hides.
 */
package app.reader.ui;

public final class ChromeHideTask implements Runnable {
  public final ReaderChrome host;

  public ChromeHideTask(ReaderChrome host) {
    this.host = host;
  }

  @Override
  public final void run() {
    host.hide();
  }
}
