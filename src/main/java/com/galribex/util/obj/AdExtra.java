package com.galribex.util.obj;

/**
 * The "extra" block of a unit's config, as AdConfigManager.parseExtra fills it.
 */
public class AdExtra {
	/** Banner refresh interval in seconds ("cycle_time"). */
	public int cycleTime;
	/** Report host ("report"). */
	public String report;
	/**
	 * Colour components as parsed; their range is not checked here.
	 */
	public int bgRed;
	public int bgGreen;
	public int bgBlue;
	public int textRed;
	public int textGreen;
	public int textBlue;
}
