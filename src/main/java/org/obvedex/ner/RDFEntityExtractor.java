/*
 * Command-line entry point that builds and runs an entity extractor. main declares options with
 * commons-cli and parses them, then handles -h before anything else. It then picks DataTXT or
 * TextRazor through getExtractorObject and configures the chosen extractor with the API key, page
 * limit, output directory and optional remote triplestore. After that configuration, either the
 * version is printed, or one processPages mode is chosen from the options, or the usage is shown.
 * Every path ends in System.exit.
 */
package org.obvedex.ner;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.httpclient.HttpException;
import org.obvedex.Utils;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

public class RDFEntityExtractor extends BaseEntityExtractor{

	/**
	 * Effettua un print della versione
	 */
	public static void printVersionAndExit(String version){
		// The version string comes from the extractor, so an extractor must be built first.
		// Exiting with status 0 stops main from going on to any processing mode.
		System.out.println("RDFEntityExtractor V" + version + "\n");
		System.exit(0);
	}

	/**
	 * Recupera l'oggetto per l'estrazione delle entità corretto.
	 * 
	 * @param extractor
	 *            il tipo di estrattore da utilizzare
	 * @param cLine
	 *            la linea di comando
	 * @return Il parser corretto in base al tipo
	 */
	private static AbstractNERService getExtractorObject(AbstractNERService.SupportedExtractors extractor, CommandLine cLine) {
		// DataTXT always gets confidence 0.7, which no option can change, and it needs -i: without
		// it, and without -v, the program exits with status -1. An unsupported extractor exits
		// with status 0.
		AbstractNERService entityExtractor = null;
		if (extractor == AbstractNERService.SupportedExtractors.DATATXT) {
			entityExtractor = new DataTXTEntityExtractor();
			entityExtractor.setConfidence("0.7");
			// A missing App ID is tolerated when -v is given, so the version can still be printed.
			if (cLine.hasOption("appid"))
				entityExtractor.setAppID(cLine.getOptionValue("appid"));
			else if (!cLine.hasOption("version")) {
				System.err.println("DataTXT requires a valid AppID (see: -i option)");
				System.exit(-1);
			}
		} 
		else if (extractor == AbstractNERService.SupportedExtractors.TEXTRAZOR)
			entityExtractor = new TextRazorEntityExtractor();
		else {
			System.err.println("The specified entity extractor is not supported or is unknown.");
			System.exit(0); //Force an exit
		}

		// System.exit does not return, so this line is reached only with a non-null extractor.
		return entityExtractor;
	}

