package com.galtetix.ea.messaging;

/**
 * A mutable value holder. Neither the constructor nor the setters check their arguments, so nulls
 * and negative numbers are stored as given. Unlike the Message classes in this package, it has no
 * stream reading or writing of its own.
 */
public class LatencyRecord {

	private String latencyLogFileName;

	private long latencyValue;

	private long thresholdValue;

	private int thresholdState;

	private long latencyApplyTimestamp;

	public LatencyRecord(String aLatencyLogFileName,
			long aLatencyValue, long aThresholdValue, int aThresholdState, long aLatencyApplyTimestamp) {

		latencyLogFileName = aLatencyLogFileName;

		latencyValue = aLatencyValue;

		thresholdValue = aThresholdValue;

		thresholdState = aThresholdState;

		latencyApplyTimestamp = aLatencyApplyTimestamp;
	}

	/**
	 * @return the latencyLogFileName
	 */
	public String getLatencyLogFileName() {
		return latencyLogFileName;
	}

	/**
	 * @param latencyLogFileName the latencyLogFileName to set
	 */
	public void setLatencyLogFileName(String latencyLogFileName) {
		this.latencyLogFileName = latencyLogFileName;
	}

	/**
	 * @return the latencyValue
	 */
	public long getLatencyValue() {
		return latencyValue;
	}

	/**
	 * @param latencyValue the latencyValue to set
	 */
	public void setLatencyValue(long latencyValue) {
		this.latencyValue = latencyValue;
	}

	/**
	 * @return the thresholdValue
	 */
	public long getThresholdValue() {
		return thresholdValue;
	}

	/**
	 * @param thresholdValue the thresholdValue to set
	 */
	public void setThresholdValue(long thresholdValue) {
		this.thresholdValue = thresholdValue;
	}

	/**
	 * @return the thresholdState
	 */
	public int getThresholdState() {
		return thresholdState;
	}

	/**
	 * @param thresholdState the thresholdState to set
	 */
	public void setThresholdState(int thresholdState) {
		this.thresholdState = thresholdState;
	}

	/**
	 * @return the latencyApplyTimestamp
	 */
	public long getLatencyApplyTimestamp() {
		return latencyApplyTimestamp;
	}

	/**
	 * @param latencyApplyTimestamp the latencyApplyTimestamp to set
	 */
	public void setLatencyApplyTimestamp(long latencyApplyTimestamp) {
		this.latencyApplyTimestamp = latencyApplyTimestamp;
	}

}
