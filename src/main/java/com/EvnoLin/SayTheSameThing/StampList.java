package com.EvnoLin.SayTheSameThing;

import java.util.ArrayList;

/**
 * The stamp catalog (or the stamps on one guess), with the catalog's custom stamp cost and update
 * time.
 */
public class StampList extends ArrayList<Stamp> {

	private static final long serialVersionUID = 1L;

	private int customStampCost;
	private String updateTime;

	public int getCustomStampCost() {
		return customStampCost;
	}

	public void setCustomStampCost(int customStampCost) {
		this.customStampCost = customStampCost;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * @return the icon URL of the first stamp with this icon number, or null
	 */
	public String getImageUrl(int iconNumber) {
		for (Stamp stamp : this) {
			if (stamp.getIconNumber() == iconNumber) {
				return stamp.getIconUrl();
			}
		}
		return null;
	}
}
