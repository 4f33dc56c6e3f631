/*
 * Android application that creates the phone instance and a database content provider at startup,
 * exposes both through getters, and destroys the phone when the application terminates.
 */
package org.welrivel.sdk;

import android.app.Application;
import android.content.ContentProvider;
import android.os.RemoteException;

import org.welrivel.db.DBProvider;

public class AbtoApplication extends Application {
	private AbtoPhone abtoPhone;
	private ContentProvider dbProvider;

	public static final String BUILD = "20140904";

	@Override
	public void onCreate() {
		super.onCreate();
		this.abtoPhone = AbtoPhone.init(this);
		this.dbProvider = new DBProvider(this);
		// The provider is created with new, not by the system, so its onCreate must be called here
		// before use.
		this.dbProvider.onCreate();

	}

	public ContentProvider getContentProvider() {
		return this.dbProvider;
	}

	@Override
	public void onTerminate() {
		try {
			this.abtoPhone.destroy();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		super.onTerminate();
	}

	public AbtoPhone getAbtoPhone() {
		return abtoPhone;
	}
}
