// Stand-in for the support library's RenderScript Type (android.support.v8.renderscript), written
// from this app's callers: the size of an allocation, passed from getType() to createTyped.
package android.support.v8.renderscript;

public class Type {
	final int width;
	final int height;

	Type(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
