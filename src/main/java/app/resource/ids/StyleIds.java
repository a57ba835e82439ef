/*
 * Holds three reassignable static int fields, each named after its hex value.
 */
package app.resource.ids;

public abstract class StyleIds {

	public static int ID_7F150002 = 0x7f150002;
	public static int ID_7F15012F = 0x7f15012f;
	public static int ID_7F150332 = 0x7f150332;
}
