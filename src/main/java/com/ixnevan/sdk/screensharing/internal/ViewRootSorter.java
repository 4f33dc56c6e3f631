/*
 * Collects the root views of the process's other visible windows through reflection on hidden
 * Android framework classes and orders them by window layer. A provider chosen once by SDK level
 * reads the window list; getSortedViewRoots then sorts that list in place with a comparator that
 * maps each window's layout type to a layer through WindowTypeLayers. Reflection failures are
 * logged, and the provider then returns whatever views it gathered before the failure, possibly
 * none.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ViewRootSorter {

	private static final String TAG = "ViewHelper";

	private static ViewRootsProvider viewRootsProvider;
	static {
		// Below JELLY_BEAN_MR1 the windows are read from WindowManagerImpl.mViews, at exactly that
		// level from WindowManagerGlobal.mRoots, and on later levels through WindowManagerGlobal
		// methods.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			viewRootsProvider = new ViewsFieldFinder();
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
			viewRootsProvider = new ViewRootsFieldFinder();
		} else {
			viewRootsProvider = new ReflectiveViewRootsFinder();
		}
	}

	private static final Comparator<View> zOrderComparator = new Comparator<View>() {
		@Override
		public int compare(View lhs, View rhs) {
			return compareViews(lhs, rhs);
		}

		// Swapping the arguments makes the result layer(o1) minus layer(o2), an ascending order;
		// for example an application window (layer 2) against a window of type 2000 (layer 16)
		// gives -14, so the application window sorts first.
		public int compareViews(View o1, View o2) {
			int type1 = getWindowType(o2);
			int type2 = getWindowType(o1);

			int layer1 = WindowTypeLayers.getLayerForType(type1);
			int layer2 = WindowTypeLayers.getLayerForType(type2);

			return layer2 - layer1;
		}

		private int getWindowType(View view) {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			// Views whose params are not window params count as type 0, which falls to the default
			// layer 2, the same layer as application windows.
			return layoutParams instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) layoutParams).type
					: 0;
		}
	};

	static List<View> getSortedViewRoots(View topLevelView) {
		List<View> viewRoots = viewRootsProvider.getAdditionalViewRoots(topLevelView);
		// Collections.sort is stable, so windows on the same layer keep the provider's order.
		Collections.sort(viewRoots, zOrderComparator);
		return viewRoots;
	}

	/**
	 * Layer numbers only matter relative to each other, because the comparator uses their
	 * difference.
	 */
	static class WindowTypeLayers {
		/**
		 * Maps a window type to its relative z-order layer.
		 */
		public static int getLayerForType(int type) {
			// application window types
			if (type >= 1 && type <= 99)
				return 2;

			// Each listed type maps to a fixed layer: 2008 and 2028 share layer 5, 2025 is the
			// lowest at 1 and 2022 the highest at 29, and every unlisted type gets 2.
			switch (type) {
			case 2000:
				return 16;
			case 2001:
				return 4;
			case 2002:
				return 3;
			case 2003:
				return 9;
			case 2004:
				return 13;
			case 2005:
				return 6;
			case 2006:
				return 19;
			case 2007:
				return 7;
			case 2008:
			case 2028:
				return 5;
			case 2009:
				return 14;
			case 2010:
				return 22;
			case 2011:
				return 10;
			case 2012:
				return 11;
			case 2014:
				return 17;
			case 2015:
				return 26;
			case 2016:
				return 25;
			case 2017:
				return 15;
			case 2018:
				return 28;
			case 2019:
				return 20;
			case 2020:
				return 18;
			case 2021:
				return 27;
			case 2022:
				return 29;
			case 2023:
				return 8;
			case 2024:
				return 21;
			case 2025:
				return 1;
			case 2026:
				return 24;
			case 2027:
				return 23;
			case 2029:
				return 12;
			default:
				return 2;
			}
		}
	}

	interface ViewRootsProvider {
		List<View> getAdditionalViewRoots(View topLevelView);
	}

	static class ViewsFieldFinder implements ViewRootsProvider {
		private Class<?> windowManagerImplClass;
		private Method getDefaultMethod;
		private Field mViewsField;

		private ViewsFieldFinder() {
		}

		@Override
		public List<View> getAdditionalViewRoots(View topLevelView) {
			// Starts empty with capacity one, and anything added before an exception is still
			// returned.
			List<View> views = new ArrayList<View>(1);
			try {
				// Reflective handles are looked up on first use and cached in fields, so later
				// calls skip the lookups; a lookup that throws leaves its field null and is
				// retried on the next call.
				if (windowManagerImplClass == null) {
					windowManagerImplClass = Class.forName("android.view.WindowManagerImpl");
				}
				if (getDefaultMethod == null) {
					getDefaultMethod = windowManagerImplClass.getDeclaredMethod("getDefault");
				}
				if (mViewsField == null) {
					mViewsField = windowManagerImplClass.getDeclaredField("mViews");
					mViewsField.setAccessible(true);
				}
				// getDefault is static, so it is invoked with a null receiver, and mViews is then
				// read as an array of root views.
				Object wmImpl = getDefaultMethod.invoke(null);
				for (View view : (View[]) mViewsField.get(wmImpl)) {
					if (view == null)
						continue;
					// The caller's own top-level view and windows that are not VISIBLE are left
					// out, and null slots are skipped.
					if (view != topLevelView && view.getWindowVisibility() == View.VISIBLE) {
						views.add(view);
					}
				}
			} catch (NoSuchMethodException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (ClassNotFoundException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (InvocationTargetException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (IllegalAccessException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (NoSuchFieldException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			}
			return views;
		}
	}

	/**
	 * mRoots holds ViewRootImpl objects rather than views, so each entry is mapped to its view
	 * through getView.
	 */
	static class ViewRootsFieldFinder implements ViewRootsProvider {
		private Class<?> windowManagerGlobalClass;
		private Method getInstanceMethod;
		private Field mRootsField;
		private Field mLockField;
		private Class<?> viewRootImplClass;
		private Method getViewMethod;

		private ViewRootsFieldFinder() {
		}

		@Override
		public List<View> getAdditionalViewRoots(View topLevelView) {
			List<View> views = new ArrayList<View>(1);
			try {
				if (windowManagerGlobalClass == null) {
					windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
				}
				if (getInstanceMethod == null) {
					getInstanceMethod = windowManagerGlobalClass.getDeclaredMethod("getInstance");
				}
				if (mRootsField == null) {
					mRootsField = windowManagerGlobalClass.getDeclaredField("mRoots");
					mRootsField.setAccessible(true);
				}
				if (mLockField == null) {
					mLockField = windowManagerGlobalClass.getDeclaredField("mLock");
					mLockField.setAccessible(true);
				}
				if (viewRootImplClass == null) {
					viewRootImplClass = Class.forName("android.view.ViewRootImpl");
				}
				if (getViewMethod == null) {
					getViewMethod = viewRootImplClass.getDeclaredMethod("getView");
				}
				Object wmGlobal = getInstanceMethod.invoke(null);
				// The roots array is read and walked while holding the framework's own mLock
				// object, so code that synchronizes on that object cannot change the list
				// mid-walk.
				synchronized (mLockField.get(wmGlobal)) {
					for (Object viewRoot : (Object[]) mRootsField.get(wmGlobal)) {
						View view = (View) getViewMethod.invoke(viewRoot);
						if (view == null)
							continue;
						if (view != topLevelView && view.getWindowVisibility() == View.VISIBLE) {
							views.add(view);
						}
					}
				}
			} catch (NoSuchMethodException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (NoSuchFieldException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (ClassNotFoundException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (InvocationTargetException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (IllegalAccessException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			}
			return views;
		}
	}

	static class ReflectiveViewRootsFinder implements ViewRootsProvider {
		private Class<?> windowManagerGlobalClass;
		private Method getInstanceMethod;
		private Method getViewRootNamesMethod;
		private Method getRootViewMethod;

		private ReflectiveViewRootsFinder() {
		}

		@Override
		public List<View> getAdditionalViewRoots(View topLevelView) {
			List<View> views = new ArrayList<View>(1);
			try {
				if (windowManagerGlobalClass == null) {
					windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
				}
				if (getInstanceMethod == null) {
					getInstanceMethod = windowManagerGlobalClass.getDeclaredMethod("getInstance");
				}
				if (getViewRootNamesMethod == null) {
					getViewRootNamesMethod = windowManagerGlobalClass
							.getDeclaredMethod("getViewRootNames");
				}
				if (getRootViewMethod == null) {
					getRootViewMethod = windowManagerGlobalClass.getDeclaredMethod("getRootView",
							String.class);
				}
				Object wmGlobal = getInstanceMethod.invoke(null);
				// Each name from getViewRootNames is resolved to its root view by getRootView, and
				// no framework lock is taken around the loop.
				for (String key : (String[]) getViewRootNamesMethod.invoke(wmGlobal)) {
					View view = (View) getRootViewMethod.invoke(wmGlobal, key);
					if (view == null)
						continue;
					if (view != topLevelView && view.getWindowVisibility() == View.VISIBLE) {
						views.add(view);
					}
				}
			} catch (NoSuchMethodException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (ClassNotFoundException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (InvocationTargetException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			} catch (IllegalAccessException e) {
				Logging.info(TAG, "failed to get additional view roots: " + e);
			}
			return views;
		}
	}

}
