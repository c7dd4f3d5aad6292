package com.galribex.util.obj;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * The config of one ad unit (one key plus suffix): its network rations, the rollover iterator
 * over them, and the state of the current request.
 */
public class AdRation {
	private String key;
	private String suffix;
	private List ration;
	/**
	 * An Iterator is single-use; once exhausted it must be replaced through setRollovers before
	 * the rations can be walked again.
	 */
	private Iterator rollovers;
	private double totalWeight;
	private boolean hasAdFill;
	private AdExtra extra;
	private int adCount;
	private AdRation2 activeRation;
	private WeakReference<Context> contextReference;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public List getRation() {
		return ration;
	}

	public void setRation(List ration) {
		this.ration = ration;
	}

	public Iterator getRollovers() {
		return rollovers;
	}

	public void setRollovers(Iterator rollovers) {
		this.rollovers = rollovers;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}

	public boolean isHasAdFill() {
		return hasAdFill;
	}

	public void setHasAdFill(boolean hasAdFill) {
		this.hasAdFill = hasAdFill;
	}

	public AdExtra getExtra() {
		return extra;
	}

	public void setExtra(AdExtra extra) {
		this.extra = extra;
	}

	public int getAdCount() {
		return adCount;
	}

	public void setAdCount(int adCount) {
		this.adCount = adCount;
	}

	public AdRation2 getActiveRation() {
		return activeRation;
	}

	public void setActiveRation(AdRation2 activeRation) {
		this.activeRation = activeRation;
	}

	/** The context is held weakly, so a finished Activity is not kept alive by the config. */
	public Context getContextReference() {
		// Returns null both before the first set and after the context has been collected.
		return contextReference == null ? null : contextReference.get();
	}

	/**
	 * Each call wraps a new weak reference; passing null makes the getter return null.
	 */
	public void setContextReference(Context context) {
		this.contextReference = new WeakReference<Context>(context);
	}
}
