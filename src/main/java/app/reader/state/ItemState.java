/*
 * Plain holder pairing a view with a position and a millisecond time.
 */
package app.reader.state;

import android.view.View;

public final class ItemState {
  public long timeMillis;
  public int position;
  public View view;
}
