package matchmaking;

import app.matchmaking.DetailFragment;

/**
 * The matchmaking result page, a detail page that the activity's history treats on its own
 */
public class ResultFragment extends DetailFragment {
}
