package com.ca.agent.attribute.extension.config;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import com.ca.apm.agent.attribute.extension.model.ApplicationAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.ca.apm.agent.attribute.extension.model.ExternalFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.InfrastructureConfiguration;
import com.ca.apm.agent.attribute.extension.model.ManifestFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.SentinelFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.StaticAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.services.AttributeDecoratorService;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationFileChangeListener;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationReportUtil;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.resource.IResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Holds the configuration lists, the derived value maps and the monitor state, all shared between
 * the load, reload and hot-update paths. The lists start as copy-on-write lists and the maps as
 * concurrent maps. The setters, however, store whatever list the caller passes, so after a JSON
 * load the live lists are the parsed model's own lists.
 */
public class AttributeDecorationConfiguration {

  /**
   * Logger from the utility class; calls pass the module either explicitly or implicitly.
   */
  protected IModuleFeedbackChannel log = AttributeDecorationUtil.getLogger();

  /**
   * Used as the leading text of most log messages so they can be traced to this class.
   */
  private static String className = "AttributeDecorationConfiguration";

  // allow list of system properties reported as attributes
  private List<String> systemPropertiesWhiteList = new CopyOnWriteArrayList<>();

  // static configurations from JSON file
  private List<StaticAttributeConfiguration> staticAttributeConfiguration =
      new CopyOnWriteArrayList<>();

  // allow list of environment variables reported as attributes
  private List<String> environmentVariablesWhiteList = new CopyOnWriteArrayList<>();

  // external files configuration
  private List<ExternalFileConfiguration> externalFilesConfiguration = new CopyOnWriteArrayList<>();

  // external file pattern matched results
  private Map<String, String> externalFileAttributeValuesMap = new ConcurrentHashMap<>();

  // sentinel files configuration
  private List<SentinelFileConfiguration> sfcList = new CopyOnWriteArrayList<>();

  // flag to hold sentinel file check result
  private Map<SentinelFileConfiguration, Boolean> sfcValueMap = new ConcurrentHashMap<>();

  // application attributes configuration
  private List<ApplicationAttributeConfiguration> applicationAttributeConfiguration =
      new CopyOnWriteArrayList<>();

  // manifest files configuration
  private List<ManifestFileConfiguration> manifestAttributeConfiguration =
      new CopyOnWriteArrayList<>();

  // manifest file modification time and attributes from manifest files
  private Map<File, Long> manifestAttributesModifiedMap = new ConcurrentHashMap<>();

  /**
   * Main manifest attributes keyed by lowercased application name; filled by onChangeManifestFile
   * and read by populateMaifestAttributes.
   */
  private Map<String, Attributes> manifestAttributes = new ConcurrentHashMap<>();

  // application attributes from the config file
  private Map<String, ArrayList<ApplicationAttributeConfiguration>> applicationAttributesValuesMap =
      new ConcurrentHashMap<>();

  /**
   * Current attribute map keyed by prefixed names such as "env.HOME". Values are strings, except
   * static attributes, which store their configured value list.
   */
  private Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
  /**
   * Snapshot of the map as last sent; checkAttributesModified compares it with the current map to
   * decide whether to report again.
   */
  private Map<String, Object> oldAttributes = new ConcurrentHashMap<String, Object>();

  /**
   * Stored with forward slashes, or as an empty string when set from null, through
   * setJsonFileName.
   */
  private String jsonFileName;
  /**
   * Default key prefixes; initializeProperties replaces each one with a configured value plus a
   * dot, so "myenv" gives keys like "myenv.PATH".
   */
  private String environmentAttributePrefix = "env.";
  private String systemAttributePrefix = "sys.";
  /**
   * Prefix for values read from external files; protected, unlike the other prefixes.
   */
  protected String externalAttributeFilePrefix = "ext.";

  private String staticAttributePrefix = "usr.";
  /**
   * Prefix for sentinel results; the attribute name after it is not escaped, unlike the other
   * categories.
   */
  private String sentinalFileAttributePrefix = "sent.";
  /**
   * Leading text of the debug message logged when an external attribute fails a filter.
   */
  private static final String EXTERNAL_ATTRIBUTE = "external attribute ";
  /**
   * Directory against which relative external and manifest file names are resolved; set by
   * getAbsoluteAgentPath.
   */
  private String agentHome;
  /**
   * True until reportAttributesOnFiexdInterval runs; while true, reportAttributesOnChange does
   * nothing, so file changes seen before the first report are ignored.
   */
  private Boolean isFirstInvocation = true;
  private static final String DOT = ".";
  /**
   * Milliseconds between polls, passed to each FileAlterationMonitor this class creates.
   */
  private static final long POLLING_INTERVAL = 30000; // 30 seconds

  /**
   * Directory path to observer, shared by both monitors. A directory is observed once, by
   * whichever monitor registered it first, and the map keys are the paths used for removal in
   * checkAndRemoveIfObserverPresent.
   */
  private Map<String, FileAlterationObserver> fileMonitorMap = new ConcurrentHashMap<>();
  // file alteration monitor for json config file
  private FileAlterationMonitor jsonFileMonitor;

  // file alteration monitor for external config file
  private FileAlterationMonitor externalFileMonitor;
  /**
   * Requested monitor state. Only Boolean.TRUE counts as start; null or false means stop when
   * checkAndStartMonitorService runs.
   */
  private Boolean fileMonitorService;
  /**
   * Module passed with log calls made through the utility logger.
   */
  protected static Module sModule = AttributeDecorationUtil.getModule();
  /**
   * Agent supplying properties and the profile location; null when built with the no-argument
   * constructor.
   */
  private IAgent fAgent;

  /**
   * Sends the attribute map; used by both the interval report and the change report.
   */
  protected AttributeDecorationReportUtil attributeReportUtil;
  /**
   * Together with APPLICATION_ATTRIBUTE_PREFIX, this forms event parameter keys: an application
   * attribute "team" becomes "TTPlugin.globalAttribute.app." followed by the escaped "team".
   */
  public static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.";
  /**
   * Shared by manifest and application attributes, so both sources write into the same parameter
   * namespace on an event.
   */
  public static final String APPLICATION_ATTRIBUTE_PREFIX = "app.";
  /**
   * Becomes true after any successful monitor start; startOrStopMonitorService stops a monitor
   * only while this is true, and reportAttributesOnChange uses it to tell whether monitoring was
   * ever started.
   */
  private Boolean fileMonitorServiceStatus = false;
  /**
   * Set when a new value is merged into an existing static entry. checkAttributesModified then
   * reports even if the maps compare equal, and a successful report clears it.
   */
  private AtomicBoolean existingStaticAttributeValuesChanged = new AtomicBoolean(false);
  private static final String DEFAULT_WARNING_MESSAGE = " is already present in JsonFile Name.";

  /**
   * Baseline copy of the JSON static, environment and system entries. It is kept apart from the
   * live lists, which also receive bundle entries, and the checkAndUpdate methods use it to decide
   * what is still configured.
   */
  private Configuration jsonConfig;

  /**
   * Returns the live flag object, so callers can read or reset it directly.
   */
  public AtomicBoolean getExistingValuesChanged() {
    return existingStaticAttributeValuesChanged;
  }

  /**
   * Parsed JSON model; its lists become the live configuration lists in
   * initializeConfigFromJsonFile.
   */
  private Configuration jsonConfiguration;

  /**
   * Returns the model from the last load, or an empty model when no JSON file name was set.
   */
  public Configuration getJsonConfiguration() {
    return jsonConfiguration;
  }

  /**
   * Boxed, so passing null also keeps reportAttributesOnChange from running, just as true does.
   */
  public void setIsFirstInvocation(Boolean isFirstInvocation) {
    this.isFirstInvocation = isFirstInvocation;
  }

  /**
   * Replaces the flag object itself; anyone holding the old object from getExistingValuesChanged
   * no longer affects reporting.
   */
  public void setExistingValuesChanged(AtomicBoolean existingValuesChanged) {
    this.existingStaticAttributeValuesChanged = existingValuesChanged;
  }

  /**
   * fAgent is assigned before getAbsoluteAgentPath because that method reads it to locate the
   * profile directory.
   */
  public AttributeDecorationConfiguration(IAgent agent) {
    fAgent = agent;
    this.agentHome = this.getAbsoluteAgentPath();
    this.attributeReportUtil = new AttributeDecorationReportUtil(agent);
  }

  /**
   * With no agent, resolving the agent home fails and falls back to the fixed name, and
   * initializeConfigurationFromPropertiesFile merges nothing.
   */
  public AttributeDecorationConfiguration() {
    this(null);
  }

  /**
   * @return the applicationAttributeConfiguration
   */
  public List<ApplicationAttributeConfiguration> getApplicationAttributeConfiguration() {
    return applicationAttributeConfiguration;
  }

  /**
   * @param applicationAttributeConfiguration the applicationAttributeConfiguration to set
   */
  public void setApplicationAttributeConfiguration(
      List<ApplicationAttributeConfiguration> applicationAttributeConfiguration) {
    this.applicationAttributeConfiguration = applicationAttributeConfiguration;
  }

  /**
   * Appends only when no equal entry is present, as decided by the model's equals; the same holds
   * for the other addTo methods except the static and sentinel ones.
   */
  public void addToApplicationConfiguration(ApplicationAttributeConfiguration appConfigObj) {
    if (Boolean.FALSE.equals(applicationAttributeConfiguration.contains(appConfigObj))) {
      applicationAttributeConfiguration.add(appConfigObj);
    }
  }

