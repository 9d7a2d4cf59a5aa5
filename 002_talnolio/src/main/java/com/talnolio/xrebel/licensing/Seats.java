/*
 * Holds a seat count plus unlimited and license-server flags. Only of() creates instances and it
 * sets only the count, so both flags stay false unless code in this package sets them.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Holds different licensing seats configuration
 * 
 */
public final class Seats {

	boolean unlimited;
	boolean managedByLicenseServer;
	Integer numberOfSeats;

	private Seats() {
	}

	public static Seats of(int numberOfSeats) {
		Seats seats = new Seats();
		seats.numberOfSeats = numberOfSeats;
		return seats;
	}

	/**
	 * Unlimited takes precedence over any count. A null count yields false, but of() never leaves
	 * it null.
	 */
	public boolean isSingleSeat() {
		if (unlimited) {
			return false;
		}

		return (numberOfSeats != null && numberOfSeats == 1);
	}

	public boolean isUnlimited() {
		return unlimited;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("unlimited", unlimited).append("numberOfSeats", numberOfSeats).append("managedByLicenseServer", managedByLicenseServer).toString();
	}
}
