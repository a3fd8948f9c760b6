/*
 * Pairs a RectangleSize with a set of labels. JobExecutor builds one per viewport element, and
 * TestRunConfiguration merges its labels into the run's labels.
 */
package unnamed;

import com.applitools.eyes.RectangleSize;

import java.util.HashSet;

public class ViewPort implements Lableable{
	private RectangleSize rectSize;
	HashSet<String> lables = new HashSet<String>();
	
	public ViewPort(RectangleSize rectSize) {
		this.rectSize = rectSize;
	}
	
	@Override
	public void addLables(HashSet<String> lables) {
		this.lables.addAll(lables);
	}

	@Override
	public HashSet<String> getLables() {
		// Returns the live set, so callers can change this viewport's labels through it.
		return this.lables;
	}
	
	public RectangleSize getRectangleSize() {
		return rectSize;
	}
	
	public String toString()
	{
		return this.getRectangleSize().toString();
	}
}
