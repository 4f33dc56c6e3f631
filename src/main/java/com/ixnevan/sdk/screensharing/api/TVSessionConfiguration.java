package com.ixnevan.sdk.screensharing.api;

/**
 * What TVSession.start connects with: either a session code, or a configuration id from which a
 * session code is made (with the name and description given for it). Built with a Builder.
 */
public class TVSessionConfiguration
{
	private final boolean usesConfigId;
	private final String configId;
	private final int sessionCode;
	private final String sessionCodeName;
	private final String description;

	private TVSessionConfiguration(Builder builder)
	{
		// The mode follows configId alone: a non-null config id makes this a config-id
		// configuration, whatever session code was set.
		this.usesConfigId = builder.configId != null;
		this.configId = builder.configId;
		this.sessionCode = builder.sessionCode;
		this.sessionCodeName = builder.sessionCodeName;
		this.description = builder.description;
	}

	public boolean getUsesConfigId()
	{
		return usesConfigId;
	}

	public String getConfigId()
	{
		return configId;
	}

	public int getSessionCode()
	{
		return sessionCode;
	}

	public String getSessionCodeName()
	{
		return sessionCodeName;
	}

	public String getDescription()
	{
		return description;
	}

	public static class Builder
	{
		private String configId;
		private int sessionCode;
		/**
		 * Name and description default to empty strings rather than null.
		 */
		private String sessionCodeName = "";
		private String description = "";

		public Builder setSessionCode(int sessionCode)
		{
			this.sessionCode = sessionCode;
			// Choosing a session code drops an earlier config id. A later setConfigId switches the
			// mode back, since only configId decides it.
			this.configId = null;
			return this;
		}

		/**
		 * Passing null here selects the session-code mode.
		 */
		public Builder setConfigId(String configId)
		{
			this.configId = configId;
			return this;
		}

		public Builder setSessionCodeName(String sessionCodeName)
		{
			this.sessionCodeName = sessionCodeName;
			return this;
		}

		public Builder setDescription(String description)
		{
			this.description = description;
			return this;
		}

		public TVSessionConfiguration build()
		{
			return new TVSessionConfiguration(this);
		}
	}
}
