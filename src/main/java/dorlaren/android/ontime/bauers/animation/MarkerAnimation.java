package dorlaren.android.ontime.bauers.animation;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dorlaren.android.ontime.bauers.shared.MapDisplayVehicle;

/**
 * Moves a vehicle's two arrow markers to a new position and course with a property animator
 * (Honeycomb and later). The up arrow turns to the course and the down arrow to course - 180; the
 * arrow that fits the new course is shown and the other hidden, as when the markers were made.
 */
public class MarkerAnimation {

	private static final long DURATION = 3000;

	public static void animateMarkerToHC(MapDisplayVehicle vehicle, final LatLng finalPosition,
			final LatLngInterpolator latLngInterpolator, int finalCourse,
			final RotationInterpolator rotationInterpolator) {
		final Marker upMarker = vehicle.getUpMarker();
		final Marker downMarker = vehicle.getDownMarker();
		final LatLng startPosition = upMarker.getPosition();
		final float startUpRotation = upMarker.getRotation();
		final float startDownRotation = downMarker.getRotation();
		final float finalUpRotation = finalCourse;
		final float finalDownRotation = finalCourse - 180;

		upMarker.setVisible(finalCourse < 180);
		downMarker.setVisible(finalCourse > 180);

		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
		valueAnimator.setDuration(DURATION);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				LatLng position = latLngInterpolator.interpolate(fraction, startPosition, finalPosition);
				upMarker.setPosition(position);
				downMarker.setPosition(position);
				upMarker.setRotation(rotationInterpolator.interpolate(fraction, startUpRotation, finalUpRotation));
				downMarker.setRotation(rotationInterpolator.interpolate(fraction, startDownRotation, finalDownRotation));
			}
		});
		valueAnimator.start();
	}
}
