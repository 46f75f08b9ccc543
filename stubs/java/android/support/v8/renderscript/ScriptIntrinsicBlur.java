// Stand-in for the support library's ScriptIntrinsicBlur (android.support.v8.renderscript),
// written from this app's callers (SettingsView.blur): a gaussian blur of the given radius
// (0 < radius <= 25), done in Java as two separable passes over the 4 channels, edges clamped.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
	private float radius = 5f;
	private Allocation input;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur();
	}

	public void setRadius(float radius) {
		if (radius <= 0 || radius > 25) {
			throw new IllegalArgumentException("radius out of range (0 < r <= 25): " + radius);
		}
		this.radius = radius;
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	public void forEach(Allocation output) {
		int w = input.type.width, h = input.type.height, r = (int) Math.ceil(radius);
		float sigma = 0.4f * radius + 0.6f;
		float[] k = new float[2 * r + 1];
		float sum = 0;
		for (int i = -r; i <= r; i++) {
			k[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += k[i + r];
		}
		for (int i = 0; i < k.length; i++) {
			k[i] /= sum;
		}
		int[] tmp = new int[w * h];
		pass(input.pixels, tmp, w, h, k, r, 1, w);
		pass(tmp, output.pixels, h, w, k, r, w, 1);
	}

	// Blurs along lines of length len (pixel step `step`), one line per `lines` (line step `lineStep`).
	private static void pass(int[] src, int[] dst, int len, int lines, float[] k, int r, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int p = 0; p < len; p++) {
				float a = 0, rd = 0, g = 0, b = 0;
				for (int j = -r; j <= r; j++) {
					int c = src[base + Math.max(0, Math.min(len - 1, p + j)) * step];
					float f = k[j + r];
					a += f * (c >>> 24);
					rd += f * ((c >> 16) & 0xff);
					g += f * ((c >> 8) & 0xff);
					b += f * (c & 0xff);
				}
				dst[base + p * step] = (Math.round(a) << 24) | (Math.round(rd) << 16) | (Math.round(g) << 8) | Math.round(b);
			}
		}
	}
}
