/*
 * Playback helpers. findSegmentIndex maps a position to the chapter whose start offset range
 * contains it, and isNotMp3 reads a book's info to check its type.
 */
package app.media;

import co.ixtara.reader.api.IxtaraFileInfo;

import app.book.Chapter;
import app.reader.index.ZipBookReader;

public abstract class PlaybackUtils {
    public static int findSegmentIndex(int position, Chapter[] chapters) {
        if (position == 0 || chapters == null) {
            return 0;
        }
        for (int index = 0; index < chapters.length; index++) {
            Chapter segment = chapters[index];
            // For start offsets 0, 100 and 250, position 120 gives 1 and 300 reaches the last
            // index. An empty array skips the loop and gives -1.
            if (index == chapters.length - 1 || position >= segment.startOffset && position < chapters[index + 1].startOffset) {
                return index;
            }
        }
        return -1;
    }

    public static boolean isNotMp3(String filePath) {
        // Missing info or a missing type counts as MP3 and gives false.
        IxtaraFileInfo info = ZipBookReader.readBookInfo(filePath);
        if (info == null) {
          return false;
        } else if (info.type == null) {
          return false;
        }
        return !info.type.equalsIgnoreCase("mp3");
    }
}
