/*
 * Holds a set of integer identifiers as static fields of one class, each field named after its own
 * value written as eight uppercase hex digits, so ID_7F0D003C holds 0x7f0d003c. Callers read the
 * fields directly; nothing here computes, validates or links them, and every value shares the
 * upper half 0x7f0d.
 */
package app.resource.ids;

/**
 * Abstract with no abstract members, so it cannot be created with new and serves only to hold the
 * static fields, though its implicit constructor still allows a subclass.
 */
public abstract class LayoutIds {

	/**
	 * The fields are static but not final, so none is a compile-time constant: reads happen at run
	 * time instead of being inlined, the fields cannot serve as switch case labels, and any code
	 * may assign a new value that all later readers see.
	 */
	public static int ID_7F0D003C = 0x7f0d003c;
	public static int ID_7F0D00E4 = 0x7f0d00e4;
	public static int ID_7F0D0043 = 0x7f0d0043;
	public static int ID_7F0D00E5 = 0x7f0d00e5;
	public static int ID_7F0D0044 = 0x7f0d0044;
	public static int ID_7F0D00E6 = 0x7f0d00e6;
	public static int ID_7F0D0045 = 0x7f0d0045;
	public static int ID_7F0D00E7 = 0x7f0d00e7;
	public static int ID_7F0D0046 = 0x7f0d0046;
	public static int ID_7F0D00E9 = 0x7f0d00e9;
	public static int ID_7F0D0047 = 0x7f0d0047;
	public static int ID_7F0D00EA = 0x7f0d00ea;
	public static int ID_7F0D0048 = 0x7f0d0048;
	public static int ID_7F0D00EB = 0x7f0d00eb;
	public static int ID_7F0D0049 = 0x7f0d0049;
	/**
	 * The list is not sorted by value; runs of low and high values alternate, so a field's place
	 * here says nothing about its neighbours' values.
	 */
	public static int ID_7F0D00F4 = 0x7f0d00f4;
	public static int ID_7F0D004A = 0x7f0d004a;
	public static int ID_7F0D00F5 = 0x7f0d00f5;
	public static int ID_7F0D004B = 0x7f0d004b;
	public static int ID_7F0D00F6 = 0x7f0d00f6;
	public static int ID_7F0D004C = 0x7f0d004c;
	public static int ID_7F0D00FC = 0x7f0d00fc;
	public static int ID_7F0D004D = 0x7f0d004d;
	public static int ID_7F0D00FD = 0x7f0d00fd;
	public static int ID_7F0D004E = 0x7f0d004e;
	public static int ID_7F0D00FE = 0x7f0d00fe;
	public static int ID_7F0D004F = 0x7f0d004f;
	public static int ID_7F0D00FF = 0x7f0d00ff;
	public static int ID_7F0D0050 = 0x7f0d0050;
	public static int ID_7F0D0101 = 0x7f0d0101;
	public static int ID_7F0D0051 = 0x7f0d0051;
	public static int ID_7F0D0102 = 0x7f0d0102;
	public static int ID_7F0D0052 = 0x7f0d0052;
	public static int ID_7F0D0106 = 0x7f0d0106;
	public static int ID_7F0D0053 = 0x7f0d0053;
	public static int ID_7F0D0107 = 0x7f0d0107;
	public static int ID_7F0D0054 = 0x7f0d0054;
	/**
	 * Values skip numbers, for example 0x7f0d0107 is followed by 0x7f0d0109, so lying between the
	 * smallest and largest value does not make a number one of these fields.
	 */
	public static int ID_7F0D0109 = 0x7f0d0109;
	public static int ID_7F0D0055 = 0x7f0d0055;
	public static int ID_7F0D010A = 0x7f0d010a;
	public static int ID_7F0D0056 = 0x7f0d0056;
	public static int ID_7F0D010B = 0x7f0d010b;
	public static int ID_7F0D0057 = 0x7f0d0057;
	public static int ID_7F0D0058 = 0x7f0d0058;
	public static int ID_7F0D0059 = 0x7f0d0059;
	public static int ID_7F0D005A = 0x7f0d005a;
	public static int ID_7F0D005B = 0x7f0d005b;
	/**
	 * The smallest value, 0x7f0d001c, sits mid-list here, while the largest, 0x7f0d010b, is
	 * declared earlier.
	 */
	public static int ID_7F0D001C = 0x7f0d001c;
	public static int ID_7F0D005E = 0x7f0d005e;
	public static int ID_7F0D001D = 0x7f0d001d;
	public static int ID_7F0D005F = 0x7f0d005f;
	public static int ID_7F0D001E = 0x7f0d001e;
	public static int ID_7F0D0060 = 0x7f0d0060;
	public static int ID_7F0D0020 = 0x7f0d0020;
	public static int ID_7F0D0071 = 0x7f0d0071;
	public static int ID_7F0D0022 = 0x7f0d0022;
	public static int ID_7F0D0072 = 0x7f0d0072;
	public static int ID_7F0D0023 = 0x7f0d0023;
	public static int ID_7F0D007D = 0x7f0d007d;
	public static int ID_7F0D0024 = 0x7f0d0024;
	public static int ID_7F0D007E = 0x7f0d007e;
	public static int ID_7F0D0025 = 0x7f0d0025;
	public static int ID_7F0D007F = 0x7f0d007f;
	public static int ID_7F0D0026 = 0x7f0d0026;
	public static int ID_7F0D0081 = 0x7f0d0081;
	public static int ID_7F0D0027 = 0x7f0d0027;
	public static int ID_7F0D0082 = 0x7f0d0082;
	public static int ID_7F0D0028 = 0x7f0d0028;
	public static int ID_7F0D0083 = 0x7f0d0083;
	public static int ID_7F0D0029 = 0x7f0d0029;
	public static int ID_7F0D0084 = 0x7f0d0084;
	public static int ID_7F0D002A = 0x7f0d002a;
	public static int ID_7F0D0085 = 0x7f0d0085;
	public static int ID_7F0D002C = 0x7f0d002c;
	public static int ID_7F0D0087 = 0x7f0d0087;
	public static int ID_7F0D002D = 0x7f0d002d;
	public static int ID_7F0D0088 = 0x7f0d0088;
	public static int ID_7F0D002E = 0x7f0d002e;
	public static int ID_7F0D0089 = 0x7f0d0089;
	public static int ID_7F0D002F = 0x7f0d002f;
	public static int ID_7F0D008F = 0x7f0d008f;
	public static int ID_7F0D0030 = 0x7f0d0030;
	public static int ID_7F0D0090 = 0x7f0d0090;
	public static int ID_7F0D0031 = 0x7f0d0031;
	public static int ID_7F0D0094 = 0x7f0d0094;
	public static int ID_7F0D0033 = 0x7f0d0033;
	public static int ID_7F0D0095 = 0x7f0d0095;
	public static int ID_7F0D0034 = 0x7f0d0034;
	public static int ID_7F0D009A = 0x7f0d009a;
	public static int ID_7F0D0035 = 0x7f0d0035;
	public static int ID_7F0D009B = 0x7f0d009b;
	public static int ID_7F0D0036 = 0x7f0d0036;
	public static int ID_7F0D009C = 0x7f0d009c;
	public static int ID_7F0D0037 = 0x7f0d0037;
	public static int ID_7F0D00B0 = 0x7f0d00b0;
	public static int ID_7F0D0038 = 0x7f0d0038;
	public static int ID_7F0D00D5 = 0x7f0d00d5;
	public static int ID_7F0D0039 = 0x7f0d0039;
	/**
	 * Since each name mirrors its value, a new or edited entry must keep both in step; nothing
	 * checks that ID_7F0D00D7 still holds 0x7f0d00d7.
	 */
	public static int ID_7F0D00D7 = 0x7f0d00d7;

}
