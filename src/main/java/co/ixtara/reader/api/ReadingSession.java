/*
 * A mutable record of one session, filled through setters and read back through getters. The
 * covered ranges are stored as JSONArrays, set either directly or from int arrays through toJson.
 * Times are whole seconds held in ints.
 */
package co.ixtara.reader.api;

import org.json.JSONArray;

/**
 * One reading session: the pages read, the covered text ranges (parallel offset and length
 * arrays) and the start and end times in seconds.
 */
public class ReadingSession {
    private int bookId;
    private int pagesRead;
    private int startOffset;
    private int endOffset;
    /**
     * Both covered arrays start empty rather than null, so a session with no ranges recorded still
     * returns an array to read or serialise.
     */
    private JSONArray coveredOffset = new JSONArray();
    private JSONArray coveredLength = new JSONArray();
    private int startTime;
    private int endTime;
    private int adImpressions;
    private String uuid;
    private String md5;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getPagesRead() {
        return pagesRead;
    }

    public void setPagesRead(int pagesRead) {
        this.pagesRead = pagesRead;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public JSONArray getCoveredOffset() {
        return coveredOffset;
    }

    public void setCoveredOffset(JSONArray coveredOffset) {
        this.coveredOffset = coveredOffset;
    }

    /**
     * Replaces the whole array instead of appending to it. Offsets and lengths are set by separate
     * calls, so the caller has to pass arrays of the same length, with offsets[i] paired with
     * lengths[i].
     */
    public void setCoveredOffsetArray(int[] offsets) {
        coveredOffset = toJson(offsets);
    }

    public JSONArray getCoveredLength() {
        return coveredLength;
    }

    public void setCoveredLength(JSONArray coveredLength) {
        this.coveredLength = coveredLength;
    }

    public void setCoveredLengthArray(int[] lengths) {
        coveredLength = toJson(lengths);
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    /**
     * Integer division drops the milliseconds: 1,700,000,123,456 ms becomes 1,700,000,123 s.
     */
    public void setEndTimeMillis(long millis) {
        endTime = (int) (millis / 1000);
    }

    public int getAdImpressions() {
        return adImpressions;
    }

    public void setAdImpressions(int adImpressions) {
        this.adImpressions = adImpressions;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Copies each value, in order, into a new JSONArray. An empty input gives an empty array, and
     * a null input throws NullPointerException at the loop.
     */
    private static JSONArray toJson(int[] values) {
        JSONArray array = new JSONArray();
        for (int value : values) {
            array.put(value);
        }
        return array;
    }
}
