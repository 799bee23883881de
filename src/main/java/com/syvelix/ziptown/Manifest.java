/*
 * Holds two permission name strings as constants in a nested class, for code that needs to refer
 * to those permissions.
 */
package com.syvelix.ziptown;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE 				= "com.syvelix.ziptown.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE 			= "com.syvelix.ziptown.permission.MAPS_RECEIVE";
	}
}
