/*
 * Holds two constant arrays of attribute resource ids; the second starts with the platform
 * orientation attribute.
 */
package app.fragments;

// attribute resource ids
public final class ThemeAttrIds {
	public static final int[] attrIds = {2130968945, 2130968982, 2130969010, 2130969017, 2130969018, 2130969019,
			2130969123, 2130969124, 2130969128, 2130969129, 2130969153};

	public static final int[] themeAttrIds = {android.R.attr.orientation, 2130968621, 2130969039};
}
