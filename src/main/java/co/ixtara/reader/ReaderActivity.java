package co.ixtara.reader;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The reader's screen. (Being written: only the calls that the fragments make are declared yet.)
 */
public class ReaderActivity extends AppCompatActivity {

    public void openPlayer(String bookPath, String password, int bookType, String bookKey, String coverUrl, int currentPosition, ArrayList markList, float scaleFactor, int saveState, boolean canDownload) {
    }

    public void collapsePlayer() {
    }
}
