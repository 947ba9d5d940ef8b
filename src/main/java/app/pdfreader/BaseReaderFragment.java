/*
 * Fragment base that requires every subclass to implement attachController.
 */
package app.pdfreader;

import androidx.fragment.app.Fragment;

public abstract class BaseReaderFragment extends Fragment {

    public abstract void attachController();
}
