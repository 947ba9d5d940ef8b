package app.book;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parallel lists: index i of wordOffsets and timeOffsets come from the same [word offset, time in
 * ms] entry. A null array leaves both empty.
 */
public final class AudioSync {
    public final ArrayList<Integer> wordOffsets = new ArrayList<>();

    public final ArrayList<Long> timeOffsets = new ArrayList<>();

    public AudioSync(JSONArray array) {
        if (array == null) {
            return;
        }
        try {
            // Each entry is a pair: [word offset, time in ms]
            for (int i = 0; i < array.length(); i++) {
                wordOffsets.add(Integer.valueOf(array.getJSONArray(i).getInt(0)));
                timeOffsets.add(Long.valueOf(array.getJSONArray(i).getLong(1)));
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing, and entries read before it are kept.
            e.printStackTrace();
        }
    }
}
