/*
 * Entry point. Given a path argument, it sets up console logging and runs that job file. Given
 * none, it prints the version and, on request, writes example job, definitions and Applitools
 * configuration files after asking for an API key.
 */
package unnamed;

import java.io.IOException;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Main 
{
	public static void main(String[] args) throws SAXException, IOException, ParserConfigurationException
	{
		String version = "3.3";
		
		if (args.length > 0)
		{
			// The logger object is not stored, so only its constructor's effect matters.
			new ConsoleApplitoolsSimpleTestRunnerLogger();
			JobExecutor jobExecutor = new JobExecutor(args[0]); 
			jobExecutor.execute();
		}
		else
		{
			System.out.println("Version: " + version);
			System.out.println("You didn't specify a path to a job.xml file.");
			System.out.println("Would you like to create an example project in this location? (y/n)");
			
			Scanner scanner = new Scanner(System.in);
			String decision = scanner.nextLine();
			// Only y or Y continues. Any other answer ends the program without writing files.
			if(decision.toLowerCase().equals("y"))
			{
				System.out.println("Type in your Applitools Api Key:");
				String apiKey = scanner.nextLine();
				
				ExampleJobFileCreator jobFileCreator = new ExampleJobFileCreator("");
				jobFileCreator.create();
				ExampleDefinitionsFileCreator definitionsFileCreator = new ExampleDefinitionsFileCreator("");
				definitionsFileCreator.create();
				ExampleApplitoolsConfFileCreator applitoolsConfFileCreator = new ExampleApplitoolsConfFileCreator("", apiKey);
				applitoolsConfFileCreator.create();
				
				System.out.println("Done!");
			}
		}
	}
}
