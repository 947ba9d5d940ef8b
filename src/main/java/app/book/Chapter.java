package app.book;

import org.json.JSONObject;

public final class Chapter {
    public final String audioUrl;
    public final long audioOffset;
    public final int audioLength;
    public final boolean hasAudioSync;
    public final String title;
    public final String cropping;
    public final int offset;
    public final int pageCount;
    public final int length;
    public final int wordCount;
    public final int altWordCount;
    public final String fileName;
    public final String syncMode;
    // Other names that callers use for the same values.
    public final int startOffset;
    public final int startWord;
    public final int start;
    public final long startSeconds;
    public final boolean audioSynced;
    public int index;

    /**
     * Missing keys take the org.json opt defaults: an empty string, 0 or false.
     */
    public Chapter(JSONObject jsonObject) {
        this.title = jsonObject.optString("title");
        this.offset = jsonObject.optInt("offset");
        this.pageCount = jsonObject.optInt("pages");
        this.wordCount = jsonObject.optInt("wordCount");
        this.altWordCount = jsonObject.optInt("readingTime");
        this.length = jsonObject.optInt("length");
        this.audioUrl = jsonObject.optString("audioUrl");
        this.fileName = jsonObject.optString("audioFile");
        this.audioOffset = jsonObject.optLong("audioOffset");
        this.audioLength = jsonObject.optInt("audioLength");
        this.hasAudioSync = jsonObject.optBoolean("hasAudioSync", false);
        this.cropping = jsonObject.optString("cropping");
        this.syncMode = jsonObject.optString("syncMode");
        this.startOffset = this.startWord = this.start = this.offset;
        this.startSeconds = this.audioOffset;
        this.audioSynced = this.hasAudioSync;
        // TocFragment later sets index to the chapter's position in the full table of contents.
        this.index = 0;
    }
}
