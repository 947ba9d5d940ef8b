/*
 * Holds read-only metadata about one book file: type, length, page count, audio duration,
 * language, and the sample and audio-sync flags. Values are copied from an IxtaraFileInfo, or
 * fixed defaults are used when BookStorage cannot read the file.
 */
package co.ixtara.reader.api;

public class BookInfo {
    /**
     * These strings are what getFileType returns. ReaderBuilder compares against BOOK_TYPE_MP3 to
     * decide whether the mini player is needed.
     */
    public static final String BOOK_TYPE_EPUB = "epub";
    public static final String BOOK_TYPE_MP3 = "mp3";
    public static final String BOOK_TYPE_PDF = "pdf";

    private final long audioDuration;
    private final int length;
    private final String language;
    private final String fileType;
    private final int pages;
    private final boolean isSample;
    /**
     * This is the only non-final field. The default constructor never assigns it, so it stays
     * false there.
     */
    private boolean hasAudioSync;

    public BookInfo(IxtaraFileInfo ixtaraFileInfo) {
        this.isSample = ixtaraFileInfo.isSample;
        this.length = ixtaraFileInfo.length;
        this.fileType = ixtaraFileInfo.type;
        this.pages = ixtaraFileInfo.pages;
        this.audioDuration = ixtaraFileInfo.audioDuration;
        this.language = ixtaraFileInfo.language;
        this.hasAudioSync = ixtaraFileInfo.hasAudioSync;
    }

    // constructor that sets the variables to default values, used when the book file info can't be read.
    public BookInfo() {
        this.isSample = false;
        this.length = 0;
        this.fileType = BOOK_TYPE_EPUB;
        this.pages = 0;
        this.audioDuration = 0;
        // Because hasAudioSync stays false and the type is epub, a book whose info cannot be read
        // never triggers the mini player.
        this.language = "ar";
    }

    public boolean hasAudioSync() {
        return hasAudioSync;
    }

    public boolean isSample() {
        return this.isSample;
    }

    public int getLength() {
        return this.length;
    }

    public String getFileType() {
        return this.fileType;
    }

    public int getPages() {
        return this.pages;
    }

    public long getAudioDuration() {
        return this.audioDuration;
    }

    public String getLanguage() {
        return this.language;
    }
}
