// Stand-in for the support library's RenderScript Element (android.support.v8.renderscript),
// written from this app's callers: only U8_4, the 4-byte pixel of an ARGB_8888 bitmap.
package android.support.v8.renderscript;

public class Element {
	private static final Element U8_4 = new Element();

	public static Element U8_4(RenderScript rs) {
		return U8_4;
	}
}
