/*
 * Finds where the words of the fragment's query occur in a book archive on a worker thread, then
 * hands the matches to the fragment on the UI thread. doInBackground loads the table of contents
 * and book info into the controller, and fills its queryWords and matchedWords lists. It looks
 * each normalized word up in a JSON index chosen by language and first character, and assigns
 * every offset to a chapter. It then sorts the matches, merges nearby words of one chapter into
 * multi-word matches and drops adjacent duplicates. The controller's chapters, bookInfo and word
 * lists are read again by SnippetLoadTask, so they must be filled here first.
 */
package app.pdfreader;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import co.ixtara.reader.api.Font;

import app.reader.index.ZipBookReader;
import player.QueryNormalizer;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchLoadTask extends AsyncTask<Void, Void, List<SearchMatch>> {
    /**
     * The fragment whose file path and query this task reads, and whose chapters, bookInfo and
     * word lists it overwrites.
     */
    public final SearchResultsFragment controller;

    public SearchLoadTask(SearchResultsFragment controller){
        this.controller=controller;
    }
    /**
     * Runs on the UI thread. A null or empty result shows the empty view and hides the progress
     * bar, and the earlier search's results are cleared.
     */
    @Override
    public final void onPostExecute(List<SearchMatch> result) {
        // doInBackground returns null when the table of contents or the book info cannot be read,
        // and an empty list when no searched word has an index entry.
        if (result == null || result.size() == 0) {
            controller.emptyView.setVisibility(View.VISIBLE);
            controller.emptyView.setTypeface(Font.DEFAULT.getTypeface());
            controller.progressBar.setVisibility(View.GONE);
            controller.results.clear();
            controller.adapter.notifyDataSetChanged();
        } else
            // Show the list
        {
            controller.emptyView.setVisibility(View.GONE);
            controller.progressBar.setIndeterminate(false);
            controller.progressBar.setMax(result.size());
            SearchResultsFragment.startSearch(controller,result);

        }

    }

    /**
     * Runs on the worker thread; the result list is sorted with multi-word matches first.
     */
    @Override
    public final List<SearchMatch> doInBackground(Void... params) {
        Log.d("C", "doInBackground: called");
        controller.chapters= ZipBookReader.readToc(controller.filePath);
        controller.bookInfo=ZipBookReader.readBookInfo(controller.filePath);
        if (controller.bookInfo == null || controller.chapters == null)
            return null;
        String query = controller.query;
        // Each search looks for its own words only.
        controller.queryWords.clear();
        controller.matchedWords.clear();
        // Splitting on whitespace runs after trimming turns "  a  cats " into ["a", "cats"]. Every
        // raw word goes into queryWords, but only normalized forms longer than two characters go
        // into matchedWords, so short words are never looked up and can only be highlighted later
        // through queryWords.
        for (String word : query.trim().split("\\s+")) {
            controller.queryWords.add(word);
            String normalizedWord = QueryNormalizer.normalize(controller.bookInfo.formatVersion, word);
            if (normalizedWord.length() > 2)
                controller.matchedWords.add(normalizedWord);
        }
        // Only the first ten normalized words are searched; clearing the subList view removes the
        // rest from the list itself.
        if (controller.matchedWords.size() > 10)
            controller.matchedWords.subList(10, controller.matchedWords.size()).clear();
        List<SearchMatch> results = new LinkedList<>();
        // Any language code other than "ar" uses the en_ index files.
        boolean isArabic = controller.bookInfo.language.equals("ar");

        for (String word : controller.matchedWords) {

            String indexFile;
            if (isArabic) {
                // charAt(0) cannot fail because matchedWords holds only words longer than two
                // characters. Arabic words whose first character is above 'ظ' go to index1 and the
                // others to index2, with the ar_ prefix only from formatVersion 6. Other words
                // starting above 'm' go to en_index1, so "night" uses en_index1 and "apple" or
                // "Zebra" uses en_index2.
                if (word.charAt(0) > 'ظ')
                    if (controller.bookInfo.formatVersion >= 6)
                        indexFile = "Index/ar_index1.json";
                    else
                        indexFile = "Index/index1.json";
                else if (controller.bookInfo.formatVersion >= 6)
                    indexFile = "Index/ar_index2.json";
                else
                    indexFile = "Index/index2.json";
            } else if (word.charAt(0) > 'm')
                indexFile = "Index/en_index1.json";
            else
                indexFile = "Index/en_index2.json";

            // The index file is opened and parsed again for each word, even when two words map to
            // the same file.
            Map<String, Integer[]> indexes = readIndexFile(controller.filePath, indexFile, controller.bookInfo.formatVersion);

            // A missing or unparsable index, or a word absent from it, simply adds no matches.
            if (indexes == null)
                continue;
            Integer[] offsets = indexes.get(word);
            if (offsets == null)
                continue;
            // to prevent memory errors
            if (offsets.length > 5000) {
                // Only the first 5000 offsets of one word are kept, in index order.
                offsets = Arrays.copyOf(offsets, 5000);
            }

            for (int offset : offsets) {
                // find chapter
                int chapterNumber = 0;
                // Chapter numbers are 1-based: the first si whose range from its startOffset up to
                // the next chapter's startOffset holds the offset gives si+1, and the last chapter
                // takes every offset not matched earlier. With chapters starting at 0, 500 and
                // 1200, offset 700 gives 2 and offset 40 or 9000 gives 3. An empty chapters array
                // leaves chapterNumber at 0.
                for (int si = 0; si < controller.chapters.length; si++)
                    // If it's the last chapter or in between the current chapter
                    if (si >= controller.chapters.length - 1 || (offset >= controller.chapters[si].startOffset && offset < controller.chapters[si + 1].startOffset)) {
                        chapterNumber = si + 1;
                        break;
                    }
                results.add(new SearchMatch(word, offset, chapterNumber));
            }
        }

        // Place duplicates next to each other
        Collections.sort(results);

        // Join single words
        if (controller.matchedWords.size() > 1) {
            // After the first sort all entries are single words ordered by start. temp holds the
            // match being grown, and each next match in the same chapter is appended unless its
            // word is already in temp or the span would exceed 160 characters. A chapter change or
            // a refused join emits temp and restarts from the next match. Every successful join is
            // emitted, so a two-word match stays beside the three-word match grown from it. For
            // example, "cat" at 100 and "dog" at 130 join with length 130-100+3 = 33.
            LinkedList<SearchMatch> newResults = new LinkedList<>();
            SearchMatch temp = null;
            // The last entry is seen only as nextMatch; it was already emitted inside temp unless
            // temp is null when the loop ends.
            for (int i = 0; i < results.size() - 1; i++) {
                if (temp == null)
                    temp = results.get(i);
                SearchMatch nextMatch = results.get(i + 1);
                boolean discard = false;

                // Check chapter number
                if (temp.chapterNumber != nextMatch.chapterNumber) {
                    newResults.add(temp);
                    temp = null;
                } else {
                    // Check that each word appears once in a snippet
                    for (String word : temp.words) {
                        // This keeps one word from appearing twice in a merged match, e.g. "cat
                        // dog cat".
                        if (nextMatch.words[0].equals(word))
                            discard = true;
                    }
                    SearchMatch newSearchMatch = new SearchMatch(temp, nextMatch);
                    if (!discard) {
                        if (newSearchMatch.length > 160)
                            discard = true;
                    }
                    if (!discard) {
                        newResults.add(newSearchMatch);
                        temp = newSearchMatch;
                    } else {
                        newResults.add(temp);
                        temp = null;
                    }
                }

            }
            // Add last result
            if (temp == null && !results.isEmpty())
                newResults.add(results.get(results.size() - 1));
            // The re-sort puts matches with more words first. Among matches with equal word counts
            // it puts shorter spans first, then lower starts.
            results = newResults;
            // Re-sort after merging
            Collections.sort(results);
        }

        // Prevent memory errors
        if (results.size() > 5000){
            results= results.subList(0,4999);
        }
        {
            // Remove duplicates introduced by merging
            ListIterator<SearchMatch> it = results.listIterator();
            // Only adjacent equal entries, with the same words at the same starts, are removed, so
            // this relies on sorting having placed them together.
            if (it.hasNext()) {
                SearchMatch previous = it.next();
                while (it.hasNext()) {
                    SearchMatch current = it.next();

                    if (previous.equals(current)) {
                        it.remove();
                    } else {
                        previous = current;
                    }
                }
            }
        }
        return results;
    }

    // Reads a word-to-offsets index from the book archive; null if it is missing or unreadable
    private static HashMap<String, Integer[]> readIndexFile(String filePath, String entryName, int formatVersion) {
        // A missing archive, a missing entry or a parse error all return null instead of throwing.
        File file = new File(filePath);
        if (!file.exists())
            return null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                zipFile.close();
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(entry);
            byte[] data;
            // Format versions below 10 are read with readAll; later ones go through decodeStream
            // before the UTF-8 decoding.
            if (formatVersion < 10)
                data = ZipBookReader.readAll(inputStream);
            else
                data = ZipBookReader.decodeStream(inputStream);
            String json = new String(data, "utf8");
            inputStream.close();
            zipFile.close();
            HashMap<String, Integer[]> indexes = new HashMap<>();
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys whose value is not an array are skipped, and optInt turns array items
                    // that are not numbers into 0.
                    if (object.get(key) instanceof JSONArray) {
                        JSONArray array = (JSONArray) object.get(key);
                        Integer[] offsets = new Integer[array.length()];
                        for (int i = 0; i < array.length(); i++)
                            offsets[i] = array.optInt(i);
                        indexes.put(key, offsets);
                    }
                }
                return indexes;
            } catch (JSONException e) {
                return null;
            }
        } catch (Exception e) {
            // Closing the zip file closes the entry's stream too.
            try {
                if (zipFile != null) zipFile.close();
            } catch (Exception ignored) {
            }
            return null;
        }
    }
}
