/*
 * Turns an XML settings file into a configured Applitools Eyes instance. extractData first resets
 * five flags to defaults and then overwrites fields from the matching children. Separate handlers
 * parse match level, stitch mode, proxy and crop. createEyes applies each optional setting only
 * when it was given, but always applies the five defaulted flags. Numeric settings are kept as
 * strings and parsed only in createEyes, so a malformed number throws NumberFormatException there
 * rather than while loading. viewKey is not passed to Eyes and is only exposed through getViewKey.
 */
package unnamed;

import com.applitools.eyes.FixedCutProvider;
import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.selenium.Eyes;
import com.applitools.eyes.selenium.StitchMode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads Eyes settings from the child elements of the root, matching names in any letter
 * case. Unknown elements are ignored and the root name is not checked.
 */
public class EyesConfigurator extends XMLHandler{

	private String apiKey;
	private ProxyInfo proxySettings;
	private String serverUrl;
	private MatchLevel matchLevel;
	private String hostOS;
	private String hostApp;
	private String baselineEnvName;
	/**
	 * Boxed, but given non-null defaults in initializeDefaults, so the unboxing in createEyes
	 * relies on extractData having run.
	 */
	private Boolean fullpage;
	private boolean hideScrollbars;
	private StitchMode stitchMode;
	private String branch;
	private String parentBranch;
	/**
	 * This and the other numeric settings stay as raw text until createEyes parses them.
	 */
	private String matchTimeOut;
	private String waitBeforeScreenshot;
	private Boolean saveFailedTests;
	private boolean saveNewTests;
	private FixedCutProvider fixedCutProvider;
	private String viewKey;
	private String scaleRatio;

	public EyesConfigurator(String filePath) throws SAXException, IOException, ParserConfigurationException
	{
		super(filePath);
	}
	

	@Override
	protected void extractData(Document doc) 
	{
		Node node = doc.getDocumentElement();
		// Defaults are set before the loop so that values from the file override them.
		initializeDefaults();	
		if(node.getNodeType()==Node.ELEMENT_NODE)
		{
			NodeList children = node.getChildNodes();
			for (int temp = 0; temp < children.getLength(); temp++) 
			{
				Node nNode = children.item(temp);
				switch(nNode.getNodeName().toLowerCase())
				{
				case "apikey":
					apiKey = getTextContent(nNode);
					break;
				case "proxy":
					handleProxy(nNode);
					break;
				case "server":
					serverUrl = getTextContent(nNode);
					break;
				case "matchlevel":
					handleMatchLevel(nNode);
					break;
				case "hostos":
					hostOS = getTextContent(nNode);
					break;
				case "hostapp":
					hostApp = getTextContent(nNode);
					break;
				case "baselineenvname":
					baselineEnvName = getTextContent(nNode);
					break;
				case "fullpage":
					// Boolean.valueOf gives true only for "true" in any letter case. Any other
					// text, including "yes", gives false and overrides the default.
					fullpage = Boolean.valueOf(getTextContent(nNode));
					break;
				case "hidescrollbars":
					hideScrollbars = Boolean.valueOf(getTextContent(nNode));
					break;
				case "stitchmode":
					// An unrecognized stitch mode leaves the current value, which is the CSS
					// default unless an earlier element changed it.
					handleStitchMode(getTextContent(nNode));
					break;
				case "branch":
					branch = getTextContent(nNode);
					break;
				case "parentbranch":
					parentBranch = getTextContent(nNode);
					break;
				case "matchtimeout":
					matchTimeOut = getTextContent(nNode);
					break;
				case "waitbeforescreenshot":
					waitBeforeScreenshot = getTextContent(nNode);
					break;
				case "savefailedtests":
					saveFailedTests = Boolean.valueOf(getTextContent(nNode));
					break;
				case "savenewtests":
					saveNewTests = Boolean.valueOf(getTextContent(nNode));
					break;
				case "crop":
					handleCrop(nNode);
					break;
				case "viewkey":
					viewKey = getTextContent(nNode);
					break;
				case "scaleratio":
					scaleRatio = getTextContent(nNode);
					break;
				}
			}		
		}
	}

	private void handleCrop(Node nNode)
	{
		String header = getAttributeValue(nNode, "header");
		String footer = getAttributeValue(nNode, "footer");
		String left = getAttributeValue(nNode, "left");
		String right = getAttributeValue(nNode, "right");
		
		// A missing attribute counts as 0, and non-numeric text throws NumberFormatException.
		// Example: <crop header="50"/> gives FixedCutProvider(50, 0, 0, 0).
		int actualHeaderValue = header!=null?Integer.valueOf(header):0;
		int actualFooterValue = footer!=null?Integer.valueOf(footer):0;
		int actualLeftValue = left!=null?Integer.valueOf(left):0;
		int actualRightValue = right!=null?Integer.valueOf(right):0;
		
		fixedCutProvider = new FixedCutProvider(actualHeaderValue,actualFooterValue,actualLeftValue,actualRightValue);
	}

