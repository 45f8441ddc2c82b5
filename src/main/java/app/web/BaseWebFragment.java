/*
 * Adds nothing to WebFragment and inherits all of its behaviour unchanged.
 */
package app.web;

public class BaseWebFragment extends WebFragment {
}
