/*
 * Exposes one permission name string through a nested permission class.
 */
package ti.modules.titanium.ui;

public final class Manifest
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.example.mobile.jira.permission.C2D_MESSAGE";
	}
}
