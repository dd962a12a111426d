package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.util.SAXParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Base class for XML configuration readers. It parses the document and hands its root element to
 * readConfig.
 */
public abstract class ConfigReader {
    protected String configName = null;
    private Logger logger = Logger.getLogger(getClass().getName());


    /**
     * Main constructor.
     *
     * @param configName - The identifier of the current configuration type.
     */
    public ConfigReader(String configName)
            throws InitException {
        this.configName = configName;
    }

    /**
     * Initializes the configuration from the given file.
     *
     * @param configFilePath the absolute path to the file being read for loading the data
     * @throws InitException if it fails to read the given config file
     */
    public void initialize(String configFilePath) throws InitException {

        // A missing file is logged and rethrown as InitException.
        File configXMLFile = new File(configFilePath);
        InputStream configStream = null;

        try {
            configStream = new FileInputStream(configXMLFile);
            this.initialize(configStream);
        } catch (FileNotFoundException e) {
            logger.warn("Configuration " + "\"" + configFilePath + "\"" + "doesn't exist");
            logger.debug("Error Trace: ", e);
            throw new InitException("Configuration " + "\"" + configFilePath + "\"" + "doesn't exist");
        } finally {
            IOUtils.closeQuietly(configStream);
        }

    }

    /**
     * Takes an already parsed Element and turns
     * it into a configuration.
     *
     * @param configElement the root element of the parsed configuration
     * @throws InitException if the configuration cannot be read
     */
    protected abstract void readConfig(Element configElement)
            throws InitException;

    /**
     * Implements the basic configName parsing logic, so
     * the individual ConfigReaders can be decoupled from it.
     *
     * @param configStream - The configuration file stream that is being read for loading the data.
     * @throws InitException if it fails to read the given stream.
     */
    protected void initialize(InputStream configStream)
            throws InitException {
        // The whole document is parsed before readConfig runs, so subclasses never see a partial
        // tree.
        Element configElement = this.parseConfig(configStream);
        this.readConfig(configElement);
    }


    /**
     * Reads an XML configName file and returns the <code>org.jdom.Element</code> object
     * it represents.
     *
     * @param configStream - The configuration file stream being read for loading the data.
     * @return an <code>org.jdom.Element</code> object that represents the contents of
     *         the configName file
     * @throws InitException if the stream is missing or cannot be parsed or read
     */
    private Element parseConfig(InputStream configStream)
            throws InitException {
        // A null stream is reported as a missing configuration with the error key
        // "error-config-file-missing".
        if (configStream == null) {
            logger.warn("Configuration " + " \"" + configName + "\"" + " doesn't exist");
            throw new InitException("Configuration " + " \"" + configName + "\"" + " doesn't exist.",
                    "error-config-file-missing");
        }

        SAXBuilder builder = SAXParserFactory.getSAXBuilder();
        Document doc = null;

        // Parse errors and I/O errors get different error keys, so callers can tell a malformed
        // file from an unreadable one.
        try {
            doc = builder.build(configStream);
        } catch (JDOMException e) {
            logger.warn("Error Parsing Configuration " + "\"" + configName + "\"" + ".");
            logger.debug("Error Trace: ", e);
            throw new InitException("Error Parsing Configuration " + "\"" + configName + "\"" + ".", e,
                    "error-config-file-parsing");
        } catch (IOException e) {
            logger.warn("Error Reading Configuration " + "\"" + configName + "\"" + ".");
            logger.debug("Error Trace: ", e);
            throw new InitException("Error Reading Configuration " + "\"" + configName + "\"" + ".", e,
                    "error-config-file-reading");
        }

        // get the elements
        Element configElement = (Element) doc.getRootElement().detach();
        // The root was detached from its Document, so it has no parent and can be attached
        // elsewhere.
        return configElement;
    }

}
