package player;

import android.content.Context;
import android.util.Log;

import app.session.BookDatabase;
import app.session.SaveSessionTask;

import co.ixtara.reader.api.ReadingSession;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * The reading session of the open book: the reader starts one when the book is loaded, records
 * each page read (text length and word count by page start offset) and saves the session as it
 * grows.
 */
public final class ReadingStatsTracker {
    /**
     * get builds this on first call and reuses it after; setting it to null makes the next get
     * build a new tracker.
     */
    public static ReadingStatsTracker instance;

    public final Context context;
    public ReadingSession session;
    public float wordsPerMinute;
    public float wordsPerPage;
    /**
     * TreeMap keeps page offsets ascending, which coveredRanges needs to merge pages in a single
     * pass.
     */
    public final Map<Integer, Integer> coveredLengths = new TreeMap<>();
    public final Map<Integer, Integer> wordCounts = new TreeMap<>();

    public ReadingStatsTracker(Context context) {
        // Only the application context is kept, since the static instance outlives any one
        // activity.
        this.context = context.getApplicationContext();
    }

    public static ReadingStatsTracker get(Context context) {
        if (instance == null) {
            instance = new ReadingStatsTracker(context);
        }
        return instance;
    }

    /** Drops the session and what it recorded. */
    public void reset() {
        session = null;
        coveredLengths.clear();
        wordCounts.clear();
    }

    /** Starts the session of a book at a start offset, now, and returns it. */
    public ReadingSession startSession(int bookId, int pagesRead, int startOffset) {
        // Whole seconds since the epoch; start and end stay equal until the session grows.
        int now = (int) (System.currentTimeMillis() / 1000L);
        session = new ReadingSession();
        session.setBookId(bookId);
        session.setPagesRead(pagesRead);
        session.setStartOffset(startOffset);
        session.setEndOffset(startOffset);
        session.setStartTime(now);
        session.setEndTime(now);
        session.setUuid(UUID.randomUUID().toString());
        return session;
    }

    /**
     * Saves the session as it stands, after the saves already queued, and ends it; pages read
     * after this are not counted. It waits for the save, so the session can be handed on next.
     */
    public void finish() {
        if (session != null) {
            try {
                // get() blocks until the save is done; a failure is only logged, and reset below
                // still drops the session.
                new SaveSessionTask(BookDatabase.getInstance(context), session).execute().get();
            } catch (ExecutionException | InterruptedException e) {
                Log.e("ReadingStatsTracker", "finish: ", e);
            }
        }
        reset();
    }

    /**
     * The covered text as two parallel arrays, offsets and lengths, in offset order, with
     * overlapping or touching pages merged into one range.
     */
    public int[][] coveredRanges() {
        // Sized for the case where no pages merge; the copies at the end trim to the ranges
        // actually filled.
        int[] offsets = new int[coveredLengths.size()];
        int[] lengths = new int[coveredLengths.size()];
        int count = 0;
        for (Map.Entry<Integer, Integer> page : coveredLengths.entrySet()) {
            int start = page.getKey();
            int end = start + page.getValue();
            // A page starting at or before the previous range's end joins it: pages 0+100, 100+50,
            // 120+10 and 300+20 give offsets [0, 300] and lengths [150, 20].
            if (count > 0 && start <= offsets[count - 1] + lengths[count - 1]) {
                // max stops a page that lies wholly inside the range from shortening it.
                lengths[count - 1] = Math.max(lengths[count - 1], end - offsets[count - 1]);
            } else {
                offsets[count] = start;
                lengths[count] = end - start;
                count++;
            }
        }
        return new int[][]{Arrays.copyOf(offsets, count), Arrays.copyOf(lengths, count)};
    }
}
