/*
 * Gathers the href values of anchor elements under a WebElement into one ordered list that can be
 * iterated.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class LinksContainer implements Iterable<String>
{
	private LinkedList<String> linksList;
	
	public LinksContainer()
	{
		linksList = new LinkedList<String>();
	}
	
	public void addLinksIn(WebElement element)
	{
		// Searches all descendants, not only direct children. An anchor with no href gives null
		// from getAttribute, and that null is added.
		List<WebElement> links = element.findElements(By.tagName("a"));
		
		for(WebElement link : links)
			linksList.add(link.getAttribute("href"));
	}

	public LinkedList<String> getLinksList() {
		return linksList;
	}

	@Override
	public Iterator<String> iterator() {
		return linksList.iterator();
	}
}
