package web;

import app.web.WebFragment;

/**
 * A page of content shown full screen: the activity hides the toolbar, the tabs and the system bars for it
 */
public class ContentFragment extends WebFragment {
}
