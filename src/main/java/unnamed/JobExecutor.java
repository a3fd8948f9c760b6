/*
 * Turns a parsed job document into a queue of runnable tests and then hands that queue to a pool
 * of worker threads. extractData, a hook of XMLHandler, keeps only the root element, and execute
 * depends on it having been set. execute walks the root's children in document order. Each load
 * element goes to a definitions extractor. Each batch is walked down through its tests, where
 * configuration blocks build TestRunConfiguration objects and each execute block turns every
 * configuration gathered so far into one ApplitoolsSeleniumTest in the shared
 * applitoolsSeleniumTests queue. ParallelRunsHandler starts draining that queue only after the
 * whole tree has been walked.
 */
package unnamed;

import com.applitools.eyes.RectangleSize;

import io.appium.java_client.MissingParameterException;

import java.io.IOException;
import java.rmi.UnexpectedException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a job file whose root must be a "job" element, queues one test per run configuration
 * under each of its batches' tests, then runs the queue in parallel.
 */
public class JobExecutor extends XMLHandler {
	/**
	 * Used when the root has no concurrent_runs attribute, so the tests run one after another on a
	 * single worker thread.
	 */
	private static final int DEFAULT_NUMBER_OF_CONCURRENT_RUNS = 1;
	private Node JobFirstNode;
	/**
	 * Filled by handleExecute while the tree is walked, then drained by ParallelRunsHandler
	 * workers. LinkedList has no locking of its own, so the handler's lock guards it during the
	 * run.
	 */
	private Queue<Runnable> applitoolsSeleniumTests = new LinkedList<Runnable>();
	
	public JobExecutor(String filePath) throws SAXException, IOException, ParserConfigurationException {
		super(filePath);
	}
	
	@Override
	protected void extractData(Document doc) {
		// Stores the root element. Its name is checked in execute, so a root other than job fails
		// there rather than here.
		JobFirstNode = doc.getDocumentElement();
	}
	
