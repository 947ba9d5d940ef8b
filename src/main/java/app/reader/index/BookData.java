/*
 * Holds what one opened book needs in memory: its file info, table of contents, page-number list,
 * named-location map, a page cache and a chapter-to-page index. The archive constructor reads page
 * numbers and locations from the zip through ZipBookReader, and falls back to an empty location
 * map when the file is absent, can't be read or has no locations entry. The other constructors
 * take ready-made parts, or share every reference of an existing instance.
 */
package app.reader.index;

import co.ixtara.reader.api.IxtaraFileInfo;

import app.book.Chapter;

import java.io.File;
import java.util.HashMap;
import java.util.zip.ZipFile;

import app.pagination.PagedChapter;

public final class BookData {
    public final ChapterPageIndex index;
    public final IxtaraFileInfo info;
    public final Chapter[] toc;
    public final int[] pageOrder;
    public final HashMap<String, Integer> locations;
    /**
     * Raw-typed map that starts empty in both building constructors and is passed by reference in
     * the copy constructor.
     */
    public final HashMap pageCache;

    public BookData(String zipPath, IxtaraFileInfo fileInfo, Chapter[] toc, PagedChapter pagedChapter) {
        info = fileInfo;
        this.toc = toc;
        // Can be null when the archive or its page-number entry is missing, or when that entry
        // fails to parse.
        pageOrder = ZipBookReader.readPageNumbers(zipPath);
        pageCache = new HashMap();
        File file;
        if (!(file = new File(zipPath)).exists())
            locations = new HashMap<>();
        else {

            HashMap<String, Integer> tmpLocations;

            try {
                ZipFile zipFile = new ZipFile(file);
                tmpLocations = ZipBookReader.readLocations(zipPath, zipFile);
                zipFile.close();
            } catch (Exception e) {
                tmpLocations = new HashMap<>();
            }
            // readLocations returns null when the entry is missing or its JSON is bad, so this
            // keeps locations non-null in every branch.
            locations = tmpLocations != null ? tmpLocations : new HashMap<>();
        }
        index = new ChapterPageIndex(toc, pagedChapter);
    }

    /**
     * Shallow copy: both instances share the same arrays, maps, cache and index objects.
     */
    public BookData(BookData data) {
        info = data.info;
        toc = data.toc;
        pageOrder = data.pageOrder;
        locations = data.locations;
        pageCache = data.pageCache;
        index = data.index;
    }

    public BookData(IxtaraFileInfo fileInfo, Chapter[] toc, PagedChapter pagedChapter, int[] pageOrder, HashMap<String, Integer> locations) {
        info = fileInfo;
        this.toc = toc;
        this.pageOrder = pageOrder;
        this.locations = locations;
        pageCache = new HashMap();
        index = new ChapterPageIndex(toc, pagedChapter);
    }
}