	private void handleStitchMode(String stitchMode) 
	{
		switch(stitchMode.toLowerCase())
		{
		case "css":
			this.stitchMode = StitchMode.CSS;
			break;
		case "scroll":
			this.stitchMode = StitchMode.SCROLL;
			break;
		}
	}

	private void initializeDefaults() {
		fullpage = true;
		hideScrollbars = false;
		stitchMode = StitchMode.CSS;
		saveFailedTests = false;
		saveNewTests = true;
	}

	private void handleMatchLevel(Node nNode) 
	{
		String value = getTextContent(nNode);
		// An unrecognized value leaves matchLevel unchanged, so with no valid earlier element it
		// stays null and createEyes skips it.
		switch(value.toLowerCase())
		{
		case "exact":
			matchLevel = MatchLevel.EXACT;
			break;
		case "strict":
			matchLevel = MatchLevel.STRICT;
			break;
		case "layout":
			matchLevel = MatchLevel.LAYOUT;
			break;
		case "none":
			matchLevel = MatchLevel.NONE;
			break;
		}
	}
	
	private void handleProxy(Node nNode)
	{
		proxySettings = new ProxyInfo(getTextContent(nNode));
		if(nNode.getAttributes().getLength()>0)
		{
			String userName = getAttributeValue(nNode, "username");
			String password = getAttributeValue(nNode, "password");	
			// Credentials are set only when both attributes are present; a username or password on
			// its own is ignored.
			if(userName!=null&&password!=null)
			{
				proxySettings.setCredentials(userName,password);
			}	
		}
	}
	
	@Override
	public String toString()
	{
		// Lists only the api key, proxy and server, not the other settings.
		String s = new String();
		s+="Eyes Configuratoin:" + "\r\n";
		s+="ApiKey: " + apiKey+ "\r\n";
		if(proxySettings!=null)
		{
			s+="Proxy: " + proxySettings.toString()+ "\r\n";
		}
		if(serverUrl!=null)
		{
			s+="Server: " + serverUrl+ "\r\n";
		}
		
		return s;
	}


	public Eyes createEyes() throws URISyntaxException 
	{
		Eyes eyes = new Eyes();
		
		eyes.setApiKey(apiKey);
		if(proxySettings!=null)
		{
			eyes.setProxy(proxySettings.getProxySettings());
		}
		if(serverUrl!=null)
		{
			eyes.setServerUrl(new URI(serverUrl));
		}
		if(matchLevel!=null)
		{
			eyes.setMatchLevel(matchLevel);
		}
		if(hostOS!=null)
		{
			eyes.setHostOS(hostOS);
		}
		if(hostApp!=null)
		{
			eyes.setHostApp(hostApp);
		}
		if(baselineEnvName!=null)
		{
			eyes.setBaselineEnvName(baselineEnvName);
		}
		if(branch!=null)
		{
			eyes.setBranchName(branch);
		}
		if(parentBranch!=null)
		{
			eyes.setParentBranchName(parentBranch);
		}
		if(matchTimeOut!=null)
		{
			// Example: <matchtimeout>2000</matchtimeout> is stored as "2000" and parsed here into
			// 2000.
			eyes.setMatchTimeout(Integer.valueOf(matchTimeOut));
		}
		if(waitBeforeScreenshot!=null)
		{
			eyes.setWaitBeforeScreenshots(Integer.valueOf(waitBeforeScreenshot));
		}
		if(fixedCutProvider!=null)
		{
			eyes.setImageCut(fixedCutProvider);
		}
		if(scaleRatio!=null)
		{
			eyes.setScaleRatio(Double.valueOf(scaleRatio));
		}
		
		// These five always have values from initializeDefaults, so they are applied
		// unconditionally.
		eyes.setForceFullPageScreenshot(fullpage);
		eyes.setHideScrollbars(hideScrollbars);
		eyes.setStitchMode(stitchMode);
		eyes.setSaveFailedTests(saveFailedTests);
		eyes.setSaveNewTests(saveNewTests);
		
		return eyes;
	}


	/**
	 * Exposes viewKey, which createEyes never applies to the Eyes instance.
	 */
	public String getViewKey() 
	{
		return viewKey;
	}

}
