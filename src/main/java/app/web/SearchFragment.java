package app.web;

/**
 * A search page in the right pane: its uri's "url" or asset page, the "q" parameter highlighted
 */
public class SearchFragment extends WebFragment {
}
