/*
 * Holds one reassignable static int field named after its own value.
 */
package app.resource.ids;

public abstract class StringIds {

	public static int ID_7F1301F1 = 0x7f1301f1;
}
