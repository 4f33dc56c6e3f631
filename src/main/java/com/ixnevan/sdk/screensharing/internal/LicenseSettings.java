/*
 * A process-wide holder for license values: the partner-list version and feature bits, plus
 * session, connection and participant limits. Every value starts at zero until a setter runs. The
 * single instance is created lazily on the first getInstance call.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

public class LicenseSettings {
	private static LicenseSettings instance;
	private int sessionCount = 0;
	private int connectionCount = 0;
	private boolean overridden = false;

	private int licenseFeatures = 0;
	private int licenseVersion = 0;

	private int sessionLimit = 0;
	private int connectionLimit = 0;
	private int participantLimit = 0;

	/**
	 * Lazily creates the shared instance on first use; later calls return the same object.
	 */
	public static LicenseSettings getInstance() {
		if (instance == null) {
			instance = new LicenseSettings();
		}
		return instance;
	}

	public void setPartnerListLicense(int version, int features)
	{
		// A non-zero value means a license was already applied, so replacing it is logged as a
		// warning; the new values are stored anyway.
		if (this.licenseFeatures != 0) {
			Logging.warning("License", "overriding PartnerList license features");
		}
		if (this.licenseVersion != 0) {
			Logging.warning("License", "overriding PartnerList license version");
		}

		this.licenseFeatures = features;
		this.licenseVersion = version;
	}

	/**
	 * Stored as given, with no range check; zero is the default until set.
	 */
	public void setSessionLimit(int sessions) {
		this.sessionLimit = sessions;
	}

	public int getSessionLimit() {
		return this.sessionLimit;
	}

	public void setConnectionLimit(int connections) {
		this.connectionLimit = connections;
	}

	public int getConnectionLimit() {
		return this.connectionLimit;
	}

	public void setParticipantLimit(int participants) {
		this.participantLimit = participants;
	}

	public int getParticipantLimit() {
		return this.participantLimit;
	}
}
