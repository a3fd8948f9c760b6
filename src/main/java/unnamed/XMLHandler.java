/*
 * Parses an XML file into a DOM, with external entities, XInclude and entity expansion switched
 * off, and hands the normalized document to a subclass's extractData while still inside the
 * constructor. Static helpers read node text and attribute values, replacing a whole value written
 * as env[NAME] with that environment variable, then var[NAME] with a DefinitionsHolder value, and
 * otherwise returning it unchanged. Another helper splits a chosen attribute's value on spaces
 * into a set.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.rmi.UnexpectedException;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class XMLHandler {

	/**
	 * DOM reports text nodes, including whitespace between elements, under this node name.
	 */
	protected static final String NEW_LINE_NODE = "#text";

	protected XMLHandler() {

	}
	/**
	 * extractData runs before any subclass constructor body, so subclass fields set there are
	 * still unset when it is called.
	 */
	public XMLHandler(String filePath) throws SAXException, IOException, ParserConfigurationException {

		File fXmlFile = new File(filePath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(fXmlFile);

		// Merges adjacent text nodes so each text run reads as a single node.
		doc.getDocumentElement().normalize();

		extractData(doc);
	}

	protected abstract void extractData(Document doc) throws UnexpectedException;



	public static synchronized String getTextContent(Node nNode) {

		String textContent = nNode.getTextContent();

		// Extract a True Value if tag to extract is used
		textContent = extractTrueTextValue(textContent);

		return textContent;
	}

	public static synchronized String getAttributeValue(Node actionNode, String attribute){

		Node namedItem = actionNode.getAttributes().getNamedItem(attribute);

		if (namedItem == null){
			// An absent attribute gives null and skips substitution.
			return null;
		}else{
			return extractTrueTextValue(namedItem.getNodeValue());
		}

	}

	private static String extractTrueTextValue(String textContent) {

		// Environment lookup runs first, so an environment value shaped like var[NAME] is then
		// resolved as a user variable.
		textContent = extractIfEnvironmentVariable(textContent);
		textContent = extractIfUserDefinedVariable(textContent);

		return textContent;
	}

	private static String extractIfUserDefinedVariable(String textContent) {

		String prefix = "var[";
		String suffix = "]";
		String definedVarValue = DefinitionsHolder.getInstance().getVariableValue(extractIfPrefixAndSuffixMatch(textContent, prefix, suffix));

		return definedVarValue != null ? definedVarValue : textContent;
	}

	private static String extractIfEnvironmentVariable(String textContent) {

		String prefix = "env[";
		String suffix = "]";
		String environmentVariable = extractIfPrefixAndSuffixMatch(textContent, prefix, suffix);
		String environmentVariableValue = environmentVariable != null ? System.getenv(environmentVariable) : null;

		return environmentVariableValue != null ? environmentVariableValue : textContent;
	}

	private static String extractIfPrefixAndSuffixMatch(String textContent, String prefix, String suffix) {

		// Prefix match ignores case, so "ENV[HOME]" and "env[HOME]" both yield "HOME"; unmatched
		// text gives null, so plain text is never looked up as a name.
		if (textContent.toLowerCase().startsWith(prefix) && textContent.toLowerCase().endsWith(suffix)){
			// For "env[HOME]" (length 9), substring(4, 8) gives "HOME"; "env[]" gives an empty
			// name.
			return textContent.substring(prefix.length(), textContent.length() - suffix.length());
		}

		return null;
	}

	public static synchronized HashSet<String> getMultipleValuesOfAttribute(Node nNode, ATTRIBUTE attribute) {

		HashSet<String> lables = new HashSet<String>();
		// The enum constant's name is lower-cased and compared against lower-cased attribute
		// names, so matching ignores case.
		String attributeName = attribute.toString().toLowerCase();

		NamedNodeMap attributes = nNode.getAttributes();

		if (attributes != null){
			for (int attributeIndex = 0; attributeIndex < attributes.getLength(); attributeIndex++){
				Node attributeNode = attributes.item(attributeIndex);
				String attributeNodeName = attributeNode.getNodeName();
				String lowerCaseAttribute = attributeNodeName.toLowerCase();
				if (lowerCaseAttribute.equals(attributeName)){
					// Splitting "a  b" on single spaces yields "a", "" and "b", so an empty label
					// can be added, while the set drops duplicates; these values get no env or var
					// substitution.
					String[] lablesArray = attributeNode.getNodeValue().split(" ");
					for (int lableIndex = 0; lableIndex < lablesArray.length; lableIndex ++){
						lables.add(lablesArray[lableIndex]);
					}
				}
			}
		}

		return lables;

	}
}
