/*
 * Returns the direction from point to otherPoint in degrees, from 0 up to 360, in screen
 * coordinates where y grows downward: 0 is right, 90 down, 180 left, 270 up.
 */
package com.obvetro.safebox.ui.gesturelock;

public class RotateDegrees {
	public static float getDegrees(Point point, Point otherPoint) {
		float tpx = point.getX();
		float tpy = point.getY();
		float ppx = otherPoint.getX();
		float ppy = otherPoint.getY();
		float degrees;

		// Two equal points also land here and give 270.
		if (tpx == ppx) {
			if (tpy < ppy) {
				return 90;
			}
			return 270;
		}
		if (ppy == tpy) {
			if (tpx < ppx) {
				return 0;
			}
			return 180;
		}

		if (tpx > ppx) {
			if (tpy > ppy) {
				degrees = (float) (Math.atan2(tpy - ppy, tpx - ppx) * 180 / Math.PI) + 180;
			} else {
				degrees = 180 - (float) (Math.atan2(ppy - tpy, tpx - ppx) * 180 / Math.PI);
			}
		} else {
			if (tpy > ppy) {
				degrees = 360 - (float) (Math.atan2(tpy - ppy, ppx - tpx) * 180 / Math.PI);
			} else {
				// Example: point (0,0) and otherPoint (1,1) give atan2(1,1) = 45 degrees.
				degrees = (float) (Math.atan2(ppy - tpy, ppx - tpx) * 180 / Math.PI);
			}
		}

		return degrees;
	}

	public static float getDegrees(Point point1, float x2, float y2) {
		Point point2 = new Point(x2, y2, null);
		return getDegrees(point1, point2);
	}
}
