/*
 * Holds the app's custom permission string C2D_MESSAGE as a constant for code that needs it.
 */
package com.talnora.android.followme.agsconclave;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.talnora.android.followme.agsconclave.permission.C2D_MESSAGE";
	}
}
