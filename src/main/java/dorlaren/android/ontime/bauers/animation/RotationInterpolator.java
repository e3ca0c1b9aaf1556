/*
 * Blends two angles in degrees by a fraction along the shorter arc and wraps the result back into
 * the circle.
 */
package dorlaren.android.ontime.bauers.animation;

public interface RotationInterpolator {
	public float interpolate(float fraction, float a, float b);
	
	public static class CourseLinear implements RotationInterpolator {
		public float interpolate(float fraction, float a, float b) {
			float result, scalar;
			float delta = b-a;
			// For example, with a=10 and b=350, delta 340 becomes -20, so a fraction of 0.5 gives
			// 0.
			if(Math.abs(delta) > 180) {
				scalar = 360*Math.signum(delta);
				delta = delta - scalar;
			}
			result = (delta*fraction) + a;
			if(result > 360) result = result - 360;
			else if(result < 0) result = result + 360;
			return result;
		}
	}
}
