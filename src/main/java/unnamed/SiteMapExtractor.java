/*
 * Collects the text of every element named loc, at any depth, from an XML document into a list of
 * URLs. extractData starts a fresh list and walks a deep copy of the root element depth-first, in
 * document order.
 */
package unnamed;

import java.io.IOException;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SiteMapExtractor extends XMLHandler
{
	LinkedList<String> urls;
	/**
	 * Static, so extraction is serialized across all instances, not only within one object.
	 */
	private static final Object synchObject = new Object();
	
	public SiteMapExtractor(String filePath) throws SAXException, IOException, ParserConfigurationException {
		super(filePath);
	}
	
	@Override
	protected void extractData(Document doc)
	{
		synchronized (synchObject) 
		{
			urls = new LinkedList<String>();
			extractURLs(doc.getDocumentElement().cloneNode(true));
		}
	}
	
	public void extractURLs(Node node)
	{
		// The name match is case-sensitive. Calling this again appends to the current list rather
		// than replacing it.
		if(node.getNodeName().equals("loc"))
			urls.add(XMLHandler.getTextContent(node));
		
		NodeList nodeList = node.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++)
		{
		    Node currentNode = nodeList.item(i);

		    if (currentNode.getNodeType() == Node.ELEMENT_NODE)
		    {
		    	extractURLs(currentNode);
		    }
		}
	}
	
	public LinkedList<String> getURLs()
	{
		return urls;
	}	
}
