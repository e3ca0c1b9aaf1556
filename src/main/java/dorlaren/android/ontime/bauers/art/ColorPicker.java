/*
 * Turns a position x out of ceil into a fully saturated, full-brightness hue. Six segments each
 * set every channel to off, full, or a ramp down or up over the fraction within the segment.
 */
package dorlaren.android.ontime.bauers.art;

import android.graphics.Color;

public class ColorPicker {
    
	/**
	 * With saturation and brightness fixed at 1, minVal is 0 and range is 1, so types 0 to 3 give
	 * 0, 1, 1-fraction and fraction.
	 */
	private static float colorCalculation(int type, float positionTrue, int positionInt) {
		float returnValue = 0;
		float indexPercentage = positionTrue - positionInt;
		float brightness = 1;
		float saturation = 1;
		float minVal = (1-saturation) * brightness;
		float maxVal = 1-(1- brightness);
		float range = (maxVal - minVal);
		switch(type) {
			case 0:
				returnValue = minVal;
				break;
			case 1:
				returnValue = maxVal;
				break;
			case 2:
				returnValue = maxVal - range*indexPercentage;
				break;
			case 3:
				returnValue = minVal + range*indexPercentage;
				break;
		}
		return returnValue;
	}
	/**
	 * x must lie in [0, ceil), because x equal to ceil gives index 6 past the tables. For example,
	 * x=1 and ceil=4 give 1.5, which is segment 1, and the result is rgb(127, 0, 255).
	 */
	public static int getColor(int x, int ceil) {
		float inputPositionTrue = (x*6f/(ceil)); //between 0 and 6
		int inputPosition = (int)Math.floor(inputPositionTrue); //get only the number, not the decimals
//		                  0	1	2	3	4	5
		int redType[]   = { 1,  2,  0,  0,  3,  1};			
		int greenType[] = { 0,  0,  3,  1,  1,  2};
		int blueType[]  = { 3,  1,  1,  2,  0,  0};
		float redVal = colorCalculation(redType[inputPosition], inputPositionTrue, inputPosition) * 255F;
		float greenVal = colorCalculation(greenType[inputPosition], inputPositionTrue, inputPosition) * 255F;
		float blueVal = colorCalculation(blueType[inputPosition], inputPositionTrue, inputPosition)*255F;
		return Color.rgb((int)redVal, (int)greenVal, (int)blueVal);
	}
}