	public void execute() throws SAXException, IOException, ParserConfigurationException {
		// The name is compared in lowercase, so Job or JOB also pass.
		if(JobFirstNode.getNodeName().toLowerCase().equals("job")){
			String concurrentRuns = XMLHandler.getAttributeValue(JobFirstNode, "concurrent_runs");
			// A non-numeric value throws NumberFormatException from parseInt. Values outside 1 to
			// 99 are rejected later by ParallelRunsHandler.
			int numberOfConcurrentRuns = concurrentRuns != null ? Integer.parseInt(concurrentRuns) : DEFAULT_NUMBER_OF_CONCURRENT_RUNS;
			
			NodeList children = JobFirstNode.getChildNodes();
			
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node nNode = children.item(temp);
				String nodeName = nNode.getNodeName();
				
				// Text, comment and other unknown nodes fall through the switch and are ignored,
				// so only load and batch children, in any case, have an effect.
				switch (nodeName.toLowerCase()) {
					case "load":
						handleLoad(nNode);
						break;
					case "batch":
						handleBatch(nNode);
						break;
				}
			}
			
			// Created only after every batch is queued, so the worker count is capped by the final
			// queue size. For example, concurrent_runs 4 with 10 queued tests starts 4 workers.
			ParallelRunsHandler parallelRunsHandler = new ParallelRunsHandler(this.applitoolsSeleniumTests);
			parallelRunsHandler.run(numberOfConcurrentRuns);
		}
		else
			throw new UnexpectedException("A \'Job\' block is expected to be the first block");
	}

	private void handleLoad(Node nNode) throws SAXException, IOException,
			ParserConfigurationException {
		// The element text is a path. The extractor object is not kept, so only what its
		// constructor does has any effect.
		String pathToLoadFile = XMLHandler.getTextContent(nNode);
		new DefinitionsExtractor(pathToLoadFile);
	}

	private void handleBatch(Node batchNode) throws SAXException, IOException, ParserConfigurationException {
		if (batchNode.getNodeType() == Node.ELEMENT_NODE) {
			NamedNodeMap attributes = batchNode.getAttributes();
			String batchName = null;
			String batchId = null;
			
			// Attribute names are matched case-insensitively here. A missing name or id stays null
			// and is passed on to every test in the batch.
			for (int i = 0; i < attributes.getLength(); i++)
			{
				switch (attributes.item(i).getNodeName().toLowerCase()) {
					case "name":
						batchName = attributes.item(i).getNodeValue();
						break;
					case "id":
						batchId = attributes.item(i).getNodeValue();
						break;
				}
			}
		
			
			NodeList children = batchNode.getChildNodes();
			
			for (int temp = 0; temp < children.getLength(); temp++) {
				Node nNode = children.item(temp);
				String nodeName = nNode.getNodeName();
				
				// Only children named test, in any case, are handled. Text nodes and other
				// elements are skipped.
				switch (nodeName.toLowerCase()) {
					case "test":
						handleTest(nNode, batchName, batchId);
						break;
				}
			}
		}
	}

	private void handleTest(Node testNode, String batchName, String batchId) throws SAXException, IOException, ParserConfigurationException{
		if (testNode.getNodeType() == Node.ELEMENT_NODE) {
			NamedNodeMap attributes = testNode.getAttributes();
			String appName = null;
			String testName = null;
			
			for (int i = 0; i < attributes.getLength(); i++ )
			{
				// Unlike the batch attributes, these names are matched exactly, so testName or
				// AppName are not found and lead to the exception below.
				switch (attributes.item(i).getNodeName()) {
					case "testname":
						testName = attributes.item(i).getNodeValue();
						break;
					case "appname":
						appName = attributes.item(i).getNodeValue();
						break;
				}
			}
			
			if(appName == null || testName == null)
				throw new MissingParameterException("Both \'appname\' and \'testname\' parameters need to be set when opening a Test block");
			
			NodeList testNodeChildren = testNode.getChildNodes();
			// Set by the first execute block. From then on any configuration block throws, so all
			// configurations must come before the first execute.
			boolean isExecutionStarted = false;
			// Accumulates over all configuration blocks of this test, and each execute block uses
			// everything gathered so far. For example, two configuration blocks with 3 and 0
			// viewports give 3 + 1 = 4 configurations, and two execute blocks then queue 8 tests.
			Vector<TestRunConfiguration> testRunsConfigurations = new Vector<TestRunConfiguration>();
			
			for (int temp = 0; temp < testNodeChildren.getLength(); temp++) {
				Node nNode = testNodeChildren.item(temp);
				String nodeName = nNode.getNodeName();
				
				switch (nodeName.toLowerCase()) {
					case "configuration":
						// The break sits inside the if and the else throws, so control never falls
						// through into the execute case.
						if (!isExecutionStarted) {
							handleRunConfigurations(nNode, testRunsConfigurations);
							break;
						}
						else 
							throw new UnexpectedException("Configurations cannot be made after test execution has started");
					case "execute":
						isExecutionStarted = true;
						handleExecute(nNode, batchName, batchId, appName, testName, testRunsConfigurations);
						break;
				}
			}	
		}
	}

	private void handleExecute(Node executeNode, String batchName, String batchId, String appName, String testName, Vector<TestRunConfiguration> testRunsConfigurations) throws SAXException, IOException, ParserConfigurationException{
		// Queues one test per configuration, each with the same execute node. An execute with no
		// earlier configuration queues nothing.
		for (TestRunConfiguration runConfiguration : testRunsConfigurations) {
			ApplitoolsSeleniumTest testRun = new ApplitoolsSeleniumTest(runConfiguration, batchName, batchId, appName, testName, executeNode);
			this.applitoolsSeleniumTests.add(testRun);
		}
	}

	private void handleRunConfigurations(Node configurationsNode, Vector<TestRunConfiguration> testRunsConfigurations) throws SAXException, IOException, ParserConfigurationException {
		// These flags make a second applitools or a second driver child in the same configuration
		// block throw instead of overwriting the first.
		boolean isApplitoolsConfigured = false;
		boolean isDriverConfigured = false;
				
		TestRunConfiguration runConfiguration = new TestRunConfiguration();
		LinkedList<ViewPort> viewportSizes = new LinkedList<ViewPort>();
		
		// Labels on the configuration element itself reach every run built from it, including each
		// per-viewport copy.
		runConfiguration.addLables(XMLHandler.getMultipleValuesOfAttribute(configurationsNode, ATTRIBUTE.LABELS));
		
		NodeList children = configurationsNode.getChildNodes();
		
		for (int temp = 0; temp < children.getLength(); temp++) {	
			Node nNode = children.item(temp);
			String nodeName = nNode.getNodeName();
			
			switch (nodeName.toLowerCase()) {
				case "applitools":
					isApplitoolsConfigured = handleApplitoolsConfiguration(isApplitoolsConfigured, runConfiguration, nNode);
					break;
				case "driver":
					isDriverConfigured = handleDriverConfiguration(isDriverConfigured, runConfiguration, nNode);
					break;
				case "viewport":
					handleViewportSizeConfiguration(viewportSizes, nNode);
					break;
				case "download":
					handleDownload(runConfiguration, nNode);
					break;
			}
		}
		
		// One run configuration per viewport, or a single one when no viewport is given
		if (!viewportSizes.isEmpty()) {
			// Each copy made by clone shares the original's download lists, report map and label
			// set, and gets its own viewport. For example, 3 viewport children give 3
			// configurations that differ only in size and viewport labels.
			for (ViewPort viewport : viewportSizes) {
				TestRunConfiguration tmpRunConfiguration = runConfiguration.clone();
				tmpRunConfiguration.setViewportSize(viewport);
				testRunsConfigurations.add(tmpRunConfiguration);
			}
		}
		else
			testRunsConfigurations.add(runConfiguration);
	}

	private void handleDownload(
			TestRunConfiguration runConfiguration, Node nNode) {
		// Type names are matched case-insensitively, and unknown or missing types are ignored. Note
		// that "json report" contains a space.
		String type = XMLHandler.getAttributeValue(nNode, "type");
		
		switch(type != null ? type.toLowerCase() : ""){
			case "currents":
				runConfiguration.addDownlaodCurrentsLocation(XMLHandler.getTextContent(nNode));
				break;
			case "baselines":
				runConfiguration.addDownlaodBaselinesLocation(XMLHandler.getTextContent(nNode));
				break;
			case "diffs":
				runConfiguration.addDownlaodDiffsLocation(XMLHandler.getTextContent(nNode));
				break;
			case "json report":
				// The name attribute becomes the map key, so two json reports with the same name
				// keep only the last location.
				runConfiguration.addJsonReportLocation(XMLHandler.getTextContent(nNode), XMLHandler.getAttributeValue(nNode, "name"));
				break;
		}
	}
	

	private void handleViewportSizeConfiguration(LinkedList<ViewPort> viewportSizes,Node viewportNode) throws UnexpectedException {
		String width = XMLHandler.getAttributeValue(viewportNode, "width");
		String height = XMLHandler.getAttributeValue(viewportNode, "height");
		
		if (width != null && height != null) {
			
			// A non-numeric width or height throws NumberFormatException. For example, width 1024
			// and height 768 give a 1024 by 768 viewport.
			RectangleSize rectSize =  new RectangleSize(Integer.parseInt(width), Integer.parseInt(height));
			ViewPort viewport = new ViewPort(rectSize);
			viewport.addLables(XMLHandler.getMultipleValuesOfAttribute(viewportNode, ATTRIBUTE.LABELS));
			
			ApplitoolsSimpleTestRunnerLogger.getInstance().log("Viewport added: " + rectSize.toString());
			viewportSizes.add(viewport);
		}
		else
			throw new UnexpectedException("A viewport needs both a width and a height");
		
	}

	private boolean handleDriverConfiguration(boolean isDriverConfigured, TestRunConfiguration runConfiguration, Node driverConfNode) throws SAXException, IOException, ParserConfigurationException, UnexpectedException {
		// Returns true after configuring, and the caller stores that result, so a second driver
		// child in the same block reaches the throw.
		if(!isDriverConfigured){
			configureDriver(runConfiguration, driverConfNode);
			runConfiguration.addLables(XMLHandler.getMultipleValuesOfAttribute(driverConfNode, ATTRIBUTE.LABELS));
			isDriverConfigured = true;
		}
		else
			throw new UnexpectedException("There is a Driver configuration conflict");
		return isDriverConfigured;
	}

	private boolean handleApplitoolsConfiguration(boolean isApplitoolsConfigured, TestRunConfiguration runConfiguration, Node applitoolsConfNode) throws UnexpectedException {
		if(!isApplitoolsConfigured){
			// Only the element text, a config file path, is stored. The file itself is not read
			// here.
			String applitoolsConfigFile = XMLHandler.getTextContent(applitoolsConfNode);
			ApplitoolsSimpleTestRunnerLogger.getInstance().log("Applitools Config File: " + applitoolsConfigFile);
			runConfiguration.setApplitoolsConfigFile(applitoolsConfigFile);
			runConfiguration.addLables(XMLHandler.getMultipleValuesOfAttribute(applitoolsConfNode, ATTRIBUTE.LABELS));
			isApplitoolsConfigured = true;
		}
		else
			throw new UnexpectedException("There is an Applitools configuration conflict");
		return isApplitoolsConfigured;
	}
	
	private void configureDriver(TestRunConfiguration runConfiguration, Node nNode) throws SAXException, IOException, ParserConfigurationException {
		// TestRunConfiguration decides whether the node text is a driver file path or the driver
		// settings themselves.
		runConfiguration.setDriverConfigurator(nNode);
	}
}
