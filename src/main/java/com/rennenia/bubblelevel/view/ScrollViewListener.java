/*
 * Callback that receives a ScrollViewExt with its new and previous x and y scroll offsets.
 */
package com.rennenia.bubblelevel.view;

public interface ScrollViewListener {

    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY);
}
