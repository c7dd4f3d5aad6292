package com.galribex.util.obj;

/**
 * One ad network entry of a unit's config ("rations" array), as AdConfigManager.parseRationList
 * and createAdFill fill it. Sorted by priority, lowest value first.
 */
public class AdRation2 implements Comparable<AdRation2> {
	public String nid;
	public int type;
	public String name;
	public int weight;
	public int priority;
	/** The network's own keys from the config. */
	public String key;
	public String key2;
	public String key3;
	public int type2;
	public String logo;
	/** Registry name of the adapter, type plus suffix, e.g. "998_banner". */
	public String adapterKey;
	/** Unit key plus suffix, e.g. "abc_banner". */
	public String rationKey;
	/** Unit key, e.g. "abc". */
	public String adKey;
	/** Impression report URL template (AdViewUtil.appReport_*). */
	public String appReport;

	@Override
	public int compareTo(AdRation2 other) {
		// Compares explicitly rather than by subtraction, so extreme priorities can't overflow;
		// priority 1 sorts before 3, and equal priorities give 0.
		return this.priority < other.priority ? -1 : (this.priority == other.priority ? 0 : 1);
	}
}
