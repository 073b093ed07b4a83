/*
 * Declares one string constant naming this package's C2D_MESSAGE custom permission.
 */
package com.valnovia.mobile.jira;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.valnovia.mobile.jira.permission.C2D_MESSAGE";
	}
}