  /**
   * @return the manifestAttributeConfiguration
   */
  public List<ManifestFileConfiguration> getManifestAttributeConfiguration() {
    return manifestAttributeConfiguration;
  }

  /**
   * @param manifestAttributeConfiguration the manifestAttributeConfiguration to set
   */
  public void setManifestAttributeConfiguration(
      List<ManifestFileConfiguration> manifestAttributeConfiguration) {
    this.manifestAttributeConfiguration = manifestAttributeConfiguration;
  }

  public void addToManifestConfiguration(ManifestFileConfiguration manifestConfigObj) {
    if (Boolean.FALSE.equals(manifestAttributeConfiguration.contains(manifestConfigObj))) {
      manifestAttributeConfiguration.add(manifestConfigObj);
    }
  }

  /**
   * Returns the live map that loadManifesFileAttributes clears and refills on each call.
   */
  public Map<String, Attributes> getManifestAttributes() {
    return manifestAttributes;
  }

  public void setManifestAttributes(Map<String, Attributes> manifestAttributes) {
    this.manifestAttributes = manifestAttributes;
  }

  /**
   * Returns the live map that loadApplicationAttributes clears and rebuilds.
   */
  public Map<String, ArrayList<ApplicationAttributeConfiguration>>
      getApplicationAttributesValuesMap() {
    return applicationAttributesValuesMap;
  }

  public void setApplicationAttributesValuesMap(
      Map<String, ArrayList<ApplicationAttributeConfiguration>> applicationAttributesValuesMap) {
    this.applicationAttributesValuesMap = applicationAttributesValuesMap;
  }

  /**
   * @param fileMonitorService the fileMonitorService to set
   */
  public void setFileMonitorService(Boolean fileMonitorService) {
    // Records the requested state only; nothing starts or stops until checkAndStartMonitorService
    // or reportAttributesOnChange applies it.
    this.fileMonitorService = fileMonitorService;
  }

  /**
   * @return the sfcValueMap
   */
  public Map<SentinelFileConfiguration, Boolean> getSfcValueMap() {
    return sfcValueMap;
  }

  /**
   * @param sfcValueMap the sfcValueMap to set
   */
  public void setSfcValueMap(Map<SentinelFileConfiguration, Boolean> sfcValueMap) {
    this.sfcValueMap = sfcValueMap;
  }

  /**
   * Live map of external values, cleared at the start of each loadExternalFileAttributeValues.
   */
  public Map<String, String> getExternalFileAttributeValuesMap() {
    return externalFileAttributeValuesMap;
  }

  public Map<String, Object> getOldAttributes() {
    return oldAttributes;
  }

  /**
   * Replaces the snapshot map; later reports write into the map passed here.
   */
  public void setOldAttributes(Map<String, Object> oldAttributes) {
    this.oldAttributes = oldAttributes;
  }

  /**
   * @param environmentVariablesWhiteList the environmentVariablesWhiteList to set
   */
  public void setEnvironmentVariablesWhiteList(List<String> environmentVariablesWhiteList) {
    this.environmentVariablesWhiteList = environmentVariablesWhiteList;
  }

  /**
   * An environment name already present is not added twice, so the whitelist stays free of
   * duplicates.
   */
  public void addToEnvironmentVariablesWhiteList(String environmentProperty) {
    if (Boolean.FALSE.equals(environmentVariablesWhiteList.contains(environmentProperty))) {
      environmentVariablesWhiteList.add(environmentProperty);
    }
  }

  /**
   * @param systemPropertiesWhiteList the systemPropertiesWhiteList to set
   */
  public void setSystemPropertiesWhiteList(List<String> systemPropertiesWhiteList) {
    this.systemPropertiesWhiteList = systemPropertiesWhiteList;
  }

  /**
   * Same rule as the environment whitelist: exact, case-sensitive names, each held once.
   */
  public void addToSystemPropertiesWhiteList(String systemProperty) {
    if (Boolean.FALSE.equals(systemPropertiesWhiteList.contains(systemProperty))) {
      systemPropertiesWhiteList.add(systemProperty);
    }
  }

  /**
   * @return the staticAttributeConfiguration
   */
  public List<StaticAttributeConfiguration> getStaticAttributeConfiguration() {
    return staticAttributeConfiguration;
  }

  /**
   * @param staticAttributeConfiguration the staticAttributeConfiguration to set
   */
  public void setStaticAttributeConfiguration(
      List<StaticAttributeConfiguration> staticAttributeConfiguration) {
    this.staticAttributeConfiguration = staticAttributeConfiguration;
  }

  /** @param staticAttributeObj to set */
  public void addToStaticAttributeConfiguration(StaticAttributeConfiguration staticAttributeObj) {
    // When an equal entry already exists, the new values are merged into it instead of adding a
    // second entry. For example, an existing "region" [eu] merged with [eu, us] becomes [eu, us],
    // and the change flag is set.
    if (Boolean.TRUE.equals(staticAttributeConfiguration.contains(staticAttributeObj))) {
      int index = staticAttributeConfiguration.indexOf(staticAttributeObj);
      // When an object in the list is equal to the new one, use the index to fetch it.
      if ((index != -1)) {
        StaticAttributeConfiguration existingAttrObj = staticAttributeConfiguration.get(index);
        checkStaticConfiguration(existingAttrObj, staticAttributeObj);
      }
    } else {
      staticAttributeConfiguration.add(staticAttributeObj);
    }
  }

  /**
   * Merges only into an existing entry that has at least one value; an entry with a null or empty
   * list is left unchanged. Values are appended to the existing list in place, which is also the
   * list that the attributes map and the last report's snapshot hold.
   */
  private void checkStaticConfiguration(
      StaticAttributeConfiguration existingAttrObj,
      StaticAttributeConfiguration staticAttributeObj) {
    if ((existingAttrObj != null)
        && (existingAttrObj.getValues() != null)
        && (!existingAttrObj.getValues().isEmpty())) {
      for (String staticConfigValue : staticAttributeObj.getValues()) {

        if (Boolean.FALSE.equals(existingAttrObj.getValues().contains(staticConfigValue))) {
          existingAttrObj.getValues().add(staticConfigValue);
          checkIfStaticValueConfiguredInJsonFile(existingAttrObj);
        }
      }
    }
  }

  /**
   * Sets the flag and logs the duplicate warning at most once until a successful report clears the
   * flag, however many values are merged.
   */
  private void checkIfStaticValueConfiguredInJsonFile(StaticAttributeConfiguration existingAttrObj) {

    if (!existingStaticAttributeValuesChanged.get()) {
      existingStaticAttributeValuesChanged.set(true);
      log.info(
          AttributeDecorationUtil.getModule(),
          className
              + ":Attribute "
              + existingAttrObj.getAttributeName()
              + " is already present in JsonFile Name."
              + "Please check if its configured twice");
    }
  }

  /**
   * @return the externalFilesConfiguration
   */
  public List<ExternalFileConfiguration> getExternalFilesConfiguration() {
    return externalFilesConfiguration;
  }

  /**
   * @param externalFilesConfiguration the externalFilesConfiguration to set
   */
  public void setExternalFilesConfiguration(
      List<ExternalFileConfiguration> externalFilesConfiguration) {
    this.externalFilesConfiguration = externalFilesConfiguration;
  }

  /**
   * External files are deduplicated by the model's equals, so two different entries for the same
   * file name can both be kept.
   */
  public void addToExternalFileConfiguration(ExternalFileConfiguration externalFileObj) {
    if (Boolean.FALSE.equals(externalFilesConfiguration.contains(externalFileObj))) {
      externalFilesConfiguration.add(externalFileObj);
    }
  }

  /**
   * Unlike the other categories, a sentinel entry replaces any existing entry with the same file
   * name, compared case-insensitively, so the later (properties) entry wins. Example: [A on "x", B
   * on "y"] plus C on "X" gives [B, C].
   */
  public void addToSentinelFileConfig(SentinelFileConfiguration sentinelFileObj) {
    if (Boolean.FALSE.equals(sfcList.contains(sentinelFileObj))) {
      // Removals go to a copy while the original is iterated, so the list being looped over is
      // never changed mid-loop.
      List<SentinelFileConfiguration> oldValues = new ArrayList<>(sfcList);
      for (SentinelFileConfiguration sentinelExistingObj : sfcList) {
        if (Boolean.TRUE.equals(
            sentinelExistingObj.getFileName().equalsIgnoreCase(sentinelFileObj.getFileName()))) {
          oldValues.remove(sentinelExistingObj);
          log.info(
              AttributeDecorationUtil.getModule(),
              className
                  + ":Same Sentinel File is configured with diffrent attributes in both Json and Bundle.properties."
                  + "Bundle.properties Sentinel Configuration is taken in to consideration ["
                  + sentinelFileObj
                  + "]");
        }
      }
      // Replaces the field with a new plain list; a list obtained earlier from getSfcList keeps
      // the old entries.
      sfcList = oldValues;
      sfcList.add(sentinelFileObj);
    }
  }

  /**
   * @return the attributes
   */
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  /**
   * @return the systemPropertiesWhiteList
   */
  public List<String> getSystemPropertiesWhiteList() {
    return systemPropertiesWhiteList;
  }

  /**
   * @return the environmentVariablesWhiteList
   */
  public List<String> getEnvironmentVariablesWhiteList() {
    return environmentVariablesWhiteList;
  }

