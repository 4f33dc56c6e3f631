/*
 * Keeps a most-recent-first stack of distinct views. The current element is whichever was added
 * last and has not yet been removed.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.view.View;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ListElementNavigator implements ElementNavigator {

  private final LinkedList<View> elements = new LinkedList<>();

  @Override
  public boolean focusElement(View pElement) {
    if (elements.contains(pElement)) {
      return false;
    }
    // New elements go to the front, so getCurrentElement returns the latest one still held.
    elements.addFirst(pElement);
    return true;
  }

  @Override
  public boolean canFocus(View pElement) {
    // Removes the view and reports whether it was present. A view that was never added yields
    // false.
    return elements.remove(pElement);
  }

  @Override
  public View getCurrentElement() {
    return !elements.isEmpty() ? elements.getFirst() : null;
  }

  @Override
  public List<View> getElementList() {
    // The list is a read-only view that reflects later focus changes, not a snapshot.
    return Collections.unmodifiableList(elements);
  }
}
