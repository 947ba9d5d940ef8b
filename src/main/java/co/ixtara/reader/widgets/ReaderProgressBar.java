package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.book.Chapter;

import co.ixtara.reader.api.ReaderColors;

/**
 * The reading progress under the pages: a track filled from the right up to the position in the
 * book, with a tick at each chapter start (in mode 0). It fills from the right for Arabic books;
 * the reader turns it round for the others. While the book is still being paginated it is drawn
 * faded.
 */
public class ReaderProgressBar extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ReaderColors colors = ReaderColors.LIGHT;
    /**
     * Never null, because setChapters turns null into an empty array.
     */
    public Chapter[] chapters = new Chapter[0];
    public long bookLength;
    public int position;
    public int mode;
    public boolean loading;
    public boolean justified;

    public ReaderProgressBar(Context context) {
        super(context);
    }

    public ReaderProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setColors(ReaderColors colors) {
        this.colors = colors;
        invalidate();
    }

    public void setChapters(Chapter[] chapters) {
        this.chapters = chapters == null ? new Chapter[0] : chapters;
        invalidate();
    }

    public void setBookLength(long bookLength) {
        this.bookLength = bookLength;
        invalidate();
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    public void setJustified(boolean justified) {
        // Stored only; this does not redraw.
        this.justified = justified;
    }

    /** The x of a book offset, measured from the right edge. */
    public float xOf(long offset) {
        // bookLength 1000, offset 250 and width 400 give a share of 0.25 and x 300. Out-of-range
        // offsets clamp to the edges. A length of 0 puts every offset at the right edge.
        float share = bookLength <= 0 ? 0 : Math.min(1f, Math.max(0f, offset / (float) bookLength));
        return getWidth() - share * getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 0x60 fades the bar while the book is paginated.
        int alpha = loading ? 0x60 : 0xff;
        float top = getHeight() / 3f;
        float bottom = getHeight() - top;
        paint.setColor(colors.getForegroundLightColor());
        // The whole track at half the alpha.
        paint.setAlpha(alpha / 2);
        canvas.drawRect(0, top, getWidth(), bottom, paint);
        paint.setColor(colors.getAccentColor());
        paint.setAlpha(alpha);
        // The filled part runs from the position to the right edge.
        canvas.drawRect(xOf(position), top, getWidth(), bottom, paint);
        if (mode == 0) {
            paint.setColor(colors.getForegroundColor());
            paint.setAlpha(alpha);
            // Starts at 1, so the first chapter gets no tick.
            for (int i = 1; i < chapters.length; i++) {
                float x = xOf(chapters[i].startOffset);
                // Each tick is 2 px wide and spans the full height.
                canvas.drawRect(x - 1, 0, x + 1, getHeight(), paint);
            }
        }
    }
}
