/*
 * Callback that takes a key code and its KeyEvent and answers with a boolean.
 */
package app.web;

import android.view.KeyEvent;

public interface OnKeyDownListener {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
