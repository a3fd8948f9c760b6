/*
 * Builds a Selenium WebDriver from one of two sources. The file-path constructor parses an XML
 * file whose "url" and "capabilities" children fill url and desiredCapabilities through
 * extractData. The Node constructor stores a node that names a local browser. createDriver
 * connects to a remote driver only when both url and capabilities are set. Otherwise it falls back
 * to the stored node.
 */
package unnamed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DriverConfigurator extends XMLHandler {

	private String url;
	private DesiredCapabilities desiredCapabilities;
	/**
	 * Node whose text names the browser ("chrome", "firefox" or "safari" in any case), with an
	 * optional "location" attribute for the driver executable.
	 */
	private Node alternateDriverInfo;
	
	public DriverConfigurator(String filePath) throws SAXException, IOException, ParserConfigurationException 
	{
		super(filePath);
	}
	
	protected DriverConfigurator(Node nNode)
	{
		this.alternateDriverInfo = nNode;	
	}

	@Override
	protected void extractData(Document doc) 
	{
		Node node = doc.getDocumentElement();
		if(node.getNodeType()==Node.ELEMENT_NODE)
		{
			NodeList children = node.getChildNodes();
			for (int temp = 0; temp < children.getLength(); temp++) 
			{
				Node nNode = children.item(temp);
				switch(nNode.getNodeName().toLowerCase())
				{
				case "url":
					url = getTextContent(nNode);
					break;
				case "capabilities":
					handleCapabilities(nNode);
					break;
				}
			}		
		}
	}

	private void handleCapabilities(Node capabilitiesNode) 
	{
		NodeList capabilitiesNodes = capabilitiesNode.getChildNodes();
		DesiredCapabilities desiredCapabilities = new DesiredCapabilities();
		
		for (int temp = 0; temp < capabilitiesNodes.getLength(); temp++) 
		{
			Node capabilityNode = capabilitiesNodes.item(temp);
			String nodeName = capabilityNode.getNodeName();
			String value = getTextContent(capabilityNode);
			// Children whose name equals XMLHandler's NEW_LINE_NODE are skipped. Every other child
			// becomes a capability named by its element name, with its text as the value.
			if(!nodeName.equals(NEW_LINE_NODE))
			{
				desiredCapabilities.setCapability(nodeName, value);
			}
		}
		
		// A later capabilities element replaces an earlier one as a whole; the two are not merged.
		this.desiredCapabilities = desiredCapabilities;
	}

	public WebDriver createDriver() throws MalformedURLException 
	{
		if(url!=null&&desiredCapabilities!=null)
		{
			return new RemoteWebDriver(new URL(url), desiredCapabilities);
		}
		// Reached when either url or capabilities is missing, which includes every instance built
		// from the Node constructor.
		String location = getAttributeValue(alternateDriverInfo, "location");
		
		// Example: <driver location="/opt/chromedriver">Chrome</driver> lowercases to "chrome", so
		// webdriver.chrome.driver is set to that path before ChromeDriver is constructed.
		switch(getTextContent(alternateDriverInfo).toLowerCase())
		{
		case "chrome":
			if(location!=null)
			{
				System.setProperty("webdriver.chrome.driver", location);
			}
			return new ChromeDriver();
			
		case "firefox":
			if(location!=null)
			{
				System.setProperty("webdriver.gecko.driver", location);
			}
			return new FirefoxDriver();
			
		case "safari":
			if(location!=null)
			{
				System.setProperty("webdriver.safari.driver", location);
			}
			return new SafariDriver();
		}
		// Any other browser name returns null, so callers must check the result.
		return null;
	}

}
