package app.pdfreader;

import android.text.SpannableString;

import java.util.Arrays;

@SuppressWarnings("ArrayEquality")
public final class SearchMatch implements Comparable{

    public final String[] words;
    public final int[] wordStarts;
    public final int start;
    public final int length;
    public final int chapterNumber;
    public String label;
    public SpannableString snippet;
    public SearchMatch(String foundWord, int start, int chapterNumber) {
        this.start = start;
        this.chapterNumber = chapterNumber;
        this.length = foundWord.length();
        this.words = new String[]{foundWord};
        this.wordStarts = new int[]{start};
    }

    public SearchMatch(SearchMatch match, SearchMatch next) {
        // The span runs from the match's first word to the end of the appended word. For example,
        // words at 100 and 130 where the second word has length 5 give length 35.
        length = (next.start - match.wordStarts[0]) + next.words[0].length();
        chapterNumber = next.chapterNumber;
        start = match.start;
        this.words = Arrays.copyOf(match.words, match.words.length + 1);
        this.words[words.length - 1] = next.words[0];
        this.wordStarts = Arrays.copyOf(match.wordStarts, match.wordStarts.length + 1);
        this.wordStarts[wordStarts.length - 1] = next.start;
    }
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SearchMatch that = (SearchMatch) obj;
        return Arrays.equals(words, that.words) && Arrays.equals(wordStarts, that.wordStarts);
    }
    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(words);
        result = 31 * result + Arrays.hashCode(wordStarts);
        return result;
    }
    @Override
    public final String toString() {
        return "start=" + start +
                ", length=" + length +
                ", chapterNumber=" + chapterNumber +
                ", words=" + Arrays.toString(words);
    }
    @Override
    public final int compareTo(Object other) {

        if (this == other)
            return 0;



        // if this has fewer words than other, it's bigger
        if(this.words.length<((SearchMatch)other).words.length)
            return 1;

        // if this has more words than other, it's smaller
        if(this.words.length>((SearchMatch)other).words.length)
            return -1;
        // single words are ordered by position only
        if(this.words.length==1){
            if(this.start<((SearchMatch)other).start)
                return -1;
            if(this.start>((SearchMatch)other).start)
                return 1;
            else
                return 0;
        }
        // if this is shorter than another, it's smaller
        if(this.length<((SearchMatch)other).length)
            return -1;

        // if this is longer than another, it's bigger
        if(this.length>((SearchMatch)other).length)
            return 1;
        int startDiff= this.start-((SearchMatch)other).start;
        if(startDiff<0)
            return -1;
        if(startDiff>0)
            return 1;
        return 0;

    }
}
