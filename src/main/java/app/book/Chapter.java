/*
 * Builds one table-of-contents entry from a JSON object, copying each field through optX lookups
 * so that absent keys fall back to an empty string, zero or false instead of throwing. Every field
 * is final except index, which starts at 0 and is filled in later by code that filters the chapter
 * list.
 */
package app.book;

import org.json.JSONObject;

public final class Chapter {
    public final String audioUrl;
    public final long audioOffset;
    public final int audioLength;
    public final boolean hasAudioSync;
    public final String title;
    public final String cropping;
    public final int startOffset;
    public final int pageCount;
    public final int length;
    public final int wordCount;
    public final int readingTime;
    public final String audioFile;
    public final String syncMode;
    /** audioOffset, under the name that the audio sample check reads. */
    public final long startSeconds;
    /**
     * Not read from JSON; it holds the entry's position in the unfiltered chapter array when a
     * filtered list is built.
     */
    public int index;

    public Chapter(JSONObject jsonObject) {
        this.title = jsonObject.optString("title");
        this.startOffset = jsonObject.optInt("offset");
        this.pageCount = jsonObject.optInt("pages");
        this.wordCount = jsonObject.optInt("wordCount");
        this.readingTime = jsonObject.optInt("readingTime");
        this.length = jsonObject.optInt("length");
        this.audioUrl = jsonObject.optString("audioUrl");
        this.audioFile = jsonObject.optString("audioFile");
        this.audioOffset = jsonObject.optLong("audioOffset");
        this.audioLength = jsonObject.optInt("audioLength");
        this.hasAudioSync = jsonObject.optBoolean("hasAudioSync", false);
        this.cropping = jsonObject.optString("cropping");
        this.syncMode = jsonObject.optString("syncMode");
        this.startSeconds = this.audioOffset;
        this.index = 0;
    }
}
