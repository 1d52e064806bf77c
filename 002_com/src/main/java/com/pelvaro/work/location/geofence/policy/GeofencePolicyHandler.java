/*
 * Fills a caller-supplied GeofencePolicy while a SAX parser walks a policy document. Each parm
 * element names one setting in its name attribute and carries its text in its value attribute;
 * startElement matches the name against the constants below and calls the matching setter with the
 * value parsed to that setter's type. The caller builds the policy, passes it to the constructor,
 * runs the parse with this handler, and then reads the filled policy.
 */
package com.pelvaro.work.location.geofence.policy;

import com.pelvaro.work.log.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GeofencePolicyHandler extends DefaultHandler {

	static final Logger logger = Logger.getLogger("GeofencePolicyHandler");

	/**
	 * The handler only writes into this object and keeps no other state, so settings absent from
	 * the document keep whatever the policy held before the parse.
	 */
	private final GeofencePolicy policy;

	public GeofencePolicyHandler(GeofencePolicy policy) {
		this.policy = policy;
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		// localName is reported by a namespace-aware parser, so the parser must be configured that
		// way for parm elements to be matched. Other elements, and parms whose name matches no
		// constant, are ignored without error.
		if (localName.equals("parm")) {
			// A missing attribute gives null. With the constant on the left of each equals, a
			// missing name matches nothing. A missing value makes parseLong, parseFloat and
			// valueOf throw; those unchecked exceptions leave startElement and stop the parse.
			String value = attributes.getValue("value");
			String name = attributes.getValue("name");

			// Each parm sets exactly one field. If a name repeats, the later parm in document
			// order overwrites the earlier one. A value and its unit are separate parms and may
			// come in either order.
			if (GEOFENCE_POLICY_GPS_TIMEOUT_VALUE.equals(name)) {
				// The text must be a plain integer: "30" gives 30, while "30s" throws
				// NumberFormatException.
				policy.setGpsTimeout(Long.parseLong(value));
			} else if (GEOFENCE_POLICY_GPS_TIMEOUT_UNIT.equals(name)) {
				// valueOf needs the exact, case-sensitive enum constant name; any other text
				// throws IllegalArgumentException.
				policy.setGpsTimeoutUnit(GeofencePolicy.TimeUnit.valueOf(value));
			} else if (GEOFENCE_POLICY_GPS_POLL_INTERVAL_VALUE.equals(name)) {
				policy.setPollInterval(Long.parseLong(value));
			} else if (GEOFENCE_POLICY_GPS_POLL_INTERVAL_UNIT.equals(name)) {
				policy.setPollIntervalUnit(GeofencePolicy.TimeUnit.valueOf(value));
			} else if (GEOFENCE_POLICY_GPS_PRECISION_VALUE.equals(name)) {
				// parseFloat accepts decimal text such as "12.5" and ignores surrounding
				// whitespace.
				policy.setPrecision(Float.parseFloat(value));
			} else if (GEOFENCE_POLICY_GPS_PRECISION_UNIT.equals(name)) {
				policy.setPrecisionUnit(GeofencePolicy.LengthUnit.valueOf(value));
			} else if (GEOFENCE_POLICY_GPS_PERIMETER_VALUE.equals(name)) {
				policy.setRadius(Float.parseFloat(value));
			} else if (GEOFENCE_POLICY_GPS_PERIMETER_UNIT.equals(name)) {
				policy.setRadiusUnit(GeofencePolicy.LengthUnit.valueOf(value));
			} else if (GEOFENCE_POLICY_GPS_LAT_CENTER_POINT.equals(name)) {
				policy.setCenterLatitude(Float.parseFloat(value));
			} else if (GEOFENCE_POLICY_GPS_LONG_CENTER_POINT.equals(name)) {
				policy.setCenterLongitude(Float.parseFloat(value));
			} else if (GEOFENCE_POLICY_SELECTIVE_WIPE_ON_PERIMETER_BREACH_ENABLE.equals(name)) {
				// parseBoolean yields true only for "true" in any letter case; "yes", "1" or a
				// missing value give false without error.
				policy.setSelectiveWipeOnBreachEnabled(Boolean.parseBoolean(value));
			} else if (GEOFENCE_POLICY_SELECTIVE_WIPE_DELAY_ENABLE.equals(name)) {
				policy.setSelectiveWipeDelayEnabled(Boolean.parseBoolean(value));
			} else if (GEOFENCE_POLICY_SELECTIVE_WIPE_DELAY_VALUE.equals(name)) {
				policy.setSelectioveWipeDelay(Long.parseLong(value));
			} else if (GEOFENCE_POLICY_SELECTIVE_WIPE_DELAY_UNIT.equals(name)) {
				policy.setSelectioveWipeDelayUnit(GeofencePolicy.TimeUnit.valueOf(value));
			} else if (GEOFENCE_POLICY_NOTIFICATION_ON_PERIMETER_BREACH_ENABLE.equals(name)) {
				policy.setNotificationOnBreachEnabled(Boolean.parseBoolean(value));
			} else if (GEOFENCE_POLICY_DEVICE_LOCK_ON_PERIMETER_BREACH_ENABLE.equals(name)) {
				policy.setDeviceLockOnBreachEnabled(Boolean.parseBoolean(value));
			} else if (GEOFENCE_POLICY_DEVICE_LOCK_PIN.equals(name)) {
				// The PIN is stored as the raw string, unparsed, so a value like "0123" keeps its
				// leading zero.
				policy.setDeviceLockPIN(value);
			} else if (GEOFENCE_POLICY_DEVICE_LOCK_DELAY_ENABLE.equals(name)) {
				policy.setDeviceLockDelayEnabled(Boolean.parseBoolean(value));
			} else if (GEOFENCE_POLICY_DEVICE_LOCK_DELAY_VALUE.equals(name)) {
				policy.setDeviceLockDelay(Long.parseLong(value));
			} else if (GEOFENCE_POLICY_DEVICE_LOCK_DELAY_UNIT.equals(name)) {
				policy.setDeviceLockDelayUnit(GeofencePolicy.TimeUnit.valueOf(value));
			} else if (GEOFENCE_POLICY_NOTIFY_GEOFENCE_DENY.equals(name)) {
				policy.setNotifyIfGPSDisabled(Boolean.parseBoolean(value));
			} else if (GEOFENCE_POLICY_GEOFENCE_ENABLE.equals(name)) {
				policy.setGeofenceEnabled(Boolean.parseBoolean(value));
			} else if (GEOFENCE_POLICY_LOCATION_TRACKING_ENABLE.equals(name)) {
				policy.setLocationTrackingEnabled(Boolean.parseBoolean(value));
			}

		}

	}

	// These constants match the policy parameters' names
	static final String GEOFENCE_POLICY_GPS_TIMEOUT_VALUE = "gpsTimeoutValue";
	/**
	 * Matching is exact and case-sensitive, so each string must equal the name attribute character
	 * for character. Changing one changes which documents set that field.
	 */
	static final String GEOFENCE_POLICY_GPS_TIMEOUT_UNIT = "gpsTimeoutUnit";
	static final String GEOFENCE_POLICY_GPS_POLL_INTERVAL_VALUE = "gpsPollIntervalValue";
	static final String GEOFENCE_POLICY_GPS_POLL_INTERVAL_UNIT = "gpsPollIntervalUnit";
	static final String GEOFENCE_POLICY_GPS_PRECISION_VALUE = "gpsPrecisionValue";
	static final String GEOFENCE_POLICY_GPS_PRECISION_UNIT = "gpsPrecisionUnit";
	static final String GEOFENCE_POLICY_GPS_PERIMETER_VALUE = "gpsPerimeterValue";
	static final String GEOFENCE_POLICY_GPS_PERIMETER_UNIT = "gpsPerimeterUnit";
	static final String GEOFENCE_POLICY_GPS_LAT_CENTER_POINT = "gpsLatCenterPoint";
	static final String GEOFENCE_POLICY_GPS_LONG_CENTER_POINT = "gpsLongCenterPoint";
	static final String GEOFENCE_POLICY_SELECTIVE_WIPE_ON_PERIMETER_BREACH_ENABLE = "selectiveWipeOnPerimterBreach";
	static final String GEOFENCE_POLICY_SELECTIVE_WIPE_DELAY_ENABLE = "enableWipeDelay";
	static final String GEOFENCE_POLICY_SELECTIVE_WIPE_DELAY_VALUE = "wipeDelayValue";
	static final String GEOFENCE_POLICY_SELECTIVE_WIPE_DELAY_UNIT = "wipeDelayUnit";
	static final String GEOFENCE_POLICY_NOTIFICATION_ON_PERIMETER_BREACH_ENABLE = "locNoteOnPerimeterBreach";
	static final String GEOFENCE_POLICY_DEVICE_LOCK_ON_PERIMETER_BREACH_ENABLE = "lockDeviceOnPerimterBreach";
	static final String GEOFENCE_POLICY_DEVICE_LOCK_PIN = "deviceLockPIN";
	static final String GEOFENCE_POLICY_DEVICE_LOCK_DELAY_ENABLE = "enableDeviceLockDelay";
	static final String GEOFENCE_POLICY_DEVICE_LOCK_DELAY_VALUE = "deviceLockDelayValue";
	static final String GEOFENCE_POLICY_DEVICE_LOCK_DELAY_UNIT = "deviceLockDelayUnit";
	/**
	 * This key drives setNotifyIfGPSDisabled.
	 */
	static final String GEOFENCE_POLICY_NOTIFY_GEOFENCE_DENY = "notifyIfGPSDisabled";
	/**
	 * This key drives setGeofenceEnabled.
	 */
	static final String GEOFENCE_POLICY_GEOFENCE_ENABLE = "enableGPSPerimeter";
	static final String GEOFENCE_POLICY_LOCATION_TRACKING_ENABLE = "enableTracking";

}
