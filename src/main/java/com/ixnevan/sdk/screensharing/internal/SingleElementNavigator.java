/*
 * Navigator that holds at most one focused view; a new focus replaces the old one.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.view.View;

import java.util.Collections;
import java.util.List;

public class SingleElementNavigator implements ElementNavigator {

  private View element;

  @Override
  public boolean focusElement(View pElement) {
    // Focusing the view already held changes nothing and returns false. Any other view, null
    // included, replaces it.
    if (element == pElement) {
      return false;
    }

    element = pElement;
    return true;
  }

  @Override
  public boolean canFocus(View pElement) {
    // Clears focus only when the given view is the one held, and reports whether it did.
    if (pElement == element) {
      element = null;
      return true;
    }

    return false;
  }

  @Override
  public View getCurrentElement() {
    return element;
  }

  @Override
  public List<View> getElementList() {
    // The result always has size one. When nothing is focused, it holds a single null.
    return Collections.singletonList(element);
  }
}
