package com.galtetix.ea.messaging;

/**
 * A name/value pair of a monitor agent reply (snapshot and debug records).
 */
public class MonitorAgentRecord {

	private String fieldName;

	private String fieldValue;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
}
