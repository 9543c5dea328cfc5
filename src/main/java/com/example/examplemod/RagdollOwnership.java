package com.example.examplemod;

/** Shared, side-effect-free ownership for clients that may not link Sable Player Ragdoll. */
public final class RagdollOwnership {
	public static final String SEAT_ID = "sable_player_ragdoll:ragdoll_seat";

	/** Whether the vehicle is a ragdoll seat, by class when available or by its registered id. */
	public static boolean active(Object vehicle, Class<?> seatClass, String seatId) {
		// Without the class, a matching registered id alone is enough; a null vehicle never
		// counts.
		return vehicle != null && ((seatClass != null && seatClass.isInstance(vehicle))
				|| SEAT_ID.equals(seatId));
	}

	private RagdollOwnership() {}
}