	public static void main(String[] args) throws HttpException, IOException, RepositoryException, RDFParseException, RDFHandlerException, MalformedQueryException, QueryEvaluationException {

		// The working directory is the base for both the default output directory and its mention
		// in the help text.
		String workingDir = System.getProperty("user.dir");
		AbstractNERService entityExtractor = null;

		Options commandLineOptions = new Options();
		commandLineOptions.addOption("a","allpages",false,"Process All pages from RDF Repository.");
		commandLineOptions.addOption("aw", "allWikipediaEntities", false, "Process All wikipedia pages from RDF Repository.");
		
		// OptionBuilder keeps its settings in static state until create is called, which builds
		// the option and resets that state. Each hasArg-to-create run must therefore finish before
		// the next option begins.
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("extractor"); // Name of the arg.
		OptionBuilder.withLongOpt("extractor");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("Parser to user: datatxt|textrazor (default: datatxt)");
		// The short name is "e" and the long name is "extractor". Later lookups use the long
		// names, which commons-cli resolves to the same option.
		Option pageExtractor = OptionBuilder.create("e"); // Name of the option.

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("output"); // Name of the arg.
		OptionBuilder.withLongOpt("output");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("The output directory (optional. Default: " + Utils.pathJoin(workingDir, AbstractNERService.OUTPUT_DIR_NAME) + ")");
		Option outputDir = OptionBuilder.create("o"); // Name of the option.

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("apikey"); // Name of the arg.
		OptionBuilder.withLongOpt("apikey");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("API Key for the specified extractor.");
		Option apiKey = OptionBuilder.create("k"); // Name of the option.
		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("appid"); // Name of the arg.
		OptionBuilder.withLongOpt("appid");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("App ID for DataTXT extractor."); 
		Option appID = OptionBuilder.create("i"); // Name of the option.
 
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("url"); // Name of the arg.
		OptionBuilder.withLongOpt("url");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("URL of the page to process.");
		Option pageToProcessArg = OptionBuilder.create("u"); // Name of the option.

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("triplestoreURI"); // Name of the arg.
		OptionBuilder.withLongOpt("triplestoreURI");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("URI of the page to process from the triplestore.");
		Option URIToProcessArg = OptionBuilder.create("ut"); // Name of the option.
		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("remotetriplestore"); // Name of the arg.
		OptionBuilder.withLongOpt("remotetriplestore");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("URI of the remote triplstore (optional. Default: http://project-site.example:8080/)");
		Option remoteTConnection = OptionBuilder.create("ur");

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("repositoryname"); // Name of the arg.
		OptionBuilder.withLongOpt("repositoryname");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("Nome of the remote repository (optional. Default: ner)");
		Option remoteTName = OptionBuilder.create("un");

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("pages"); // Name of the arg.
		OptionBuilder.withLongOpt("pages");
		OptionBuilder.withValueSeparator(' ');
		OptionBuilder.withDescription("Max number of pages to process (default: 3000). This is related only to -a parameter.");
		// The value is passed on as a string, and any parsing or default is left to the extractor.
		Option numOfPagesToProcess = OptionBuilder.create("m"); // Name of the option.


		// Only options added here are recognised by the parser. The four flags added directly (-a,
		// -aw, -v, -h) take no argument.
		commandLineOptions.addOption(pageExtractor);
		commandLineOptions.addOption(apiKey);
		commandLineOptions.addOption(appID);
		commandLineOptions.addOption(pageToProcessArg);
		commandLineOptions.addOption(URIToProcessArg);
		commandLineOptions.addOption(remoteTConnection);
		commandLineOptions.addOption(remoteTName);
		commandLineOptions.addOption(numOfPagesToProcess);
		commandLineOptions.addOption(outputDir);
		commandLineOptions.addOption("v", "version", false, "Print the version of the RDFEntityExtractor.");
		commandLineOptions.addOption("h", "help", false, "Print the inline-help.");

		HelpFormatter helpFormatter = new HelpFormatter();
		CommandLine cLine = null;
		CommandLineParser parser = new PosixParser();
		try {
			// Any parse failure, such as an unknown option or a missing argument, prints the usage
			// and exits with status -1.
			cLine = parser.parse(commandLineOptions, args);
		} catch (Exception e) {
			System.err.println("Unable to parse the command line. Incorrect paramenters?");
			System.err.println(" ");
			helpFormatter.printHelp("RDFEntityExtractor", commandLineOptions);
			System.exit(-1);
		}
		
		// Help is checked before the extractor is built, so -h works without -i. The version check
		// comes later, and -v needs no -i either.
		if (cLine.hasOption("h")) {
			helpFormatter.printHelp("RDFEntityExtractor", commandLineOptions);
			System.exit(0);
		}
		
		// DataTXT is the default. Any -e value other than "datatxt" in any letter case selects
		// TextRazor, so "-e foo" runs TextRazor.
		AbstractNERService.SupportedExtractors extractorToUse = AbstractNERService.SupportedExtractors.DATATXT;
		if (cLine.hasOption("extractor")) {

			String extractor = cLine.getOptionValue("extractor");

			if (extractor.equalsIgnoreCase("datatxt"))
				extractorToUse = AbstractNERService.SupportedExtractors.DATATXT;
			else extractorToUse = AbstractNERService.SupportedExtractors.TEXTRAZOR;
		}

		// May end the program here, for example DataTXT without -i or -v exits with status -1.
		entityExtractor = getExtractorObject(extractorToUse, cLine);

		// The API key is optional at this point and is not checked for either extractor.
		if (cLine.hasOption("apikey"))
			entityExtractor.setAPIKey(cLine.getOptionValue("apikey"));
		
		if(cLine.hasOption("pages"))
			entityExtractor.setMaxNumbersOfPages(cLine.getOptionValue("pages"));
		
		// A directory given with -o is used as is, without being created, and is also set as the
		// base log directory.
		if(cLine.hasOption("output")){
			String outputdir = cLine.getOptionValue("output");
			entityExtractor.setOutputFile(outputdir);
			Utils.setBaseLogDir(outputdir);
		} else {
			
			String defOutDataPath = Utils.pathJoin(workingDir, AbstractNERService.OUTPUT_DIR_NAME);
			File fileOutDataPath = new File(defOutDataPath);
			// mkdir creates only the last level, which is enough because its parent is the working
			// directory. A failure exits with status -1.
			if (!fileOutDataPath.exists()){
				boolean result = fileOutDataPath.mkdir();
				if (!result){
					System.err.println("Unable to create the aoutput data directory (" + defOutDataPath + ")");
					System.exit(-1);
				}
			}
			 
			entityExtractor.setOutputFile(defOutDataPath);
			Utils.setBaseLogDir(defOutDataPath);
		}

		// The remote triplestore is optional. Its repository name is read only when -ur is given.
		if(cLine.hasOption("remotetriplestore")){
			entityExtractor.setRemoteRepositoryURI(cLine.getOptionValue("remotetriplestore"));
			if (cLine.hasOption("repositoryname"))
				entityExtractor.setRemoteRepositoryName(cLine.getOptionValue("repositoryname"));
			else{
				System.err.println("Remote repository name not specified.");
				System.err.println(" ");
				helpFormatter.printHelp("RDFEntityExtractor",commandLineOptions);
			}
		}
		
		
		// The version is checked only after configuration, so the default output directory may be
		// created even when only the version is printed.
		if (cLine.hasOption("version")){
			String version = entityExtractor.getVersion();
			printVersionAndExit(version);
		}
		else if (cLine.hasOption("allpages")) 
			entityExtractor.processPages(null, AbstractNERService.PageRetrievalMode.ALL_PAGES_TRIPLESTORE);
		else if (cLine.hasOption("url"))
			entityExtractor.processPages(cLine.getOptionValue("url"), AbstractNERService.PageRetrievalMode.PAGE_DIRECT);
		else if (cLine.hasOption("triplestoreURI"))
			entityExtractor.processPages(cLine.getOptionValue("triplestoreURI"), AbstractNERService.PageRetrievalMode.PAGE_TRIPLESTORE);
		else if (cLine.hasOption("allWikipediaEntities"))
			entityExtractor.processPages(cLine.getOptionValue("triplestoreURI"), AbstractNERService.PageRetrievalMode.ALL_EXTRACTED_ENTITIES);
		else {			
			// With no mode option the usage is printed and the program exits with status 0.
			helpFormatter.printHelp("RDFEntityExtractor",commandLineOptions);
			System.exit(0);
		}
		
		// Exits with status 0 whatever processPages did, ending the JVM even if other non-daemon
		// threads are still running.
		System.exit(0);
	
		}
	}
