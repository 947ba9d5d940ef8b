/*
 * Reads a book's info JSON once, in the constructor, into public final fields, and keeps the
 * JSONObject itself so that keys not read here stay reachable. Each value comes from an opt
 * getter, so the object never throws for a missing key, and startChapter is the one field with its
 * own fallback.
 */
package co.ixtara.reader.api;

import org.json.JSONObject;

/**
 * The book's Index/info.json. Every key is optional: a missing one gives "", 0 or false, so an
 * empty object describes an empty book.
 */
public class IxtaraFileInfo {
    public final JSONObject json;
    public final String type;
    public final String language;
    public final boolean isArabic;
    public final int length;
    public final int pages;
    public final long audioDuration;
    public final boolean isSample;
    public final boolean hasAudioSync;
    public final int formatVersion;
    public final int wordPerPage;
    public final int wordsPerMinute;
    public final int startChapter;
    public final String baseUrl;
    public final String cover;

    public IxtaraFileInfo(JSONObject json) {
        this.json = json;
        type = json.optString("type");
        language = json.optString("language");
        // Trimming lets " ar " count as Arabic, but the comparison is exact and case-sensitive, so
        // "AR" or "ar-SA" give false.
        isArabic = "ar".equals(language.trim());
        length = json.optInt("length");
        pages = json.optInt("pages");
        audioDuration = json.optLong("audioDuration");
        isSample = json.optBoolean("isSample");
        hasAudioSync = json.optBoolean("hasAudioSync");
        formatVersion = json.optInt("formatVersion");
        wordPerPage = json.optInt("wordPerPage");
        wordsPerMinute = json.optInt("wordsPerMinute");
        // A missing key gives 1 here, not 0, so chapter numbering starts at 1 by default.
        startChapter = json.optInt("startChapter", 1);
        baseUrl = json.optString("baseUrl");
        cover = json.optString("cover");
    }
}
