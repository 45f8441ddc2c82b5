package app.web;

import androidx.fragment.app.Fragment;

/**
 * A list page, shown without the tab bar; the main window only asks whether it shows one
 */
public class ListFragment extends Fragment {
}
