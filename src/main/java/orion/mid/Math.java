package orion.mid;

/**
 * Integer trigonometry: angles in degrees, results scaled by 2^14 and rounded to nearest.
 */
public class Math {

	public static int cos(int degrees) {
		return scale(java.lang.Math.cos(java.lang.Math.toRadians(degrees)));
	}

	public static int sin(int degrees) {
		return scale(java.lang.Math.sin(java.lang.Math.toRadians(degrees)));
	}

	private static int scale(double value) {
		return (int) java.lang.Math.floor(value * 16384 + 0.5);
	}
}
