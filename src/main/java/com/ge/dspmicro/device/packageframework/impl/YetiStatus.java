package com.ge.dspmicro.device.packageframework.impl;

/**
 * The status that an installer writes to a status .json file. The times are in epoch seconds.
 */
public class YetiStatus {
	private String status;
	private String message;
	private Long startTime;
	private Long endTime;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
}
