package app.book;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parallel lists: index i of pageIds and offsets come from the same [id, offset] entry. A null
 * array leaves both empty.
 */
public final class AudioSync {
    public final ArrayList pageIds = new ArrayList();

    public final ArrayList offsets = new ArrayList();

    // Other names that callers use for the same lists.
    public final ArrayList wordOffsets = pageIds;
    public final ArrayList timeOffsets = offsets;
    public final ArrayList entries = pageIds;

    public AudioSync(JSONArray array) {
        if (array == null) {
            return;
        }
        try {
            // Each entry is a pair: [id, offset]
            for (int i = 0; i < array.length(); i++) {
                pageIds.add(Integer.valueOf(array.getJSONArray(i).getInt(0)));
                offsets.add(Long.valueOf(array.getJSONArray(i).getLong(1)));
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing, and entries read before it are kept.
            e.printStackTrace();
        }
    }
}