  /**
   * @return the sfcList
   */
  public List<SentinelFileConfiguration> getSfcList() {
    return sfcList;
  }

  /**
   * @param sfcList the sfcList to set
   */
  public void setSfcList(List<SentinelFileConfiguration> sfcList) {
    this.sfcList = sfcList;
  }

  public String getJsonFileName() {
    return jsonFileName;
  }

  /**
   * Backslashes become forward slashes, so "C:\cfg\a.json" is stored as "C:/cfg/a.json" and
   * matches the normalized paths compared in checkIfChangedFileIsPresentInConfiguration.
   */
  public void setJsonFileName(String jsonFileName) {
    jsonFileName = (jsonFileName != null ? jsonFileName.replace("\\", "/") : "");
    this.jsonFileName = jsonFileName;
  }

  public FileAlterationMonitor getJsonFileMonitor() {
    return jsonFileMonitor;
  }

  public void setJsonFileMonitor(FileAlterationMonitor jsonFileMonitor) {
    this.jsonFileMonitor = jsonFileMonitor;
  }

  /**
   * @return the externalFileMonitor
   */
  public FileAlterationMonitor getExternalFileMonitor() {
    return externalFileMonitor;
  }

  /**
   * @param externalFileMonitor the externalFileMonitor to set
   */
  public void setExternalFileMonitor(FileAlterationMonitor externalFileMonitor) {
    this.externalFileMonitor = externalFileMonitor;
  }

  /**
   * Uses the parent directory of the agent's profile file, so a profile at
   * /opt/agent/config/x.profile gives /opt/agent/config. If the resource is not a file, agentHome
   * keeps its current value, which is null at construction.
   */
  private String getAbsoluteAgentPath() {
    try {
      IResource profileResource = fAgent.IAgent_getConfigurationResource();

      if ((profileResource != null) && profileResource.IResource_isFileResource()) {
        // directory containing the agent profile file
        File profileDirectory =
            new File(profileResource.IResource_getLocation()).getParentFile();
        agentHome = profileDirectory.getAbsolutePath();
      }
    } catch (Exception e) {
      log.warn(e.getMessage());
      log.debug(e);
      // Any failure, including a null agent, leaves a fixed relative name as the agent home, so
      // relative file names then resolve against the working directory.
      agentHome = "wily";
    }
    return agentHome;
  }

  /**
   * Each prefix property that is set and not blank replaces its default with the value plus a dot;
   * missing or blank values keep the defaults. The prefixes must be set before the loads below,
   * which key attributes with them. Requires a non-null agent.
   */
  public void initializeProperties() {
    String envPrefix =
        fAgent
            .IAgent_getIndexedProperties()
            .getProperty("introscope.agent.environment.properties.prefix");

    if ((envPrefix != null) && (envPrefix.trim().isEmpty() == false)) {
      environmentAttributePrefix = envPrefix + DOT;
    }

    String sysPrefix =
        fAgent
            .IAgent_getIndexedProperties()
            .getProperty("introscope.agent.system.properties.prefix");
    if ((sysPrefix != null) && (sysPrefix.trim().isEmpty() == false)) {
      systemAttributePrefix = sysPrefix + DOT;
    }

    String externalFilePrefix =
        fAgent
            .IAgent_getIndexedProperties()
            .getProperty("introscope.agent.externalfile.prefix");
    if ((externalFilePrefix != null) && (externalFilePrefix.trim().isEmpty() == false)) {
      externalAttributeFilePrefix = externalFilePrefix + DOT;
    }

    String staticAttrPrefix =
        fAgent
            .IAgent_getIndexedProperties()
            .getProperty("introscope.agent.static.attributes.prefix");
    if ((staticAttrPrefix != null) && (staticAttrPrefix.trim().isEmpty() == false)) {
      staticAttributePrefix = staticAttrPrefix + DOT;
    }

    String sentinalPrefix =
        fAgent
            .IAgent_getIndexedProperties()
            .getProperty("introscope.agent.sentinelfile.prefix");
    if ((sentinalPrefix != null) && (sentinalPrefix.trim().isEmpty() == false)) {
      sentinalFileAttributePrefix = sentinalPrefix + DOT;
    }

    initializeConfigFromJsonFile();
  }

  /**
   * Resets both models. When a JSON name is set, its lists replace the live lists, and the
   * properties configuration is then merged on top. Any failure, including a missing file,
   * disables the feature through AttributeDecoratorService, and skips the properties merge because
   * it sits in the same try block.
   */
  public void initializeConfigFromJsonFile() {

    Reader reader = null;
    jsonConfiguration = new Configuration();
    jsonConfig = new Configuration();

    try {
      if (AttributeDecorationUtil.isNullOrEmpty(jsonFileName) == false) {
        log.debug(
            AttributeDecorationUtil.getModule(),
            className + ":JSON file name  " + jsonFileName);
        reader = new FileReader(jsonFileName);
        this.jsonConfiguration = AttributeDecorationUtil.fromJSON(reader, Configuration.class);
        log.debug(
            AttributeDecorationUtil.getModule(),
            className
                + ":Configurations used which are parsed from JsonFile are:  "
                + jsonConfiguration);
        setEnvironmentVariablesWhiteList(jsonConfiguration.getEnvironmentProperties());
        setSystemPropertiesWhiteList(jsonConfiguration.getSystemProperties());
        setStaticAttributeConfiguration(jsonConfiguration.getStaticAttributeConfiguration());
        setExternalFilesConfiguration(jsonConfiguration.getExternalFileConfiguration());
        setSfcList(jsonConfiguration.getSentinelFileConfiguration());
        setApplicationAttributeConfiguration(jsonConfiguration.getApplicationConfiguration());
        setManifestAttributeConfiguration(jsonConfiguration.getManifestFileConfiguration());
        // Runs after the setters so the baseline copies the same entries the live lists start
        // with, before later merges change those lists in place.
        copyJsonConfiguration();
      }
      // Without a JSON file name the live lists are not reset here, so entries from an earlier
      // load stay and the properties entries are merged into them.
      initializeConfigurationFromPropertiesFile();
    } catch (FileNotFoundException exc) {
      AttributeDecoratorService.setKEnableFeature(false);
      log.warn(
          AttributeDecorationUtil.getModule(),
          className + ":Json file doesn't exist , please provide the valid file");
    } catch (Exception e) {
      AttributeDecoratorService.setKEnableFeature(false);
      log.error(
          AttributeDecorationUtil.getModule(),
          className + ":Error occured while reading the json properties");
      log.debug(e);
    } finally {
      // The reader is closed whether parsing succeeded or failed; a failure to close is ignored.
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {

      }
    }
  }

  /**
   * Static entries are copied down to their value lists, and the environment and system name lists
   * are copied too. In-place merges into the live lists therefore never alter this baseline. Only
   * these three categories are copied because only they have checkAndUpdate methods.
   */
  private void copyJsonConfiguration() {
    List<StaticAttributeConfiguration> staticAttrList = new ArrayList<StaticAttributeConfiguration>();
    for (StaticAttributeConfiguration staticAttrObj : jsonConfiguration.getStaticAttributeConfiguration()) {
      StaticAttributeConfiguration staticAttO = new StaticAttributeConfiguration();
      staticAttO.setAttributeName(staticAttrObj.getAttributeName());
      List<String> values = new ArrayList<>();
      values.addAll(staticAttrObj.getValues());
      staticAttO.setValues(values);
      staticAttrList.add(staticAttO);
    }
    jsonConfig.setStaticAttributeConfiguration(staticAttrList);
    jsonConfig.setEnvironmentProperties(new ArrayList<>(jsonConfiguration.getEnvironmentProperties()));
    jsonConfig.setSystemProperties(new ArrayList<>(jsonConfiguration.getSystemProperties()));

  }

  /**
   * Builds a configuration from the agent's indexed properties, then merges the three hot
   * categories followed by the rest. With no agent it returns at once, and any exception disables
   * the feature.
   */
  private void initializeConfigurationFromPropertiesFile() {
    Configuration configuration = new Configuration();
    try {

      if (fAgent == null) {
        return;
      }
      AttributeDecorationConfigFromProperties props = new AttributeDecorationConfigFromProperties(
          fAgent, this);
      configuration = props.initialize(fAgent.IAgent_getIndexedProperties());
      log.debug(
          AttributeDecorationUtil.getModule(),
          className + ":Configurations from bundle.properties are:  " + configuration);
      initializeHotProperties(configuration);
      initializeAllProperties(configuration);
    } catch (Exception e) {
      AttributeDecoratorService.setKEnableFeature(false);
      log.error(
          AttributeDecorationUtil.getModule(),
          className + ":Error occured while reading the bundle properties");
      log.debug(e);
    }

  }

  /**
   * Covers the categories that checkAndUpdate can also change at runtime: system names,
   * environment names and static attributes. A null list in the given configuration is skipped.
   */
  public void initializeHotProperties(Configuration configuration) {
    if (configuration.getSystemProperties() != null) {
      for (String systemProp : configuration.getSystemProperties()) {
        addToSystemPropertiesWhiteList(systemProp);
      }
    }
    if (configuration.getEnvironmentProperties() != null) {
      for (String envProp : configuration.getEnvironmentProperties()) {
        addToEnvironmentVariablesWhiteList(envProp);
      }
    }
    if (configuration.getStaticAttributeConfiguration() != null) {
      for (StaticAttributeConfiguration staticAttrObj : configuration
          .getStaticAttributeConfiguration()) {
        addToStaticAttributeConfiguration(staticAttrObj);
      }
    }
  }

