/*
 * Carries out XML-described browser actions one node at a time, using the WebDriver and Eyes
 * session given to the constructor, which all actions on this instance share. handle first checks
 * the node's if_labeled and if_not_labeled sets against the run's labels, then dispatches on its
 * case-insensitive "type" attribute to one private method. Actions that target an element resolve
 * it through getElement, which builds a By locator from the "by" and "selector" attributes and
 * waits up to implicit_wait seconds for it to become visible. Crawl actions collect URLs from a
 * sitemap file or from links inside child "element" nodes, then visit all of them or an
 * index-selected subset and take a window check of each.
 */
package unnamed;

import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.Region;
import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.MissingFormatArgumentException;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.UnsupportedAttributeException;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ActionHandler {
    /**
     * Used by waitForIsDisplayed when the node has no implicit_wait attribute.
     */
    private static final int DEFAULT_WAIT_TIME_OUT = 5; //in seconds
    /**
     * Pause after each scroll step in forcepageload when suspension_time is absent or not all
     * digits.
     */
    private static final int DEFAULT_SUSPENSION_DURATION = 1000; //in millis

    private WebDriver driver;
    private Eyes eyes;

    public ActionHandler(Eyes eyes, WebDriver driver) {
        this.driver = driver;
        this.eyes = eyes;
    }

    /**
     * labels are the run's active labels, used only to decide whether this node runs at all; a
     * node that is filtered out, or whose type matches no case, returns without doing anything.
     */
    public void handle(Node actionNode, HashSet<String> labels) throws SAXException,
            IOException,
            ParserConfigurationException,
            InterruptedException {
        if (shouldBePerformed(actionNode, labels)) {
            String type = XMLHandler.getAttributeValue(actionNode, "type");

            // The type is matched case-insensitively, and an unrecognised or missing type is skipped
            // without error.
            switch (type != null ? type.toLowerCase() : "") {
                case "navigate":
                    performNavigate(actionNode);
                    break;
                case "sendkeys":
                    performSendKeys(actionNode);
                    break;
                case "click":
                    performClick(actionNode);
                    break;
                case "checkwindow":
                    performCheckWindow(actionNode);
                    break;
                case "executejs":
                    performExecuteJavaScript(actionNode);
                    break;
                case "checkregion":
                    performCheckRegion(actionNode);
                    break;
                case "crawl":
                    performCrawl(actionNode);
                    break;
                case "checkframe":
                    handleCheckFrame(actionNode);
                    break;
                case "gomanual":
                    handleGoManual(actionNode);
                    break;
                case "forcepageload":
                    handleForcePageLoad(actionNode);
                    break;
                case "sleep":
                    performSleep(actionNode);
            }
        }

    }

    /**
     * The frame is located like any other element, and the node's text content becomes the check's
     * tag.
     */
    private void handleCheckFrame(Node actionNode) {
        eyes.checkFrame(getElement(actionNode), XMLHandler.getTextContent(actionNode));
    }

    /**
     * Blocks on standard input: each non-empty line typed becomes the tag of a full-window check,
     * and the loop ends on the first empty line, handing control back to the scripted actions.
     */
    private void handleGoManual(Node actionNode) {
        Scanner scanner = new Scanner(System.in);
        String message = "Enter a step name to take a screenshot, or press the RETURN key to continue with your automated test.";
        System.out.println(message);
        String choice = scanner.nextLine();
        while (!"".equals(choice)) {
            eyes.checkWindow(choice);
            System.out.println(message);
            choice = scanner.nextLine();
        }
    }

    /**
     * Does nothing unless Eyes stitches in CSS mode; otherwise it scrolls down the whole page in
     * viewport-sized steps with a pause at each. isNumeric rejects signs and decimals, so "-5" or
     * "1.5" falls back to the 1000 ms default.
     */
    private void handleForcePageLoad(Node actionNode) throws InterruptedException {
        if (eyes.getStitchMode().equals(StitchMode.CSS)) {
            int suspensionDuration = DEFAULT_SUSPENSION_DURATION;

            String suspensionTime = XMLHandler.getAttributeValue(actionNode, "suspension_time");
            if (suspensionTime != null && StringUtils.isNumeric(suspensionTime)) {
                suspensionDuration = Integer.parseInt(suspensionTime);
            }

            int entireHeight = getEntireHeight();
            loadPage(entireHeight, suspensionDuration);
        }
    }

    /**
     * Takes the largest of four browser-reported heights, e.g. client 800, scroll 3000, body
     * client 800, body scroll 2900 gives 3000.
     */
    private int getEntireHeight() {
        int clientHeight = getDocumentArgumentValue("document.documentElement.clientHeight");
        int bodyClientHeight = getDocumentArgumentValue("document.body.clientHeight");
        int scrollHeight = getDocumentArgumentValue("document.documentElement.scrollHeight");
        int bodyScrollHeight = getDocumentArgumentValue("document.body.scrollHeight");

        int maxDocElementHeight = Math.max(clientHeight, scrollHeight);
        int maxBodyHeight = Math.max(bodyClientHeight, bodyScrollHeight);
        return Math.max(maxDocElementHeight, maxBodyHeight);
    }

    /**
     * The step is the viewport height minus 20, so successive positions overlap by 20 pixels. With
     * a 800 px viewport and height 3000, it scrolls to 0, 780, 1560 and 2340, sleeping after each;
     * 3120 ends the loop.
     */
    private void loadPage(int heightSize, int suspensionDuration) throws InterruptedException {
        RectangleSize viewportSize = Eyes.getViewportSize(driver);
        for (int i = 0; i < heightSize; i += viewportSize.getHeight() - 20) {
            ((JavascriptExecutor) driver).executeScript("window.scrollTo(0," + i + ")");
            Thread.sleep(suspensionDuration);
        }
    }

    /**
     * Evaluates the expression in the browser and requires its string form to be all digits, so a
     * fractional value such as "812.5" throws UnsupportedAttributeException instead of being
     * rounded.
     */
    private int getDocumentArgumentValue(String documentArgumentValue) {
        JavascriptExecutor javascriptExecutor = (JavascriptExecutor) driver;

        String documentValue = javascriptExecutor.executeScript("return " + documentArgumentValue).toString();

        if (StringUtils.isNumeric(documentValue)) {
            return Integer.parseInt(documentValue);
        }

        throw new UnsupportedAttributeException("Value should be a numeric one.", documentArgumentValue);
    }

    /**
     * The duration is the node's raw, untrimmed text in milliseconds, so it must consist only of
     * digits; anything else throws before any sleeping happens.
     */
    private void performSleep(Node actionNode) throws InterruptedException {
        String sleepDurationString = actionNode.getTextContent();
        if (StringUtils.isNumeric(sleepDurationString)) {
            int sleepDuration = Integer.parseInt(sleepDurationString);
            Thread.sleep(sleepDuration);
            return;
        }

        throw new UnsupportedAttributeException("Sleep duration must be a numeric value.", sleepDurationString);
    }

    /**
     * Exclusion wins over inclusion. With run labels {prod, chrome}, a node with if_not_labeled
     * {ie} and if_labeled {prod} runs, while if_labeled {prod, mobile} or if_not_labeled {chrome}
     * makes it skip.
     */
    private boolean shouldBePerformed(Node actionNode, HashSet<String> labels) {
        HashSet<String> wantedLabels = XMLHandler.getMultipleValuesOfAttribute(actionNode, ATTRIBUTE.IF_LABELED);
        HashSet<String> unwantedLabels = XMLHandler.getMultipleValuesOfAttribute(actionNode, ATTRIBUTE.IF_NOT_LABELED);

        //an action is skipped if any of the given labels is listed in its
        //'if_not_labeled' attribute; otherwise, it is performed only if the given
        //labels contain all of the labels listed in its 'if_labeled' attribute.

        for (String unwantedLabel : unwantedLabels) {
            if (labels.contains(unwantedLabel)) {
                return false;
            }
        }

        // An empty if_labeled set is contained in any label set, so a node without that attribute
        // runs unless it was excluded above.
        if (labels.containsAll(wantedLabels)) {
            return true;
        }

        return false;
    }

    /**
     * The "from" attribute chooses the URL source, matched case-insensitively; for a sitemap the
     * node's text content is the file location handed to SiteMapExtractor.
     */
    private void performCrawl(Node actionNode) throws SAXException, IOException, ParserConfigurationException {
        String from = XMLHandler.getAttributeValue(actionNode, "from");
        LinkedList<String> urls = null;

        switch (from != null ? from.toLowerCase() : "") {
            case "sitemap.xml file":
                String sitmapFileLocation = XMLHandler.getTextContent(actionNode);
                urls = new SiteMapExtractor(sitmapFileLocation).getURLs();
                break;
            case "links in elements":
                urls = extractLinksFromSpecifiedElements(actionNode);
                break;
            default:
                // A missing or unknown source throws here, before any page is visited.
                throw new IllegalArgumentException("Crawl 'from' must be 'sitemap.xml file' or 'links in elements'.");
        }
        //if select values or attribute wasn't specified, we will visit all the found URLs.
        //else, we will visit the URLs in indexes that were specified in the selected values attribute.
        String select = XMLHandler.getAttributeValue(actionNode, "select");
        crawlBySelectValue(urls, select);
    }

    /**
     * Only direct children named "element" (any case) contribute; each is located with its own by,
     * selector and implicit_wait attributes, and LinksContainer gathers the links found inside it.
     */
    private LinkedList<String> extractLinksFromSpecifiedElements(Node actionNode) {
        NodeList children = actionNode.getChildNodes();
        LinksContainer linksContainer = new LinksContainer();
        Node elementNode;

        for (int temp = 0; temp < children.getLength(); temp++) {
            elementNode = children.item(temp);
            String nodeName = elementNode.getNodeName();
            switch (nodeName.toLowerCase()) {
                case "element":
                    linksContainer.addLinksIn(getElement(elementNode));
            }
        }

        return linksContainer.getLinksList();
    }

    /**
     * No select attribute visits every URL; a value starting with the case-sensitive prefix
     * "indexes:" visits a subset; any other value visits nothing.
     */
    private void crawlBySelectValue(LinkedList<String> urls, String select) {
        if (select == null) {
            crawlAllUrls(urls);
        } else {
            if (select.startsWith("indexes:")) {
                crawlSelectedIndexes(urls, extractIndexes(select.substring("indexes:".length())));
            }
        }
    }

    /**
     * Indexes are 1-based and ones past the end of the list are ignored. For 5 URLs and {1, 3, 4},
     * the first, third and fourth URLs are loaded and each is checked with its URL as the tag.
     */
    private void crawlSelectedIndexes(LinkedList<String> urls, Set<Integer> selectedIndexes) {
        for (int i = 0; i < urls.size(); i++) {
            if (selectedIndexes.contains(i + 1)) {
                driver.get(urls.get(i));
                eyes.checkWindow(urls.get(i));
            }
        }
    }

    /**
     * Validation strips spaces, commas and dashes and requires only digits to remain; then spaces
     * are dropped and the text split on commas, each piece being a number or a range. Example: "
     * 1, 3-5, 3" becomes "1,3-5,3" and yields {1, 3, 4, 5}, the duplicate 3 collapsing in the set.
     */
    private Set<Integer> extractIndexes(String indexesString) {
        Set<Integer> indexesSet = new HashSet<>();

        if (isIndexesStringValid(indexesString)) {
            indexesString = indexesString.replaceAll(" ", "");

            String[] tempIndexesArray = indexesString.split(",");

            for (int i = 0; i < tempIndexesArray.length; i++) {
                if (StringUtils.isNumeric(tempIndexesArray[i])) {
                    indexesSet.add(Integer.parseInt(tempIndexesArray[i]));
                } else {
                    // A piece that passed validation but is not all digits must contain a dash, so
                    // it is handed over as a range.
                    indexesSet.addAll(getRangeNumbersList(tempIndexesArray[i]));
                }
            }

            return indexesSet;
        }

        throw new IllegalArgumentException("Wrong indexes syntax detected.");
    }

    /**
     * Ranges are inclusive: "3-5" gives {3, 4, 5}. A reversed range such as "5-3" never enters the
     * loop and adds nothing.
     */
    private Set<Integer> getRangeNumbersList(String range) {
        if (isValidRange(range)) {
            Set<Integer> rangeNumbersList = new HashSet<>();
            int indexOfDash = range.indexOf("-");

            int firstNumber = Integer.parseInt(range.substring(0, indexOfDash));
            int secondNumber = Integer.parseInt(range.substring(indexOfDash + 1, range.length()));

            for (int i = firstNumber; i <= secondNumber; i++) {
                rangeNumbersList.add(i);
            }

            return rangeNumbersList;
        }

        throw new IllegalArgumentException("Wrong range syntax detected.");
    }

    /**
     * Splits at the first dash only, so "3-4-5" fails because its right side "4-5" is not all
     * digits.
     */
    private boolean isValidRange(String range) {
        int indexOfDash = range.indexOf("-");
        String firstNumber = range.substring(0, indexOfDash);
        String secondNumber = range.substring(indexOfDash + 1, range.length());

        if (StringUtils.isNumeric(firstNumber) && StringUtils.isNumeric(secondNumber)) {
            return true;
        }

        return false;
    }

    /**
     * Checks only the character set; the structure of each piece is checked later by isValidRange.
     */
    private boolean isIndexesStringValid(String indexesString) {
        indexesString = indexesString.replaceAll(" ", "");
        indexesString = indexesString.replaceAll(",", "");
        indexesString = indexesString.replaceAll("-", "");
        return StringUtils.isNumeric(indexesString);
    }

    /**
     * Loads each URL in list order and takes a full-window check tagged with that URL.
     */
    private void crawlAllUrls(LinkedList<String> urls) {
        for (String url : urls) {
            driver.get(url);
            eyes.checkWindow(url);
        }
    }

    /**
     * by="region" (any case) checks a fixed rectangle read from the left, top, width and height
     * attributes; any other by value locates an element and checks it with the node's text content
     * as its tag.
     */
    private void performCheckRegion(Node actionNode) {
        String tag = XMLHandler.getTextContent(actionNode);
        String by = XMLHandler.getAttributeValue(actionNode, "by");

        if (by.toLowerCase().equals("region")) {
            int left = Integer.valueOf(XMLHandler.getAttributeValue(actionNode, "left"));
            int top = Integer.valueOf(XMLHandler.getAttributeValue(actionNode, "top"));
            int width = Integer.valueOf(XMLHandler.getAttributeValue(actionNode, "width"));
            int height = Integer.valueOf(XMLHandler.getAttributeValue(actionNode, "height"));
            eyes.checkRegion(new Region(left, top, width, height));
        } else {
            WebElement element = getElement(actionNode);
            eyes.checkRegion(element, tag, true);
        }
    }

    /**
     * The node's text content runs as a script in the current page; its return value is discarded.
     */
    private void performExecuteJavaScript(Node actionNode) {
        String command = XMLHandler.getTextContent(actionNode);
        ((JavascriptExecutor) driver).executeScript(command);
    }

    private void performCheckWindow(Node actionNode) {
        eyes.checkWindow(XMLHandler.getTextContent(actionNode));
    }

    private void performClick(Node actionNode) {
        WebElement element = getElement(actionNode);
        element.click();
    }

    private void performSendKeys(Node actionNode) {
        WebElement element = getElement(actionNode);
        element.sendKeys(XMLHandler.getTextContent(actionNode));
    }

    /**
     * Both selector and by are required and by is matched case-insensitively against eight locator
     * strategies. The result of the visibility wait is ignored, so findElement still runs after a
     * timeout and returns an element that exists but is hidden, or throws if none exists.
     */
    private WebElement getElement(Node actionNode) {
        String selector = XMLHandler.getAttributeValue(actionNode, "selector");
        String by = XMLHandler.getAttributeValue(actionNode, "by");
        String timeout = XMLHandler.getAttributeValue(actionNode, "implicit_wait");
        if (selector != null && by != null) {
            By bySelector = null;
            switch (by.toLowerCase()) {
                case "id":
                    bySelector = By.id(selector);
                    break;
                case "name":
                    bySelector = By.name(selector);
                    break;
                case "classname":
                    bySelector = By.className(selector);
                    break;
                case "tagname":
                    bySelector = By.tagName(selector);
                    break;
                case "linktext":
                    bySelector = By.linkText(selector);
                    break;
                case "partiallinktext":
                    bySelector = By.partialLinkText(selector);
                    break;
                case "css":
                    bySelector = By.cssSelector(selector);
                    break;
                case "xpath":
                    bySelector = By.xpath(selector);
                    break;
            }
            waitForIsDisplayed(bySelector, driver, timeout);
            return driver.findElement(bySelector);
        } else {
            throw new MissingFormatArgumentException("Both 'by' and 'selector' attributes must be specified to find an element.");
        }
    }

    /**
     * timeout is in seconds. Any exception, including a non-numeric timeout or the wait expiring,
     * yields false instead of propagating.
     */
    private static Boolean waitForIsDisplayed(By locator, WebDriver driver, String timeout) {
        try {
            int timeoutValue = timeout != null ? Integer.parseInt(timeout) : DEFAULT_WAIT_TIME_OUT;
            WebDriverWait wait = new WebDriverWait(driver, timeoutValue);
            wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The node's text content is the URL to load.
     */
    private void performNavigate(Node actionNode) {
        driver.get(XMLHandler.getTextContent(actionNode));
    }
}
