// Stand-in for the support library's RenderScript Allocation (android.support.v8.renderscript),
// written from this app's callers (SettingsView.blur): a buffer of 4-byte pixels copied as they are
// from and back to an ARGB_8888 bitmap (through the pixel buffer, so immutable bitmaps work too).
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
	public static final int USAGE_SCRIPT = 0x0001;

	public enum MipmapControl { MIPMAP_NONE }

	final Type type;
	/** one int per pixel holding its 4 bytes; the blur treats each byte on its own */
	final int[] pixels;

	private Allocation(Type type) {
		this.type = type;
		this.pixels = new int[type.width * type.height];
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
		if (b.getConfig() != Bitmap.Config.ARGB_8888) {
			throw new IllegalArgumentException("only ARGB_8888 bitmaps are supported, got " + b.getConfig());
		}
		Allocation a = new Allocation(new Type(b.getWidth(), b.getHeight()));
		ByteBuffer buf = ByteBuffer.allocate(a.pixels.length * 4);
		b.copyPixelsToBuffer(buf);
		buf.rewind();
		buf.asIntBuffer().get(a.pixels);
		return a;
	}

	public static Allocation createTyped(RenderScript rs, Type type) {
		return new Allocation(type);
	}

	public Type getType() {
		return type;
	}

	public void copyTo(Bitmap b) {
		if (b.getWidth() != type.width || b.getHeight() != type.height) {
			throw new IllegalArgumentException("bitmap size differs from the allocation");
		}
		ByteBuffer buf = ByteBuffer.allocate(pixels.length * 4);
		buf.asIntBuffer().put(pixels);
		b.copyPixelsFromBuffer(buf);
	}
}