  /**
   * Merges the categories without hot-update support; sentinel entries replace existing ones with
   * the same file name, and the others are appended when not already equal to an entry.
   */
  public void initializeAllProperties(Configuration configFromProperties) {
    if (configFromProperties.getExternalFileConfiguration() != null) {
      for (ExternalFileConfiguration externalFileObj : configFromProperties
          .getExternalFileConfiguration()) {
        addToExternalFileConfiguration(externalFileObj);
      }
    }
    if (configFromProperties.getSentinelFileConfiguration() != null) {
      for (SentinelFileConfiguration sentinelFileObj : configFromProperties
          .getSentinelFileConfiguration()) {
        addToSentinelFileConfig(sentinelFileObj);
      }
    }
    if (configFromProperties.getApplicationConfiguration() != null) {
      for (ApplicationAttributeConfiguration appAttrConfig : configFromProperties
          .getApplicationConfiguration()) {
        addToApplicationConfiguration(appAttrConfig);
      }
    }
    if (configFromProperties.getManifestFileConfiguration() != null) {
      for (ManifestFileConfiguration manifestConfig : configFromProperties
          .getManifestFileConfiguration()) {
        addToManifestConfiguration(manifestConfig);
      }
    }
  }

  /**
   * Attach global parameters from manifest attributes with appName to the Transaction event.
   *
   * @param appName Application name
   * @param event Transaction event
   */
  public void populateMaifestAttributes(String appName, TransactionComponentData event) {
    // The lookup lowercases appName, so "Shop" and "shop" share one manifest entry; appName must
    // not be null. Each main attribute becomes an event parameter under the application prefix.
    if (null != manifestAttributes) {
      final Attributes attrib = manifestAttributes.get(appName.toLowerCase());
      if (null != attrib) {
        for (Iterator<?> it = attrib.keySet().iterator(); it.hasNext(); ) {

          final String attrName = it.next().toString();
          final String attrValue = attrib.getValue(attrName);

          setEscapedGlobalParameterValue(event, attrName, attrValue);
        }
      }
    }
  }

  /**
   * Both key and value are escaped; a manifest key such as "Implementation-Title" becomes
   * "TTPlugin.globalAttribute.app." followed by its escaped form.
   */
  private void setEscapedGlobalParameterValue(
      TransactionComponentData event, final String unescapedKey, final String unescapedValue) {
    event.setParameterValue(
        KGLOBAL_ATTRIBUTE_PREFIX + APPLICATION_ATTRIBUTE_PREFIX +
            AttributeDecorationUtil.escapeString(unescapedKey),
        AttributeDecorationUtil.escapeString(unescapedValue));
  }

  /**
   * Attach application attribute values with appName to the Transaction event.
   *
   * @param appName Application name
   * @param event Transaction event
   */
  public void populateAppAttributes(String appName, TransactionComponentData event) {
    // An application with no configuration yields null here, which noticeEventInternal treats as
    // nothing to add.
    final ArrayList<ApplicationAttributeConfiguration> appAttribConfigs =
        applicationAttributesValuesMap.get(appName.toLowerCase());
    noticeEventInternal(event, appAttribConfigs);
  }

  /**
   * Attach application attributes to the event.
   *
   * @param event Event context for the application.
   * @param appAttribConfigs Application attribute configurations.
   */
  @SuppressWarnings("boxing")
  private void noticeEventInternal(
      final TransactionComponentData event,
      final ArrayList<ApplicationAttributeConfiguration> appAttribConfigs) {
    // Configurations are applied in the order loadApplicationAttributes grouped them, and entries
    // with an empty or null key or value are skipped.
    if (null != appAttribConfigs) {
      for (final ApplicationAttributeConfiguration appAttribConfig : appAttribConfigs) {
        for (final Map.Entry<String, String> entry : appAttribConfig.getAttributes().entrySet()) {
          final String key = entry.getKey();
          final String value = entry.getValue();

          if ((AttributeDecorationUtil.isNullOrEmpty(key) == false) &&
              (AttributeDecorationUtil.isNullOrEmpty(value) == false)) {
            setEscapedGlobalParameterValue(event, key, value);
          }
        }
      }
    }
  }

  /**
   * Returns true as soon as one of the environment, system, static, external or sentinel lists is
   * non-empty, otherwise false; every list must be non-null.
   */
  public boolean validateIfNonEmptyConfigurationExist(Configuration ret) {
    if (ret.getEnvironmentProperties().isEmpty() == false) {
      return true;
    } else if (ret.getSystemProperties().isEmpty() == false) {
      return true;
    } else if (ret.getStaticAttributeConfiguration().isEmpty() == false) {
      return true;
    } else if (ret.getExternalFileConfiguration().isEmpty() == false) {
      return true;
    } else if (ret.getSentinelFileConfiguration().isEmpty() == false) {
      return true;
    }
    checkConfigurationList(ret.getInfraStrcutureConfiguration());
    return false;
  }

  /**
   * Returns whether the given list has entries; a null list throws.
   */
  private Boolean checkConfigurationList(
      List<InfrastructureConfiguration> config) {
    if (config.isEmpty() == false) {
      return true;

    } else {
      return false;
    }

  }

  /**
   * The load steps must come before the add steps, because addExternalProperties and
   * addSentinelProperties read the maps they fill. Observers are registered last, from the
   * external list just processed. The attributes map is not cleared here; reportAttributesOnChange
   * clears it before calling.
   */
  public void loadAndUpdateConfiguration() {
    loadExternalFileAttributeValues();
    loadSentinelFileConfigurationValues();
    loadManifesFileAttributes();
    loadApplicationAttributes();
    addSystemProperties();
    addEnvironmentVariables();
    addStaticProperties();
    addExternalProperties();
    addSentinelProperties();
    addAttributeDecorationFileMonitorObservers();
  }

  /**
   * The map is rebuilt from scratch, so a file that is missing now loses its values and the
   * warning is logged instead. The null reader is passed on and opened inside
   * checkAndloadExternalFiles.
   */
  public void loadExternalFileAttributeValues() {
    getExternalFileAttributeValuesMap().clear();
    BufferedReader br = null;
    for (ExternalFileConfiguration efConfiguration : getExternalFilesConfiguration()) {
      if ((null != efConfiguration)
          && (efConfiguration.getFileName() != null)
          && (efConfiguration.getFileName().isEmpty() == false)) {

        File efFile = resolveAgainstAgentHome(efConfiguration.getFileName());
        if (!efFile.exists()) {
          log.warn(
              AttributeDecorationUtil.getModule(),
              "External File Not Found " + efConfiguration.getFileName());
        } else {
          checkAndloadExternalFiles(efConfiguration, br, efFile);
        }
      }
    }
  }

  /**
   * Rebuilt on every call. A check that throws counts as not found, and an entry with a blank file
   * name gets no result, so addSentinelProperties skips it entirely.
   */
  private void loadSentinelFileConfigurationValues() {
    this.getSfcValueMap().clear();
    for (SentinelFileConfiguration sentinelFileConfiguration : getSfcList()) {
      try {
        if ((null != sentinelFileConfiguration)
            && (sentinelFileConfiguration.getFileName() != null)
            && (sentinelFileConfiguration.getFileName().isEmpty() == false)) {
          this
              .getSfcValueMap()
              .put(
                  sentinelFileConfiguration,
                  checkSentinelFileConfig(sentinelFileConfiguration));
        }
      } catch (Exception ioe) {
        this.getSfcValueMap().put(sentinelFileConfiguration, false);
      }
    }
  }

  /**
   * The modification map and the attributes are cleared at the start, so every existing manifest
   * file is reread on each call, and a jar deleted or no longer configured leaves no attributes.
   * The application name is lowercased to match the lookups in populateMaifestAttributes.
   */
  public void loadManifesFileAttributes() {
    this.manifestAttributesModifiedMap.clear();
    this.manifestAttributes.clear();
    Map<File, String> checkedFiles = new HashMap<>();
    for (ManifestFileConfiguration manifestConfiguration : manifestAttributeConfiguration) {
      if ((null != manifestConfiguration)
          && (manifestConfiguration.getFileName() != null)
          && (manifestConfiguration.getFileName().isEmpty() == false)) {

        File manifestFile = new File(manifestConfiguration.getFileName());
        if (!manifestFile.isAbsolute()) {
          // resolve relative file names against the agent home directory
          manifestFile = new File(agentHome + File.separator + manifestFile);
        }
        if (!manifestFile.exists()) {
          AttributeDecorationUtil.getLogger()
              .info(sModule, "Manifest File Configuration not found " + manifestFile);
        } else {
          // The map was cleared at the start, so the first configuration naming a file always
          // reads it. A second configuration naming the same file finds the stored time and skips
          // the reread, while still overwriting that file's application name in checkedFiles.
          Long current = manifestAttributesModifiedMap.get(manifestFile);
          // Records every configured file that exists, with its lowercased application, for the
          // orphan check that follows.
          checkedFiles.put(manifestFile, manifestConfiguration.getApplicationName().toLowerCase());
          if ((current == null) || (current != manifestFile.lastModified())) {
            this.manifestAttributesModifiedMap.put(manifestFile, manifestFile.lastModified());
            this.onChangeManifestFile(
                manifestConfiguration.getApplicationName().toLowerCase(), manifestFile);
          }
        }
      }
    }
    this.checkForDeletedFiles(checkedFiles);
  }

