/*
 * Loads variable definitions from an XML file into the shared DefinitionsHolder. The parsed
 * document reaches extractData, an override of an XMLHandler hook. Each child of the root named
 * "var" in any letter case adds one entry: the "key" attribute maps to the element's text. A
 * missing key or text throws. A key that is already stored also throws.
 */
package unnamed;

import io.appium.java_client.MissingParameterException;

import java.io.IOException;
import java.rmi.UnexpectedException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DefinitionsExtractor extends XMLHandler{

	
	public DefinitionsExtractor(String filePath) throws SAXException, IOException, ParserConfigurationException 
	{
		super(filePath);
	}

	@Override
	protected void extractData(Document doc) throws UnexpectedException 
	{
		// If the root element is not named "definitions" in any letter case, nothing is loaded.
		Node node = doc.getDocumentElement();
		if(node.getNodeType()==Node.ELEMENT_NODE)
		{
			if(!node.getNodeName().toLowerCase().equals("definitions"))
			{
				return;
			}
			NodeList children = node.getChildNodes();
			
			for (int temp = 0; temp < children.getLength(); temp++) 
			{
				Node nNode = children.item(temp);
				// Any child that is not a var element, including whitespace text nodes, matches no
				// case and is skipped.
				switch(nNode.getNodeName().toLowerCase())
				{
				case "var":
					handleVariable(nNode);
					break;
				}
			}			
		}
	}

	private void handleVariable(Node nNode) throws UnexpectedException 
	{

		String key = getAttributeValue(nNode, "key");
		String value = getTextContent(nNode);
		
		if(key==null||value==null)
		{
			// The holder is not rolled back, so variables added earlier from the same file stay
			// loaded after this throws.
			throw new MissingParameterException("A variable has to have both a key and a value");
		}
		
		DefinitionsHolder definitions = DefinitionsHolder.getInstance();
		boolean addedSuccessfully = definitions.addVariable(key, value);
		if(!addedSuccessfully)
		{
			// The first value stored for a key wins, and a later duplicate is rejected here rather
			// than overwriting it.
			throw new UnexpectedException("A variable with an identical key already exists");
		}
	}
}
