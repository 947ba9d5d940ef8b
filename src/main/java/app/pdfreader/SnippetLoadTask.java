/*
 * Builds a highlighted snippet and a chapter-and-page label for each match on a worker thread, and
 * publishes each finished match to the fragment's result list on the UI thread. For every match it
 * reads the chapter text and cuts a window of about 160 characters around the match. It then trims
 * the window to whole words, colours the searched words red and finds the page number. It needs
 * chapters, bookInfo and both word lists already filled by SearchLoadTask.
 */
package app.pdfreader;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import app.reader.index.ZipBookReader;
import player.QueryNormalizer;

import java.text.BreakIterator;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

public final class SnippetLoadTask extends AsyncTask<Void, SearchMatch, List<SearchMatch>> {
    public final SearchResultsFragment controller;
    public final List<SearchMatch> matches;

    public SnippetLoadTask(SearchResultsFragment controller, List<SearchMatch> matches){
        this.controller=controller;
        this.matches=matches;
    }

    @Override
    public final void onProgressUpdate(SearchMatch... values) {
        // Runs on the UI thread once per publishProgress call, so matches appear in the list one
        // at a time as their snippets finish.
        Collections.addAll(controller.results, values);
        controller.adapter.notifyDataSetChanged();
    }

    @Override
    public final List<SearchMatch> doInBackground(Void... params) {

        for (SearchMatch match : matches) {
            if (match == null) {
                continue;
            }
            ZipBookReader.setPassword(controller.password);
            String content = ZipBookReader.readChapterText(match.chapterNumber, controller.filePath);
            if (content == null) {
                // A chapter that cannot be read nulls the loop variable, so that match is neither
                // labelled nor published.
                match = null;
            } else {
                Log.i("C", "fillMultiPart: content length = " + content.length());
                // The chapter file's text, as long as the toc says, is followed by its style runs.
                int length = controller.chapters[match.chapterNumber - 1].length;
                if (length > 0 && length <= content.length())
                    content = content.substring(0, length);

                // Make snippet
                int chStart = controller.chapters[match.chapterNumber - 1].startOffset;

                // Worked example: a 20-character match gets 70 characters of padding on each side.
                // With chapter start 1000 and match start 1500, the window is 430 to 590 in
                // chapter positions, before clamping.
                int padding = (160 - match.length) / 2;

                // Match offsets count from the start of the book, so subtracting the chapter's
                // startOffset turns them into positions inside content.
                int start = match.start - chStart - padding;
                int end = match.start + match.length - chStart + padding;
                if (start < 0)
                    start = 0;
                if (end > content.length())
                    end = content.length();

                // Regardless the content, collapse whitespaces for consistency
                String snippetText = content.substring(start, end).replaceAll("\\s+", " ");

                // Trim snippet to words
                BreakIterator wordIterator = BreakIterator.getWordInstance();
                wordIterator.setText(snippetText);
                // A window cut inside the chapter may begin or end mid-word, so the partial first
                // and last words are dropped. A window touching the chapter's start or end keeps
                // that edge.
                int first = start == 0 ? 0 : wordIterator.following(0);
                int last = end == content.length() ? snippetText.length() : wordIterator.preceding(snippetText.length());

                snippetText = snippetText.subSequence(first, last).toString().trim();
                SpannableString snippet = new SpannableString(snippetText);
                // Whitespace was collapsed to single spaces and trimmed, so adding each word's
                // length plus one keeps indexOf searching from the current word onward. A repeated
                // word is therefore coloured at each occurrence.
                int pos = 0;
                String[] words = snippetText.split("\\s+");
                for (String word : words) {
                    String normalizedWord = QueryNormalizer.normalize(controller.bookInfo.formatVersion, word);

                    // A word is coloured when its normalized form was searched or when it equals a
                    // raw query word exactly, which covers short words left out of matchedWords.
                    if (controller.matchedWords.contains(normalizedWord) || controller.queryWords.contains(word)) {
                        // Calculate where the word is in the snippet
                        int offset = snippetText.indexOf(word, pos);
                        snippet.setSpan(new ForegroundColorSpan(Color.RED), offset, offset + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Add length of the word plus the space
                    pos += word.length() + 1;
                }
                // Page number is the first page whose end offset is not before the match
                int pageNumber = -1;
                // Page end offsets are read again for each match. If there are none, or the match
                // lies past the last one, the page number stays -1.
                int[] pageOffsets = ZipBookReader.readPageNumbers(controller.filePath);
                if (pageOffsets != null) {
                    for (int i = 0; i < pageOffsets.length; i++) {
                        if (match.start <= pageOffsets[i]) {
                            pageNumber = i + 1;
                            break;
                        }
                    }
                }
                // MessageFormat uses the default locale's number format, so page 1234 prints as
                // "1,234" in an English locale.
                match.label = "فصل:" + match.chapterNumber
                        + " - صفحة:" + MessageFormat.format("{0}", pageNumber);
                match.snippet = snippet;
            }
            if (match != null)
                publishProgress(match);

        }
        // Returns the fragment's own list; the matches reach it through onProgressUpdate.
        return controller.results;
    }
}