  /**
   * Files still in the modification map but not seen in this pass are handed to
   * onChangeManifestFile, which removes their application's attributes once the file is gone, and
   * are then dropped from the map.
   */
  private void checkForDeletedFiles(Map<File, String> checkedFiles) {
    // remove orphaned manifest Files
    Set<File> ref = new HashSet<>(this.manifestAttributesModifiedMap.keySet());
    ref.removeAll(checkedFiles.keySet());
    for (final Iterator<File> it = ref.iterator(); it.hasNext(); ) {
      final File deletedFile = it.next();
      this.onChangeManifestFile(checkedFiles.get(deletedFile), deletedFile);
      this.manifestAttributesModifiedMap.remove(deletedFile);
    }
  }

  /**
   * Reads the jar's main manifest attributes. When the application already has attributes from
   * another jar, the new ones are merged in and override equal keys: jars a.jar (Title=A) then
   * b.jar (Title=B, Built-By=x) leave Title=B, Built-By=x. Errors are logged at debug, and the jar
   * is always closed.
   */
  private void onChangeManifestFile(String appName, File file) {
    JarFile jarfile = null;
    try {
      if (file.exists()) {
        jarfile = new JarFile(file.getAbsolutePath());

        if (jarfile.getManifest() != null) {
          Manifest manifest = jarfile.getManifest();
          Attributes attrs = manifest.getMainAttributes();

          Attributes existingAttrs = this.manifestAttributes.get(appName);
          if (null == existingAttrs) {
            this.manifestAttributes.put(appName, attrs);
          } else {
            existingAttrs.putAll(attrs);
          }
        }
      } else { // File deleted
        this.manifestAttributes.remove(appName);
      }
    } catch (Exception e) {
      log.debug(e);
    } finally {
      if (null != jarfile) {
        try {
          jarfile.close();
        } catch (IOException e) {
          log.debug(e);
        }
      }
    }
  }

  /**
   * Groups configurations by lowercased application name while keeping their order; [Shop(a=1),
   * shop(b=2)] gives "shop" mapped to both, and noticeEventInternal applies them in that order.
   * Entries without an application name are skipped.
   */
  public void loadApplicationAttributes() {
    this.applicationAttributesValuesMap.clear();
    for (ApplicationAttributeConfiguration applicationAttribConfiguration : this
        .applicationAttributeConfiguration) {
      if ((null != applicationAttribConfiguration)
          && (applicationAttribConfiguration.getApplicationName() != null)) {
        ArrayList<ApplicationAttributeConfiguration> applicationAttributesConfigs = this.applicationAttributesValuesMap
            .get(applicationAttribConfiguration.getApplicationName().toLowerCase());
        if (applicationAttributesConfigs == null) {
          applicationAttributesConfigs = new ArrayList<ApplicationAttributeConfiguration>();
        }
        applicationAttributesConfigs.add(applicationAttribConfiguration);
        // Checked before the put so the message is logged for the second and later configurations
        // of one application.
        if (this.applicationAttributesValuesMap
            .containsKey(applicationAttribConfiguration.getApplicationName().toLowerCase())) {
          log.info(
              AttributeDecorationUtil.getModule(),
              className
                  + ":App Name with different attributes "
                  + applicationAttribConfiguration.getApplicationName()
                  + " is already present in JsonFile Name."
                  + "Bundle.Properties Application Configuration Properties will be taken in to consideration.");
        }
        this.applicationAttributesValuesMap
            .put(
                applicationAttribConfiguration.getApplicationName().toLowerCase(),
                applicationAttributesConfigs);
      }
    }
  }

  /**
   * An external line "region=eu" read with no file prefix becomes "ext.region" with value "eu";
   * with file prefix "dc" the key is "ext." plus the escaped "dc.region".
   */
  private void addExternalProperties() {
    for (Map.Entry<String, String> pn : getExternalFileAttributeValuesMap().entrySet()) {
      getAttributes()
          .put(
              externalAttributeFilePrefix + AttributeDecorationUtil.escapeString(pn.getKey()),
              getExternalFileAttributeValuesMap().get(pn.getKey()));
    }
  }

  /**
   * A found file stores valueIfFound. A missing one stores valueIfNotFound only when
   * setValueIfNotFound parses as true, ignoring case; otherwise no attribute is added. Results are
   * looked up by the configuration object, so its equals and hashCode must match the keys stored
   * by loadSentinelFileConfigurationValues.
   */
  public void addSentinelProperties() {
    for (SentinelFileConfiguration sentinelFileConfiguration : getSfcList()) {
      if ((null != sentinelFileConfiguration)
          && (getSfcValueMap().containsKey(sentinelFileConfiguration))) {
        if (getSfcValueMap().get(sentinelFileConfiguration).equals(Boolean.TRUE)) {
          getAttributes()
              .put(
                  sentinalFileAttributePrefix + sentinelFileConfiguration.getAttributeName(),
                  sentinelFileConfiguration.getValueIfFound());
        } else if (Boolean.parseBoolean(sentinelFileConfiguration.getSetValueIfNotFound())) {
          getAttributes()
              .put(
                  sentinalFileAttributePrefix + sentinelFileConfiguration.getAttributeName(),
                  sentinelFileConfiguration.getValueIfNotFound());
        }
      }
    }
  }

  /**
   * Loops over the environment rather than the whitelist, so a whitelisted name absent from the
   * environment produces no message. Only present but blank values are logged and skipped. Names
   * match case-sensitively: whitelist ["HOME"] with HOME=/home/u gives "env.HOME".
   */
  public void addEnvironmentVariables() {
    Map<String, String> environment = System.getenv();
    if (null == environment) {
      return;
    }
    for (Map.Entry<String, String> evKey : environment.entrySet()) {
      if (getEnvironmentVariablesWhiteList().contains(evKey.getKey())) {
        String val = environment.get(evKey.getKey());
        if ((val != null) && (val.trim().length() > 0)) {
          getAttributes()
              .put(
                  environmentAttributePrefix + AttributeDecorationUtil.escapeString(evKey.getKey()),
                  val);
        } else {
          log.info(sModule, className + ":Environment property " + evKey.getKey() + " not found");
        }
      }
    }
  }

  /**
   * Loops over stringPropertyNames, so entries whose key or value is not a String are never seen.
   * Unlike environment variables, an empty value is still added.
   */
  @SuppressWarnings("boxing")
  public void addSystemProperties() {
    Properties properties = System.getProperties();
    if (null == properties) {
      return;
    }
    for (String propertyKey : properties.stringPropertyNames()) {
      if (getSystemPropertiesWhiteList().contains(propertyKey)) {
        String val = properties.getProperty(propertyKey);
        if (val != null) {
          getAttributes()
              .put(systemAttributePrefix + AttributeDecorationUtil.escapeString(propertyKey), val);
        } else {
          log.info(sModule, className + ":System property " + propertyKey + " not found");
        }
      }
    }
  }

  /**
   * Stores the entry's value list object itself. Because oldAttributes receives the same
   * reference, an in-place value merge changes both maps alike, so equality alone misses it; that
   * is why the change flag exists.
   */
  public void addStaticProperties() {
    for (StaticAttributeConfiguration sConfiguration : getStaticAttributeConfiguration()) {
      if ((null != sConfiguration)
          && (null != sConfiguration.getAttributeName())
          && (sConfiguration.getAttributeName().isEmpty() == false)) {
        String var =
            staticAttributePrefix
                + AttributeDecorationUtil.escapeString(sConfiguration.getAttributeName());
        getAttributes().put(var, sConfiguration.getValues());
      }
    }
  }

  /**
   * One listener serves every observer created in this call. The JSON file's directory is observed
   * first, and a file in a root directory returns before any external observers are added.
   * Observers on the JSON monitor whose directory is no longer the JSON directory are removed.
   * Failures are only logged at debug.
   */
  private void addAttributeDecorationFileMonitorObservers() {
    AttributeDecorationFileChangeListener jsonfileListener =
        new AttributeDecorationFileChangeListener(this);
    Set<String> fileDirectoryPathList = new HashSet<String>();
    try {
      if (jsonFileName != null) {
        File fileName = new File(jsonFileName);
        String directory = fileName.getAbsoluteFile().getParent();
        if (Boolean.TRUE.equals(checkIfParentIsARootDirectory(directory))) {
          return;
        }
        fileDirectoryPathList.add(directory);

        if (!fileMonitorMap.containsKey(directory)) {
          AttributeDecorationUtil.logDebug(
              sModule, className + ":Adding Json File Directory Path Observer for:" + directory);
          FileAlterationObserver jsonDirectoryPathObserver =
              new FileAlterationObserver(directory);
          jsonDirectoryPathObserver.addListener(jsonfileListener);

          if (jsonFileMonitor == null) {
            jsonFileMonitor = new FileAlterationMonitor(POLLING_INTERVAL);
          }
          jsonFileMonitor.addObserver(jsonDirectoryPathObserver);
          fileMonitorMap.put(directory, jsonDirectoryPathObserver);
        } else {
          AttributeDecorationUtil.logDebug(
              sModule,
              className + "Observer already present for directory path:" + directory);
        }
        // At this point the set holds only the JSON directory, so any other directory left on the
        // JSON monitor from an earlier configuration is removed.
        checkAndRemoveIfObserverPresent(jsonFileMonitor, fileDirectoryPathList);
      }
      // The same set is passed on, so the external monitor keeps observers for both the external
      // directories and the JSON directory.
      addExternalFileObservers(fileDirectoryPathList, jsonfileListener);
    } catch (Exception ex) {
      log.debug(
          sModule,
          className
              + ":Failed to add FileObserver to Attribute Decoration Monitor"
              + ex.getMessage());
    }
  }

