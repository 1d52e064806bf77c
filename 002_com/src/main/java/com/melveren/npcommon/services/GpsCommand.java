package com.melveren.npcommon.services;

import java.util.List;

/**
 * A command of the GPS service: a locate or tracking request, its cancel, or the answer with the
 * fixes found (one Gps a provider) and a return code.
 */
public class GpsCommand extends CommandMessageBase<GpsServiceHandler> {

	/**
	 * One location fix: the provider (0 GPS, 1 network), latitude, longitude and altitude as text,
	 * and the time of the fix in milliseconds.
	 */
	public static class Gps {
		private final int provider;
		private final String latitude;
		private final String longitude;
		private final String altitude;
		private final long timestamp;

		public Gps(int provider, String latitude, String longitude, String altitude, long timestamp) {
			this.provider = provider;
			this.latitude = latitude;
			this.longitude = longitude;
			this.altitude = altitude;
			this.timestamp = timestamp;
		}

		public int getProvider() {
			return provider;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public String getAltitude() {
			return altitude;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	private final int commandCode;
	private int returnCode;
	private List<Gps> gpsList;

	public GpsCommand(int commandCode) {
		this.commandCode = commandCode;
	}

	public int getCommandCode() {
		return commandCode;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public List<Gps> getGpsList() {
		return gpsList;
	}

	public void setGpsList(List<Gps> gpsList) {
		this.gpsList = gpsList;
	}

	@Override
	public GpsServiceHandler newServiceHandler() {
		return new GpsServiceHandler(this);
	}
}
