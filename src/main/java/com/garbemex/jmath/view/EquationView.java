package com.garbemex.jmath.view;

import java.awt.Color;

public interface EquationView {
	/**
	 * Class SubSupShift holds horizontal shift of subscript and superscript from view. 
	 *
	 */
	class SubSupShift {
		/**
		 * Package-private, so the shifts can be read only within this package.
		 */
		int subShift;
		int superShift;
		public SubSupShift(int subShift, int superShift) {
			this.subShift = subShift;
			this.superShift = superShift;
		}
	}

	/**
	 * Returns horizontal subscript and superscript shift from the right edge of  
	 * view.
	 */
	public SubSupShift getRightSubSupShiftX(); 
	/**
	 * Returns horizontal subscript and superscript shift from the left edge of  
	 * view.
	 */
	public SubSupShift getLeftSubSupShiftX();
	
	/**
	 * Horizontal space around the view. The fixed flags tell whether it may be adjusted.
	 */
	float getLeftSpace();
	
	boolean isLeftSpaceFixed();
	
	float getRightSpace();
	
	boolean isRightSpaceFixed();
	
	Color getColor();
}