  /**
   * Matches the normalized absolute path case-insensitively against the absolute JSON file name
   * and the configured external file names, resolved as they are read. Any match triggers a full
   * reload and report.
   */
  public void checkIfChangedFileIsPresentInConfiguration(File fileChanged) {
    String fileChangedName = fileChanged.getAbsolutePath();
    fileChangedName = fileChangedName.replace("\\", "/");

    Boolean reloadConfig = false;
    if (fileChangedName != null) {
      // Is it configured in json file name as part of json config
      if (fileChangedName.equalsIgnoreCase(
          new File(jsonFileName).getAbsolutePath().replace("\\", "/"))) {
        AttributeDecorationUtil.logDebug(
            sModule,
            className
                + ":File which is changed is same as JsonFile...reloading the configuration");
        reloadConfig = true;
      }
    }
    if (Boolean.FALSE.equals(reloadConfig)) {
      // is part of external files config
      for (ExternalFileConfiguration extConfig : getExternalFilesConfiguration()) {
        String extFileName =
            resolveAgainstAgentHome(extConfig.getFileName()).getAbsolutePath().replace("\\", "/");
        if (extFileName.equalsIgnoreCase(fileChangedName)) {
          AttributeDecorationUtil.logDebug(
              sModule,
              className
                  + ":File which is changed is present in External Files Configuration :"
                  + fileChanged.getName());
          reloadConfig = true;
          break;
        }
      }
    }
    if (Boolean.TRUE.equals(reloadConfig)) {
      // A reload here still does nothing until the first interval report has run.
      this.reportAttributesOnChange();
    } else {
      AttributeDecorationUtil.logDebug(
          sModule,
          className
              + ":File changed is not part of existing configuration."
              + "Not reporting any change.");
    }
  }

  /**
   * Applies the requested state to both monitors; the log line lists the observed directories.
   * Starting a running FileAlterationMonitor or stopping a stopped one throws
   * IllegalStateException, which startOrStopMonitorService catches and logs at debug.
   */
  public void checkAndStartMonitorService() {
    if (Boolean.TRUE.equals(fileMonitorService)) {
      AttributeDecorationUtil.logDebug(
          sModule, className + ":Starting File Monitor Service for directories:" + fileMonitorMap);
    } else {
      AttributeDecorationUtil.logDebug(
          sModule, className + ":Stopping File Monitor Service for directories:" + fileMonitorMap);
    }
    startOrStopMonitorService(jsonFileMonitor);
    startOrStopMonitorService(externalFileMonitor);
    // Cleared only after both monitors had their stop.
    if (!Boolean.TRUE.equals(fileMonitorService)) {
      fileMonitorServiceStatus = false;
    }
  }

  /**
   * Starts when start is requested and records success. It stops only if some monitor was started
   * before, and ignores a null monitor.
   */
  private void startOrStopMonitorService(FileAlterationMonitor service) {
    try {
      if (service != null) {
        if (Boolean.TRUE.equals(fileMonitorService)) {
          service.start();
          fileMonitorServiceStatus = true;
        } else if (fileMonitorServiceStatus) {
          service.stop();
        }
      }
    } catch (Exception e) {
      log.debug(sModule, className + ":Attribute Extension File Monitor Service error");
      log.debug(e);
    }
  }

  /**
   * Does nothing until reportAttributesOnFiexdInterval has run once. After that it reloads
   * everything from scratch. The map is cleared first, so attributes whose configuration or source
   * vanished are not carried over. The monitors are started here if none was started earlier,
   * and a monitor that this reload created is started beside those already running.
   */
  public void reportAttributesOnChange() {

    if (Boolean.FALSE.equals(isFirstInvocation)) {
      log.debug(AttributeDecorationUtil.getModule(), "Reload the configuration");
      // Cleared first so attributes whose configuration or source vanished are not carried into
      // the new map.
      getAttributes().clear();
      this.initializeConfigFromJsonFile();
      // Monitors are captured before the reload so that any monitor created during it can be told
      // apart from those already running.
      final FileAlterationMonitor jsonMonitorBefore = jsonFileMonitor;
      final FileAlterationMonitor externalMonitorBefore = externalFileMonitor;
      this.loadAndUpdateConfiguration();
      // If no monitor was ever started, the requested state is applied to both, which may also
      // mean leaving them stopped.
      if (Boolean.FALSE.equals(fileMonitorServiceStatus)) {
        // If no file monitor service is used then start it on change
        this.checkAndStartMonitorService();
      } else {
        // Only a monitor created by this reload is started; starting one that is already running
        // would throw.
        if (jsonMonitorBefore == null) {
          startOrStopMonitorService(jsonFileMonitor);
        }
        if (externalMonitorBefore == null) {
          startOrStopMonitorService(externalFileMonitor);
        }
      }
      // Sends only when the rebuilt map differs from the last report's snapshot or a static value
      // was merged.
      this.validateChangeAndReportAttribute();
    }
  }

  /**
   * The snapshot is replaced before sending, so after a failed send the next comparison sees no
   * difference. The change flag, however, is cleared only after a successful send, so a merged
   * static value is still reported next time.
   */
  void validateChangeAndReportAttribute() {
    if (checkAttributesModified(getOldAttributes(), getAttributes())) {
      getOldAttributes().clear();
      getOldAttributes().putAll(getAttributes());
      AttributeDecorationUtil.logDebug(sModule, "Reporting the new Attributes");
      try {
        this.attributeReportUtil.reportAttributes(getAttributes());
        existingStaticAttributeValuesChanged.set(false);
      } catch (IOException e) {
        log.debug(e);
      }
    } else {
      AttributeDecorationUtil.logDebug(
          sModule, className + ":There are no changes in json file content");
    }
  }

