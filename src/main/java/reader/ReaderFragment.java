package reader;

import app.web.WebFragment;

/**
 * A page to read (its uri's "url" or asset page); the activity shows it full screen while the tabs are hidden
 */
public class ReaderFragment extends WebFragment {
}
