/*
 * Declares the callbacks through which a user interface receives text by Converter.TextMode, step
 * counts, completion, errors and alert messages.
 */
package de.zenvano.risingworld.worldconverter.utils;

import de.zenvano.risingworld.worldconverter.Converter;

public interface GuiInterface {

	public void setText(Converter.TextMode mode, String text);
	
	public void setStep(int step, int maxsteps);
	
	public void setCurrentStep(int step, int maxsteps);
	
	public void finish();
	
	public void error();
	
	public void showAlertBox(String msg);
}
