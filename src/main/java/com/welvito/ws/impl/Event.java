/*
 * Holds the running state of one simulated vehicle reading: its timestamp, remaining oil,
 * remaining weight and meters travelled, which JSonUtil updates step by step.
 */
package com.welvito.ws.impl;

import java.util.Date;

public class Event {

	Date date;
	Double oil;
	Double weight;
	int meters;

	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public Double getOil() {
		return oil;
	}
	public void setOil(Double oil) {
		this.oil = oil;
	}
	public Double getWeight() {
		return weight;
	}
	public void setWeight(Double weight) {
		this.weight = weight;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Builds a log line from the four values; a null date, oil or weight prints as "null".
		sb.append("Date: ").append(date).append(" Oil: ").append(getOil()).append(" Weight: ").append(getWeight()).append(" meters: ").append(getMeters());
		return sb.toString();
	}
	public int getMeters() {
		return meters;
	}
	public void setMeters(int meters) {
		this.meters = meters;
	}
}