  /**
   * Different sizes or a set flag mean modified. Otherwise every old key's value is compared with
   * the new one, so a renamed key is caught: old {env.A=1} and new {env.B=1} have equal size, but
   * the new map has no env.A, and the comparison with null returns modified.
   */
  private boolean checkAttributesModified(
      Map<String, Object> oldAttributes, Map<String, Object> attributes) {
    if ((oldAttributes.size() != attributes.size())
        || Boolean.TRUE.equals(existingStaticAttributeValuesChanged.get())) {
      return true;
    } else {
      Set<String> attributeNames = oldAttributes.keySet();
      for (String attributeName : attributeNames) {
        if (!oldAttributes.get(attributeName).equals(attributes.get(attributeName))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Clears isFirstInvocation before sending, so change reports are enabled even if this send
   * fails. The map is sent without comparing it to the snapshot, and the snapshot is updated only
   * after a successful send; an empty map is neither sent nor copied.
   */
  public void reportAttributesOnFiexdInterval() {
    try {
      isFirstInvocation = false;
      if (Boolean.FALSE.equals(getAttributes().isEmpty())) {
        this.attributeReportUtil.reportAttributes(getAttributes());
        getOldAttributes().clear();
        getOldAttributes().putAll(getAttributes());
      } else {
        AttributeDecorationUtil.logDebug(sModule, "No Attributes are available for sending data to EM");
      }
    } catch (IOException e) {
      log.debug(className + ":" + e);
    }
  }

  /**
   * A directory with no parent, such as "/" for a file "/a.json", counts as root; a null path
   * counts as not root.
   */
  private Boolean checkIfParentIsARootDirectory(String externalFiledir) {
    Boolean rootDir = false;
    if (externalFiledir != null) {
      File directory = new File(externalFiledir);
      if (directory.getParent() == null) {
        // Root directory has no parent
        // Avoid monitoring root Directory as it takes time
        AttributeDecorationUtil.logDebug(
            sModule,
            className
                + "Json/External File is present in Root directory "
                + externalFiledir
                + " File moniroting is not added for this directory as monitoring root directories takes time."
                + "Please add json/external file in some other directory inside "
                + externalFiledir
                + " and restart the process");
        rootDir = true;
      }
    }
    return rootDir;
  }

  /**
   * Only existing external files get observers, and their names are resolved as they are read. A
   * root-directory file ends the loop before stale observers are removed.
   */
  private void addExternalFileObservers(
      Set<String> fileDirectoryPathList, AttributeDecorationFileChangeListener jsonfileListener) {
    for (ExternalFileConfiguration efConfiguration : getExternalFilesConfiguration()) {
      File externalFile = resolveAgainstAgentHome(efConfiguration.getFileName());
      if (externalFile.exists()) {
        // The parent of an existing file resolved against the agent home, so the path is absolute
        // whenever the agent home is.
        String externalFiledir = externalFile.getParent();
        if (Boolean.TRUE.equals(checkIfParentIsARootDirectory(externalFiledir))) {
          return;
        }
        fileDirectoryPathList.add(externalFiledir);

        // The map is shared with the JSON monitor, so a directory already observed for the JSON
        // file gets no second observer here.
        if (!fileMonitorMap.containsKey(externalFiledir)) {
          AttributeDecorationUtil.logDebug(
              sModule, className + ":Adding external file observer for:" + externalFiledir);
          FileAlterationObserver externalFilePathDirObserver =
              new FileAlterationObserver(externalFiledir);
          externalFilePathDirObserver.addListener(jsonfileListener);
          if (externalFileMonitor == null) {
            externalFileMonitor = new FileAlterationMonitor(POLLING_INTERVAL);
          }
          externalFileMonitor.addObserver(externalFilePathDirObserver);
          fileMonitorMap.put(externalFiledir, externalFilePathDirObserver);
        }
      }
    }
    // Removes external observers whose directory is in neither the JSON nor the current external
    // set.
    checkAndRemoveIfObserverPresent(externalFileMonitor, fileDirectoryPathList);
  }

  /**
   * Resolves an external file name: a relative name against the agent home directory.
   */
  private File resolveAgainstAgentHome(String fileName) {
    File file = new File(fileName);
    // With agent home "/opt/agent", "ext/a.properties" becomes "/opt/agent/ext/a.properties"; with
    // no agent home the name stays relative to the working directory.
    if (!file.isAbsolute() && (agentHome != null)) {
      file = new File(agentHome + File.separator + fileName);
    }
    return file;
  }

  /**
   * Drops each observer whose directory path is absent from the given set, and forgets it in
   * fileMonitorMap so a later pass can register that directory again. Any failure is logged at
   * info and stops the scan.
   */
  private void checkAndRemoveIfObserverPresent(
      FileAlterationMonitor fileMonitorService, Set<String> externalFileDirectoryPathList) {
    try {
      if (fileMonitorService != null) {
        for (FileAlterationObserver observer : fileMonitorService.getObservers()) {
          // Compared and removed by the path the observer was added under, the key of the map.
          if (Boolean.FALSE.equals(
              externalFileDirectoryPathList.contains(observer.getDirectory().getPath()))) {
            log.info(
                AttributeDecorationUtil.getModule(),
                className
                    + ":File Directory for the observer which is removed is:"
                    + observer.getDirectory().getCanonicalPath());
            fileMonitorService.removeObserver(observer);
            fileMonitorMap.remove(observer.getDirectory().getPath());
          }
        }
      }
    } catch (Exception ex) {
      log.info(sModule, className + ":Failed to remove fileObserver" + ex.getMessage());
    }
  }

  /**
   * The configured name's extension picks the reader: exactly "json", compared case-sensitively,
   * uses the JSON map, so "a.JSON" is read as lines. Otherwise the file is read line by line, and
   * an empty delimiter is replaced by "=" on the configuration itself, so the default persists.
   * The caller passes a null reader; the one opened here is closed in finally.
   */
  private void checkAndloadExternalFiles(
      ExternalFileConfiguration efConfiguration, BufferedReader br, File efFile) {
    try {
      String fileExtension = getExtension(efConfiguration.getFileName());
      if ((fileExtension != null) && fileExtension.equals("json")) {
        loadExternalAttributeValuesFromJsonFile(efFile.getPath());
      } else {
        br = new BufferedReader(new FileReader(efFile));
        if (efConfiguration.getDelimiter().isEmpty()) {
          efConfiguration.setDelimiter("=");
        }
        loadExternalAttributeValues(br, efConfiguration);
      }
    } catch (Exception e) {
      log.debug(
          sModule,
          className + ":Error processing external file: " + efConfiguration.getFileName(),
          e);
    } finally {
      this.closeBufferReader(br);
    }
  }

  /**
   * Returns null for null, "" when there is no extension, and otherwise the text after the last
   * dot: "conf/app.json" gives "json", "a.tar.gz" gives "gz", and "conf.d/attrs" gives "" because
   * that dot comes before the last separator.
   */
  public static String getExtension(String filename) {
    if (filename == null) {
      return null;
    }
    int index = indexOfExtension(filename);
    return  (index == -1) ? "" : filename.substring(index + 1);
  }

  /**
   * A dot before the last separator belongs to a directory name, so -1 is returned; with neither
   * dot nor separator both positions are -1, which also returns -1.
   */
  private static int indexOfExtension(String filename) {
    if (filename == null) {
      return -1;
    }
    int extensionPos = filename.lastIndexOf('.');
    int lastSeparator = indexOfLastSeparator(filename);
    return lastSeparator > extensionPos ? -1 : extensionPos;
  }

  /**
   * Returns -1 when the name has neither kind of separator.
   */
  public static int indexOfLastSeparator(String filename) {
    if (filename == null) {
      return -1;
    }
    // Paths in either style are handled.
    int lastUnixPos = filename.lastIndexOf('/');
    int lastWindowsPos = filename.lastIndexOf('\\');
    return Math.max(lastUnixPos, lastWindowsPos);
  }

  /**
   * Close failures are logged at debug and not rethrown, so they never mask the outcome of
   * loading.
   */
  private void closeBufferReader(BufferedReader br) {
    try {
      if (null != br) {
        br.close();
      }
    } catch (Exception e) {
      log.debug(
          sModule, className + ":Error processing external file,unable to close the buffer reader: ",
          e);
    }
  }

  /**
   * The JSON map is copied as it is: the configuration's prefix and include and exclude filters do
   * not apply to JSON external files.
   */
  private void loadExternalAttributeValuesFromJsonFile(String externalJsonFile) {
    Map<String, String> jsonMap = AttributeDecorationUtil.readgson(externalJsonFile);
    if ((jsonMap != null) && (Boolean.FALSE.equals(jsonMap.isEmpty()))) {
      for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
        getExternalFileAttributeValuesMap().put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Reads while the reader reports buffered data. Trimmed blank lines, lines starting with ";" and
   * lines without the delimiter are skipped. Each line splits at the first delimiter, so "url=a=b"
   * gives name "url" and value "a=b". Spaces around the delimiter stay: "k = v" gives "k " and "
   * v".
   */
  private void loadExternalAttributeValues(
      BufferedReader br, ExternalFileConfiguration efConfiguration) throws IOException {
    while (br.ready()) {
      String attributeLine = br.readLine().trim();

      if ((attributeLine.length() > 0)
          && attributeLine.startsWith(";") == false
          && attributeLine.contains(efConfiguration.getDelimiter())) {
        String attributeName =
            attributeLine.substring(0, attributeLine.indexOf(efConfiguration.getDelimiter()));
        String attributeValue =
            attributeLine.substring(attributeLine.indexOf(efConfiguration.getDelimiter())
                + efConfiguration.getDelimiter().length());
        // Each filter returns TRUE when the name fails it, and the line is kept only if all four
        // pass. With includePrefix "app." and excludeSuffix ".tmp", "app.name" is kept while
        // "db.name" and "app.x.tmp" are dropped.
        if (!Boolean.TRUE.equals(
            checkAttributeAffix(
                efConfiguration.getIncludePrefix(),
                attributeName,
                "includeprefix"))
            && !Boolean.TRUE.equals(
                checkAttributeAffix(
                    efConfiguration.getExcludePrefix(),
                    attributeName,
                    "excludeprefix"))
            && !Boolean.TRUE.equals(
                checkAttributeAffix(
                    efConfiguration.getIncludeSuffix(),
                    attributeName,
                    "includesuffix"))
            && !Boolean.TRUE.equals(
                checkAttributeAffix(
                    efConfiguration.getExcludeSuffix(),
                    attributeName,
                    "excludesuffix"))) {
          updateExternalFileConfig(efConfiguration, attributeName, attributeValue);
        }
      }
    }
  }

  /**
   * Returns TRUE to reject a name. A null or blank filter never rejects. The affix label picks
   * prefix or suffix matching, and include or exclude: an include filter rejects non-matching
   * names, while an exclude filter rejects matching ones. Matching is case-sensitive.
   */
  private Boolean checkAttributeAffix(
      String attributeFilter, String attributeName, String attributeAffix) {

    Boolean checkAttributesAffix = false;
    if ((attributeFilter != null)
        && (attributeFilter.trim().length() > 0)
        && attributeAffix.contains("prefix")) {

      if (((attributeAffix.contains("include"))
              && !attributeName.startsWith(attributeFilter))
          || ((attributeAffix.contains("exclude"))
              && attributeName.startsWith(attributeFilter))) {
        checkAttributesAffix = true;
      }
    } else if ((attributeFilter != null)
        && (attributeFilter.trim().length() > 0)
        && attributeAffix.contains("suffix")) {

      if (((attributeAffix.contains("include"))
              && !attributeName.endsWith(attributeFilter))
          || ((attributeAffix.contains("exclude"))
              && attributeName.endsWith(attributeFilter))) {
        checkAttributesAffix = true;
      }
    }
    if (Boolean.TRUE.equals(checkAttributesAffix)) {
      AttributeDecorationUtil.logDebug(
          sModule, EXTERNAL_ATTRIBUTE + attributeName + " attribute matches " + attributeAffix);
    }

    return checkAttributesAffix;
  }

  /**
   * @param efConfiguration
   * @param attributeName
   * @param attributeValue
   */
  private void updateExternalFileConfig(
      ExternalFileConfiguration efConfiguration, String attributeName, String attributeValue) {
    // This logs only when the configured file name is itself a key in the value map.
    if (getExternalFileAttributeValuesMap().containsKey(efConfiguration.getFileName())) {
      log.info(
          AttributeDecorationUtil.getModule(),
          className
              + ":ExternalFile "
              + efConfiguration.getFileName()
              + " is already present in JsonFile Name."
              + "Bundle.Properties External file Properties will be taken in to consideration.");
    }
    // With a non-blank prefix "dc", name "region" is stored as "dc.region"; otherwise the bare
    // name is used. The two conditions are complements, so exactly one put runs, and a later line
    // or file with the same key overwrites the value.
    if ((efConfiguration.getPrefix() != null)
        && (efConfiguration.getPrefix().trim().length() > 0)) {
      getExternalFileAttributeValuesMap()
          .put(efConfiguration.getPrefix() + DOT + attributeName, attributeValue);
    } else if ((efConfiguration.getPrefix() == null)
        || (efConfiguration.getPrefix().trim().length() == 0)) {
      getExternalFileAttributeValuesMap().put(attributeName, attributeValue);
    }
  }

  /**
   * Sentinel file configuration check
   *
   * @param sentinelFileConfiguration configuration
   * @return result of check
   */
  boolean checkSentinelFileConfig(SentinelFileConfiguration sentinelFileConfiguration) {
    // Checks the name as given; a relative name resolves against the process working directory,
    // not the agent home.
    return new File(sentinelFileConfiguration.getFileName()).exists();
  }

  /**
   * Adds the new names, then builds the union of the JSON baseline and the new bundle list. A
   * whitelisted name that has a current attribute but is in neither source is removed with its
   * attribute. Example: JSON [a], whitelist [a, b, c] with attributes for a and b, new bundle [c];
   * b is removed, and c is kept. Ends by re-adding values and reporting if changed.
   */
  public void checkAndUpdateSystemProperties(
      List<String> systemPropList, Configuration bundlePropconfig) {
    for (String sysProp : systemPropList) {
      addToSystemPropertiesWhiteList(sysProp);
    }
    List<String> allSystemProperties = new ArrayList<>();
    if (!jsonConfig.getSystemProperties().isEmpty()) {
      for (String sys : jsonConfig.getSystemProperties()) {
        allSystemProperties.add(sys);
      }
    }
    for (String sys : bundlePropconfig.getSystemProperties()) {
      allSystemProperties.add(sys);
    }

    // Iterates a copy because names are removed from the live whitelist inside the loop.
    List<String> oldValues = new ArrayList<>(getSystemPropertiesWhiteList());
    for (String sys : oldValues) {

      String sysKey = AttributeDecorationUtil.escapeString(systemAttributePrefix + sys);
      if ((Boolean.TRUE.equals(getAttributes().containsKey(sysKey)))
          && (Boolean.FALSE.equals(allSystemProperties.contains(sys)))) {
        getSystemPropertiesWhiteList().remove(sys);
        log.info(
            AttributeDecorationUtil.getModule(),
            className
                + ":Removing System Property "
                + sys
                + " from System Configuration as it has been Changed."
                + "New Configuration is "
                + allSystemProperties);
        if (getAttributes().containsKey(AttributeDecorationUtil.escapeString(sysKey))) {
          getAttributes().remove(AttributeDecorationUtil.escapeString(sysKey));
        }
      }
    }

    addSystemProperties();
    validateChangeAndReportAttribute();
  }

  /**
   * Same steps as the system variant, except the union skips names already present. A whitelisted
   * name without a current attribute is never removed, whatever the sources say.
   */
  public void checkAndUpdateEnvironmentProperties(
      List<String> envPropList, Configuration bundlePropconfig) {
    for (String envProp : envPropList) {
      addToEnvironmentVariablesWhiteList(envProp);
    }
    List<String> allEnvironmentProperties = new ArrayList<>();
    if (!jsonConfig.getEnvironmentProperties().isEmpty()) {
      for (String env : jsonConfig.getEnvironmentProperties()) {
        allEnvironmentProperties.add(env);
      }
    }
    for (String env : bundlePropconfig.getEnvironmentProperties()) {
      if (Boolean.FALSE.equals(allEnvironmentProperties.contains(env))) {
        allEnvironmentProperties.add(env);
      }
    }
    // A copy is iterated because the loop removes names from the live whitelist.
    List<String> oldValues = new ArrayList<>(getEnvironmentVariablesWhiteList());
    for (String env : oldValues) {
      String envKey = AttributeDecorationUtil.escapeString(environmentAttributePrefix + env);
      if ((Boolean.TRUE.equals(getAttributes().containsKey(envKey)))
          && (Boolean.FALSE.equals(allEnvironmentProperties.contains(env)))) {
        getEnvironmentVariablesWhiteList().remove(env);
        log.info(
            AttributeDecorationUtil.getModule(),
            className
                + ":Removing Environment Property "
                + env
                + " from Environment Configuration as it has been Changed."
                + "New Configuration is "
                + allEnvironmentProperties);
        if (getAttributes().containsKey(envKey)) {
          getAttributes().remove(envKey);
        }
      }
    }

    addEnvironmentVariables();
    validateChangeAndReportAttribute();
  }

  /**
   * Merges the new entries first, possibly setting the change flag, then builds a name-to-values
   * map from the JSON baseline and the bundle. Entries whose name appears in neither source are
   * dropped with their attribute, and remaining entries lose values absent from that map. Example:
   * JSON region [eu], bundle region [us], live region [eu, us, ap]; ap is removed.
   */
  public void checkAndUpdateStaticProperties(
      List<StaticAttributeConfiguration> staticAttributeConfigList,
      Configuration bundlePropconfig) {

    for (StaticAttributeConfiguration staticAttrObj : staticAttributeConfigList) {
      addToStaticAttributeConfiguration(staticAttrObj);
    }

    Map<String, List<String>> allStaticConfigAsMap = new HashMap<>();
    getStaticConfigFromBothConfigurations(allStaticConfigAsMap, bundlePropconfig);

    // Iterates over a copy, as the live list's iterator may not support remove.
    Iterator<StaticAttributeConfiguration> itr =
        new ArrayList<>(getStaticAttributeConfiguration()).iterator();
    while (itr.hasNext()) {
      StaticAttributeConfiguration staticAttrObj = itr.next();
      // A null entry is treated as the empty name.
      final String attributeName = (staticAttrObj != null ? staticAttrObj.getAttributeName() : "");
      if (!allStaticConfigAsMap.containsKey(attributeName)) {
        getStaticAttributeConfiguration().remove(staticAttrObj);
        Map<String, Object> atts = getAttributes();
        if (atts.containsKey(staticAttributePrefix + attributeName)) {
          log.info(
              AttributeDecorationUtil.getModule(),
              className
                  + ":Removing Static Attribute Property "
                  + staticAttrObj
                  + " from Static Configuration as it has been Changed."
                  + "New Configuration is "
                  + allStaticConfigAsMap);

          atts.remove(staticAttributePrefix + attributeName);
        }

      } else {
        checkIfMutipleValuesExistsInStaticConfig(staticAttrObj, allStaticConfigAsMap);
      }
    }

    // Re-adds the surviving entries so their trimmed value lists replace the old ones in the
    // attribute map before the comparison.
    addStaticProperties();
    validateChangeAndReportAttribute();
  }

  /**
   * Each current value missing from the latest list is removed by replacing the entry's list with
   * a smaller copy. When the name has no latest list, nothing is removed.
   */
  private void checkIfMutipleValuesExistsInStaticConfig(
      StaticAttributeConfiguration staticAttrObj,
      Map<String, List<String>> allStaticConfigAsMap) {
    if (staticAttrObj != null) {
      List<String> latestValues = allStaticConfigAsMap.get(staticAttrObj.getAttributeName());
      List<String> oldValues = new ArrayList<>(staticAttrObj.getValues());
      for (String value : oldValues) {
        if ((latestValues != null) && Boolean.FALSE.equals(latestValues.contains(value))) {
          // A new list, so the last report's snapshot keeps the old values to compare with.
          List<String> currrentValues = new ArrayList<>(staticAttrObj.getValues());
          currrentValues.remove(value);
          staticAttrObj.setValues(currrentValues);
          log.info(
              AttributeDecorationUtil.getModule(),
              className
                  + ":Removing value ["
                  + value
                  + "] from Static Configuration as its been Changed."
                  + "New Configuration is "
                  + staticAttrObj);
        }
      }
    }
  }

  /**
   * Starts from copies of the JSON values, then adds bundle entries: a new name keeps the bundle's
   * list, and a known name gains the values it lacks. JSON region [eu] and bundle region [eu, us],
   * tier [web] give region [eu, us] and tier [web].
   */
  private void getStaticConfigFromBothConfigurations(
      Map<String, List<String>> allStaticConfigAsMap, Configuration bundlePropconfig) {

    if (!jsonConfig.getStaticAttributeConfiguration().isEmpty()) {
      for (StaticAttributeConfiguration staticAttributeObj : jsonConfig
          .getStaticAttributeConfiguration()) {
        // A copy, so the bundle values appended below don't change the JSON baseline.
        allStaticConfigAsMap.put(
            staticAttributeObj.getAttributeName(), new ArrayList<>(staticAttributeObj.getValues()));
      }
    }

    for (StaticAttributeConfiguration staticAttributeObj : bundlePropconfig
        .getStaticAttributeConfiguration()) {
      if (Boolean.FALSE.equals(
          allStaticConfigAsMap.containsKey(staticAttributeObj.getAttributeName()))) {
        // The bundle's list is stored as it is, so a later bundle entry with the same name appends
        // its values into that list.
        allStaticConfigAsMap.put(
            staticAttributeObj.getAttributeName(), staticAttributeObj.getValues());
      } else {
        List<String> vals = allStaticConfigAsMap.get(staticAttributeObj.getAttributeName());
        for (String newValue : staticAttributeObj.getValues()) {
          if (Boolean.FALSE.equals(vals.contains(newValue))) {
            vals.add(newValue);
          }
        }
      }
    }
  }
}
