/*
 * Runs one visual test as a Runnable: it creates an Eyes instance, picks the batch to join, drives
 * the test's actions in a fresh browser and optionally downloads the results. run decides the
 * batch name from an explicit name, a CI job name or the test name, lets a CI or user-given id
 * override the batch id, then calls executeTest. executeTest creates the driver, sets the
 * viewport, opens Eyes, feeds each "action" child of the execute node to a single ActionHandler in
 * document order and closes Eyes. Its finally block aborts an unclosed Eyes session and quits the
 * driver whether or not the test failed.
 */
package unnamed;

import com.applitools.eyes.BatchInfo;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.selenium.Eyes;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.WebDriver;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApplitoolsSeleniumTest implements Runnable {
    private String batchName;
    private String appName;
    private String testName;
    private Node executeNode;
    private EyesConfigurator eyesConfigurator;
    private DriverConfigurator driverConfigurator;
    private TestRunConfiguration testRunConfiguration;
    private String userSpecifiedBatchId;

    public ApplitoolsSeleniumTest(TestRunConfiguration runConfiguratoin,
                                  String batchName,
                                  String batchId,
                                  String appName,
                                  String testName,
                                  Node executeNode) throws SAXException, IOException,
            ParserConfigurationException {
        this.batchName = batchName;
        this.userSpecifiedBatchId = batchId;
        this.appName = appName;
        this.testName = testName;
        // Holds its own deep copy, so later changes to the caller's node do not reach this test.
        this.executeNode = executeNode.cloneNode(true);
        eyesConfigurator = new EyesConfigurator(runConfiguratoin.getApplitoolsConfigFile());
        driverConfigurator = runConfiguratoin.getDriverConfigurator();
        this.testRunConfiguration = runConfiguratoin;
    }

    @Override
    public void run() {
        Eyes eyes = null;
        // If Eyes cannot be created, the error is printed and logged and the test ends before any
        // browser is started.
        try {
            eyes = eyesConfigurator.createEyes();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            ApplitoolsSimpleTestRunnerLogger.getInstance().log(ExceptionUtils.getStackTrace(e));
            return;
        }
        ApplitoolsSimpleTestRunnerLogger.getInstance().log(eyesConfigurator.toString());
        BatchInfo batchInfo = null;

        String ciBatchId = System.getenv("APPLITOOLS_BATCH_ID");
        String jenkinsBatchName = System.getenv("JOB_NAME");
        String teamcityBatchName = System.getenv("APPLITOOLS_BATCH_NAME");

        // Name priority: explicit batch name, shared through BatchesHandler so tests with the same
        // name share one id; then JOB_NAME or APPLITOOLS_BATCH_NAME, each used only when
        // APPLITOOLS_BATCH_ID is also set; otherwise the test name.
        if (batchName != null) {
            batchInfo = BatchesHandler.getInstance().getBatch(batchName);
        } else if (jenkinsBatchName != null && ciBatchId != null) {
            batchInfo = new BatchInfo(jenkinsBatchName);
        } else if (teamcityBatchName != null && ciBatchId != null) {
            batchInfo = new BatchInfo(teamcityBatchName);
        } else {
            batchInfo = new BatchInfo(testName);
        }

        // Id precedence: the user-given id overrides the CI id, which overrides the id the
        // BatchInfo was created with.
        if (ciBatchId != null) {
            batchInfo.setId(ciBatchId);
        }

        if(userSpecifiedBatchId != null){
            batchInfo.setId(userSpecifiedBatchId);
        }

        eyes.setBatch(batchInfo);

        // Test failures are printed and logged but not rethrown, so whoever calls run never sees
        // them.
        try {
            executeTest(eyes);
        } catch (Exception e) {
            e.printStackTrace();
            ApplitoolsSimpleTestRunnerLogger.getInstance().log(ExceptionUtils.getStackTrace(e));
        }
    }

    private void executeTest(Eyes eyes) throws Exception {
        WebDriver driver = driverConfigurator.createDriver();
        try {
            // The viewport is sized on the plain driver before Eyes opens.
            if(testRunConfiguration.getViewPort() != null) {
                Eyes.setViewportSize(driver, testRunConfiguration.getViewPort().getRectangleSize());
            }

            // eyes.open returns the driver that every later action uses and that the finally block
            // quits.
            driver = eyes.open(driver, appName, testName);

            NodeList testNodeChildren = executeNode.getChildNodes();
            Node nNode;
            ActionHandler actionHandler = new ActionHandler(eyes, driver);
            // Only child nodes named "action" (any case) are run; text and other nodes are
            // skipped. The same run labels are passed to each action.
            for (int temp = 0; temp < testNodeChildren.getLength(); temp++) {
                nNode = testNodeChildren.item(temp);
                String nodeName = nNode.getNodeName();
                switch (nodeName.toLowerCase()) {
                    case "action":
                        actionHandler.handle(nNode, testRunConfiguration.getLables());
                }
            }

            // close(false) returns the results without throwing when the visual comparison found
            // differences, so the downloads below still run.
            TestResults testResults = eyes.close(false);

            if(testRunConfiguration.hasDownloadRequests()) {
                String viewkey = eyesConfigurator.getViewKey();
                ApplitoolsTestResultsHandler testResultsHandler = new ApplitoolsTestResultsHandler(testResults, viewkey);
                for (String location : testRunConfiguration.getDownloadBaselinesLocations()) {
                    testResultsHandler.downloadBaselineImages(location);
                }
                for (String location : testRunConfiguration.getDownloadCurrentsLocations()) {
                    testResultsHandler.downloadCurrentImages(location);
                }
                for (String location : testRunConfiguration.getDownloadDiffsLocations()) {
                    testResultsHandler.downloadDiffs(location);
                }
                for (Map.Entry<String, String> report : testRunConfiguration.getJsonReportsRequest().entrySet()) {
                    // The report name is the map key followed by the viewport's string form in
                    // parentheses, and the map value is passed as the first argument.
                    testResultsHandler.downloadJsonResult(report.getValue(), report.getKey() + "(" + testRunConfiguration.getViewPort().toString() + ")");
                }
            }
        } finally {
            // Ends any Eyes session an exception left open before the browser is shut down.
            eyes.abortIfNotClosed();
            driver.quit();
        }
    }
}
