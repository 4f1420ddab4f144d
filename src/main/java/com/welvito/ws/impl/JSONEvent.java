/*
 * Mutable vehicle state (time, meters driven, oil, weight) that the route event generator updates
 * step by step and reads when writing each event line.
 */
package com.welvito.ws.impl;

import java.util.Date;

public class JSONEvent {

	Date date;
	/**
	 * Starts at zero; each route step adds its meters.
	 */
	int meters;
	Double oil;
	Double weight;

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

	public String toString() {
		return "Date: " + date + " Oil: " + this.getOil() + " Weight: " + this.getWeight() + " meters: " + this.getMeters();
	}

	public int getMeters() {
		return meters;
	}

	public void setMeters(int meters) {
		this.meters = meters;
	}

}
