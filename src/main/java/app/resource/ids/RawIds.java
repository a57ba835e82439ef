/*
 * Holds one reassignable static int field named after its hex value.
 */
package app.resource.ids;

public abstract class RawIds {

	public static int ID_7F0F0001 = 0x7f0f0001;
}
