/*
 * Holds the settings of one test run as JobExecutor builds them. These are the Applitools
 * configuration file path, the driver configurator, an optional viewport, download locations for
 * diffs, currents and baselines, named JSON report locations, and labels. clone makes one copy per
 * viewport. The collection getters return the live objects, so callers that change them change
 * this configuration.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TestRunConfiguration implements Lableable {
	private String applitoolsConfigFile;
	private DriverConfigurator driverConfigurator;
	private ViewPort viewport = null;
	private LinkedList<String> downloadDiffsLocations = new LinkedList<String>();
	private LinkedList<String> downloadCurrentsLocations = new LinkedList<String>();
	private LinkedList<String> downloadBaselinesLocations = new LinkedList<String>();
	private HashMap<String, String> JsonReportLocations = new HashMap<String, String>();
	private HashSet<String> lables = new HashSet<String>();

	public TestRunConfiguration(){}
	
	/**
	 * Copies references only. The new object shares the lists, report map, label set and driver
	 * configurator with the original, so a later add on either shows in both. Setting a viewport
	 * on one does not affect the other.
	 */
	public TestRunConfiguration(TestRunConfiguration testRunConfiguration) {
		this.applitoolsConfigFile = testRunConfiguration.applitoolsConfigFile;
		this.driverConfigurator = testRunConfiguration.driverConfigurator;
		this.viewport = testRunConfiguration.viewport;
		this.downloadDiffsLocations = testRunConfiguration.downloadDiffsLocations;
		this.downloadCurrentsLocations = testRunConfiguration.downloadCurrentsLocations;
		this.downloadBaselinesLocations = testRunConfiguration.downloadBaselinesLocations;
		this.JsonReportLocations = testRunConfiguration.JsonReportLocations;
		this.lables = testRunConfiguration.lables;
	}

	public void setApplitoolsConfigFile(String applitoolsConfigFile) {
		this.applitoolsConfigFile = applitoolsConfigFile;
	}
	
	public String getApplitoolsConfigFile() {
		return applitoolsConfigFile;
	}
	
	public void setViewportSize(ViewPort viewport) {
		this.viewport = viewport;
	}
	
	public void setDriverConfigurator(Node nNode) throws SAXException, IOException, ParserConfigurationException {
		// the node text is either a path to a driver file or the driver settings themselves
		String value = XMLHandler.getTextContent(nNode);
		File fXmlFile = new File(value);
		// A relative path is resolved by File against the working directory.
		if(fXmlFile.exists())
		{
			this.driverConfigurator = new DriverConfigurator(value);
		}
		else
			this.driverConfigurator = new DriverConfigurator(nNode);
	}
	
	public DriverConfigurator getDriverConfigurator()
	{
		return this.driverConfigurator;
	}

	public void addDownlaodDiffsLocation(String location)
	{
		this.downloadDiffsLocations.add(location);
	}

	public void addDownlaodCurrentsLocation(String location) {
		this.downloadCurrentsLocations.add(location);
	}

	public void addDownlaodBaselinesLocation(String location) {
		this.downloadBaselinesLocations.add(location);
	}

	public void addJsonReportLocation(String location, String name){
		// Keyed by report name, so a second location with the same name replaces the first.
		this.JsonReportLocations.put(name, location);
	}

	public LinkedList<String> getDownloadDiffsLocations() {
		return this.downloadDiffsLocations;
	}
	
	public LinkedList<String> getDownloadBaselinesLocations() {
		return this.downloadBaselinesLocations;
	}
	
	public LinkedList<String> getDownloadCurrentsLocations() {
		return this.downloadCurrentsLocations;
	}
	
	public boolean hasDownloadRequests()
	{
		// True when any of the four collections has an entry. For example, no downloads and one
		// JSON report give 0 + 0 + 0 + 1 = 1, so the result is true.
		if (this.downloadBaselinesLocations.size() + this.downloadCurrentsLocations.size() + this.downloadDiffsLocations.size() + this.JsonReportLocations.size() > 0)
			return true;
		
		return false;
	}
	
	@Override
	public void addLables(HashSet<String> lables) {
		this.lables.addAll(lables);
	}

	@Override
	public HashSet<String> getLables() {
		// Builds a new set from this run's labels and its viewport's labels, so changing the
		// result touches neither source. For example, {chrome} with viewport labels {mobile} gives
		// {chrome, mobile}.
		HashSet<String> allLables = new HashSet<String>();
		allLables.addAll(lables);
		if (viewport != null)
				allLables.addAll(viewport.getLables());
		
		return allLables;
	}

	/**
	 * Returns the result of the copy constructor, so the copy shares its collections with this
	 * object.
	 */
	public TestRunConfiguration clone() {
		return new TestRunConfiguration(this);
	}
	
	public ViewPort getViewPort(){
		return this.viewport;
	}

	public HashMap<String, String> getJsonReportsRequest() {
		return this.JsonReportLocations;
	}
}
