package app.matchmaking;

import app.web.WebFragment;

/**
 * A matchmaking detail page in the right pane: its uri's "url" or asset page
 */
public class DetailFragment extends WebFragment {
}
