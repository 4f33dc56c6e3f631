/*
 * Shows and hides a widget's current element with fade animations. A four-phase state tracks
 * progress, and one pending request is held alongside it. A request that arrives while a fade runs
 * is stored in pendingState and acted on when that fade ends, so a show and a hide never start on
 * top of each other. All work is queued through the MAIN executor or posted to the widget.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public class OverlayPresenter implements Overlay {
	enum VisibilityState {
		hidden, hiding, shown, showing, undefined;
	}

	private VisibilityState state = VisibilityState.hidden;
	/**
	 * Holds showing or hiding while a fade is running, and undefined otherwise.
	 */
	private VisibilityState pendingState = VisibilityState.undefined;
	/**
	 * Reused on each attach to receive the position computed by the widget.
	 */
	private final Point offset = new Point();

	@Override
	public void attach(final BaseContentWidget widget) {
		final ElementNavigator elementManager = widget.getElementManager();
		final View view = elementManager.getCurrentElement();
		final LinearLayout layout = widget.getContentLayout();
		ExecutorType.MAIN.execute(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					// Content that is already shown is faded out first; the do-while only wraps a
					// single detach call.
					if (layout.getChildCount() != 0) do {
						detach(widget);
						break;
					} while (false);
					// While either fade runs, the show is only queued, and it is picked up when
					// that fade ends.
					if (state == VisibilityState.showing) {
						pendingState = VisibilityState.showing;
					} else if (state == VisibilityState.hiding) {
						pendingState = VisibilityState.showing;
					} else if (true) {
						state = VisibilityState.showing;
						layout.addView(view);
						OverlayWidget2 controller = widget.getParentWidget();
						if (controller != null) {
							Rect bounds = new Rect();
							controller.getScreenBounds(bounds);
							// Zero-width screen bounds leave nowhere to place the overlay, so the
							// view is removed again and the widget is asked to update its
							// visibility later.
							if (bounds.left == bounds.right) {
								layout.removeView(view);
								state = VisibilityState.hidden;
								controller.post(new Runnable() {
									@Override
									public void run() {
										widget.updateVisibility();
									}
								});
							} else {
								widget.calculatePosition(offset);
								widget.addToWindow(offset.x, offset.y);
								Animation fade = new AlphaAnimation(0.0F, 1.0F);
								fade.setInterpolator(new DecelerateInterpolator());
								fade.setDuration(450);
								AnimationSet set = new AnimationSet(false);
								set.addAnimation(fade);
								set.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation a) {
									}

									@Override
									public void onAnimationRepeat(Animation a) {
									}

									@Override
									public void onAnimationEnd(Animation a) {
										// A pending hide clears the request and detaches. A
										// pending show also detaches but keeps the request, so the
										// end of the hide calls updateVisibility and the element
										// is shown afresh.
										state = VisibilityState.shown;
										if ((pendingState == VisibilityState.hiding)
												|| (pendingState == VisibilityState.showing)) {
											if (pendingState == VisibilityState.hiding) {
												pendingState = VisibilityState.undefined;
											}
											widget.post(new Runnable() {
												@Override
												public void run() {
													detach(widget);
												}
											});
										}
									}
								});
								layout.startAnimation(set);
							}
						}
					}
				} else {
					detach(widget);
				}
			}
		});
	}

	@Override
	public void detach(final BaseContentWidget widget) {
		ExecutorType.MAIN.execute(new Runnable() {
			@Override
			public void run() {
				do {
					// A hide that arrives while hiding cancels a queued show.
					if ((state == VisibilityState.hiding) && (pendingState == VisibilityState.showing)) {
						pendingState = VisibilityState.undefined;
					}
					if ((state == VisibilityState.hiding) || (state == VisibilityState.hidden)) {
						break;
					}
					// Nothing to do if the widget is not visible.
					if (!widget.isShown()) {
						break;
					}
					// During a fade-in the hide is only queued, and onAnimationEnd in attach
					// carries it out.
					if (state == VisibilityState.showing) {
						pendingState = VisibilityState.hiding;
					} else if (true) {
						final LinearLayout sub = widget.getContentLayout();
						Animation fade = new AlphaAnimation(1.0F, 0.0F);
						fade.setInterpolator(new AccelerateInterpolator());
						fade.setStartOffset(0);
						fade.setDuration(100);
						AnimationSet set = new AnimationSet(false);
						set.addAnimation(fade);
						set.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								widget.post(new Runnable() {
									@Override
									public void run() {
										widget.hide();
										sub.removeAllViews();
										// The state returns to hidden only after the 100 ms fade
										// and the view removal, so a queued show starts from an
										// empty layout.
										state = VisibilityState.hidden;
										if (pendingState == VisibilityState.showing) {
											pendingState = VisibilityState.undefined;
											widget.post(new Runnable() {
												@Override
												public void run() {
													widget.updateVisibility();
												}
											});
										}
									}
								});
							}
						});
						// Set before the animation starts so that requests arriving during the
						// fade are queued.
						state = VisibilityState.hiding;
						sub.startAnimation(set);
					}
				} while (false);
			}
		});
	}
}
