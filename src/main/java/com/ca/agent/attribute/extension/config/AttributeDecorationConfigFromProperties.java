/*
 * Builds one Configuration from the agent properties and keeps three of its sections current.
 * initialize reads the sections in a fixed order into the Configuration field. It then registers a
 * hot property for each plain list, and a later change replaces that section in the same
 * Configuration before the update call receives it. The file, sentinel, application and manifest
 * sections pad their lists to the count of their names list and pair entries by index. A static
 * flag, set while external files are read, tells callers whether any of those files has a json
 * extension.
 */
package com.ca.agent.attribute.extension.config;

import com.ca.apm.agent.attribute.extension.model.ApplicationAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.ca.apm.agent.attribute.extension.model.ExternalFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.ManifestFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.SentinelFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.StaticAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.StringListConfigurationProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Reads the attribute decoration configuration from the agent properties. Lists are
 * comma-separated; the lists of a file or application section go by position with its names. The
 * system property, environment variable and static attribute lists are hot: a change updates the
 * attributes through AttributeDecorationConfiguration, which reports them.
 */
public class AttributeDecorationConfigFromProperties {

  /**
   * These are property names. The four that end in a dot are prefixes, completed by a suffix such
   * as names, delimiters or attributes.
   */
  private static final String SYSTEM_PROPERTIES = "introscope.agent.system.properties";
  private static final String ENVIRONMENT_PROPERTIES = "introscope.agent.environment.properties";
  private static final String STATIC_ATTRIBUTES = "introscope.agent.static.attributes";
  private static final String EXTERNAL_FILE = "introscope.agent.externalfile.";
  private static final String SENTINEL_FILE = "introscope.agent.sentinelfile.";
  private static final String APPLICATION = "introscope.agent.application.";
  private static final String MANIFEST = "introscope.agent.manifest.";

  // true when an external file read from the properties is a JSON file
  private static Boolean externalJsonFileExists = false;

  private static Module sModule = AttributeDecorationUtil.getModule();
  private IModuleFeedbackChannel log = AttributeDecorationUtil.getLogger();
  private IAgent fAgent;
  private AttributeDecorationConfiguration attributeDecorationConfig;
  /**
   * initialize fills and returns this one Configuration. The hot-property callbacks keep writing
   * into it after initialize has returned, so a caller holding it sees later changes.
   */
  private Configuration configuration = new Configuration();

  public AttributeDecorationConfigFromProperties(
      IAgent agent, AttributeDecorationConfiguration attributeDecorationConfig) {
    this.fAgent = agent;
    this.attributeDecorationConfig = attributeDecorationConfig;
  }

  /**
   * The value comes from a static field, so it reflects the most recent readExternalFiles call on
   * any instance.
   */
  public static Boolean getExternalJsonFileExists() {
    return externalJsonFileExists;
  }

  /**
   * Reads every section from the properties, and registers the three hot properties with the
   * agent. Their registration hands them the values just read, which change nothing.
   */
  public Configuration initialize(Properties properties) {
    // The raw static items are kept as well as parsed, because the hot property compares them as
    // text. For example, a:1,a:1 and a:1 give the same attribute a with [1], yet they differ as
    // lists, so switching between them triggers an update.
    List<String> staticItems = getList(properties, STATIC_ATTRIBUTES);
    configuration.setSystemProperties(getList(properties, SYSTEM_PROPERTIES));
    configuration.setEnvironmentProperties(getList(properties, ENVIRONMENT_PROPERTIES));
    configuration.setStaticAttributeConfiguration(getStaticAttributes(staticItems));
    // Each read method appends to the Configuration's lists. Calling initialize a second time on
    // this instance therefore adds the file, sentinel, application and manifest entries again.
    readExternalFiles(properties);
    readSentinelFiles(properties);
    readApplicationAttributes(properties);
    readManifestFiles(properties);

    // Each callback stores the new list in the Configuration before the update call, so the update
    // works on a configuration that already holds the list it is told about.
    addHotProperty(SYSTEM_PROPERTIES, configuration.getSystemProperties(), systemProperties -> {
      configuration.setSystemProperties(systemProperties);
      attributeDecorationConfig.checkAndUpdateSystemProperties(systemProperties, configuration);
    });
    addHotProperty(ENVIRONMENT_PROPERTIES, configuration.getEnvironmentProperties(), envProperties -> {
      configuration.setEnvironmentProperties(envProperties);
      attributeDecorationConfig.checkAndUpdateEnvironmentProperties(envProperties, configuration);
    });
    // Static items are parsed again on every change. The update receives the same list object that
    // was just stored in the Configuration.
    addHotProperty(STATIC_ATTRIBUTES, staticItems, items -> {
      List<StaticAttributeConfiguration> staticAttributes = getStaticAttributes(items);
      configuration.setStaticAttributeConfiguration(staticAttributes);
      attributeDecorationConfig.checkAndUpdateStaticProperties(staticAttributes, configuration);
    });
    return configuration;
  }

  /**
   * Registers a string-list property whose set reacts only to a real change. The property keeps
   * its own copy of the last value, starting from current, so the comparison base never aliases
   * the list the Configuration holds. set compares with List.equals: a list with equal elements in
   * the same order is ignored, and any other list is copied and handed to onChange.
   */
  private void addHotProperty(
      String name, final List<String> current, final Consumer<List<String>> onChange) {
    fAgent
        .IAgent_getConfigurationManager()
        .add(
            new StringListConfigurationProperty(name, new ArrayList<String>(), name, null, true,
                false, log, sModule, fAgent.IAgent_getStringLocalizer()) {
              private List<String> value = new ArrayList<>(current);

              @Override
              @SuppressWarnings("unchecked")
              public void set(Object newValue) {
                if (!value.equals(newValue)) {
                  value = new ArrayList<>((List<String>) newValue);
                  // onChange gets newValue itself, not the copy, so the Configuration stores the
                  // list the manager passed in.
                  onChange.accept((List<String>) newValue);
                }
              }
            });
  }

  /**
   * Items are name:value; a name given again adds a value to that attribute.
   */
  private List<StaticAttributeConfiguration> getStaticAttributes(List<String> items) {
    // LinkedHashMap keeps names in the order they first appear. For items team:b, team:c, zone:z,
    // team:b the result is team [b, c] and zone [z]; the repeated team:b adds nothing.
    Map<String, StaticAttributeConfiguration> staticAttributes = new LinkedHashMap<>();
    for (String item : items) {
      // Only the first colon splits the item, so host:db1:x gives name host and value db1:x.
      int colon = item.indexOf(':');
      // An item without a colon is skipped after a warning. The item x: gives x with an empty
      // value, and :x gives an empty name.
      if (colon < 0) {
        log.warn(sModule, STATIC_ATTRIBUTES + " item " + item + " is not name:value");
        continue;
      }
      String name = item.substring(0, colon).trim();
      String value = item.substring(colon + 1).trim();
      StaticAttributeConfiguration staticAttribute = staticAttributes.get(name);
      if (staticAttribute == null) {
        staticAttribute = new StaticAttributeConfiguration();
        staticAttribute.setAttributeName(name);
        staticAttributes.put(name, staticAttribute);
      }
      if (!staticAttribute.getValues().contains(value)) {
        staticAttribute.getValues().add(value);
      }
    }
    return new ArrayList<>(staticAttributes.values());
  }

  private void readExternalFiles(Properties properties) {
    String names = EXTERNAL_FILE + "names";
    List<String> fileNames = getList(properties, names);
    // The flag is reset before the scan, so it reflects only this read. Names a.txt, b.json leave
    // it true; a.txt alone leaves it false.
    externalJsonFileExists = false;
    for (String fileName : fileNames) {
      if ("json".equals(AttributeDecorationConfiguration.getExtension(fileName))) {
        externalJsonFileExists = true;
      }
    }
    int count = fileNames.size();
    // Every one of the six lists is padded to the names count, so get(i) in the loop below never
    // runs past the end. Entries beyond the count are never read.
    List<String> delimiters = getListByPosition(properties, EXTERNAL_FILE + "delimiters", names, count);
    List<String> prefixes = getListByPosition(properties, EXTERNAL_FILE + "prefixes", names, count);
    List<String> includePrefixes =
        getListByPosition(properties, EXTERNAL_FILE + "includeprefixes", names, count);
    List<String> excludePrefixes =
        getListByPosition(properties, EXTERNAL_FILE + "excludeprefixes", names, count);
    List<String> includeSuffixes =
        getListByPosition(properties, EXTERNAL_FILE + "includesuffixes", names, count);
    List<String> excludeSuffixes =
        getListByPosition(properties, EXTERNAL_FILE + "excludesuffixes", names, count);
    for (int i = 0; i < count; i++) {
      String delimiter = delimiters.get(i);
      // Boolean.FALSE.equals treats a null result like true and keeps the delimiter; only an
      // explicit false clears it. An empty delimiter is never checked.
      if (!delimiter.isEmpty()
          && Boolean.FALSE.equals(AttributeDecorationUtil.checkIfContainsDelimeter(delimiter))) {
        log.warn(sModule, "Delimiter " + delimiter + " of " + fileNames.get(i)
            + " is made of letters and digits only; the default = is used");
        delimiter = "";
      }
      configuration.getExternalFileConfiguration().add(new ExternalFileConfiguration(
          fileNames.get(i), delimiter, prefixes.get(i), includePrefixes.get(i),
          excludePrefixes.get(i), includeSuffixes.get(i), excludeSuffixes.get(i)));
    }
  }

  private void readSentinelFiles(Properties properties) {
    String names = SENTINEL_FILE + "names";
    List<String> fileNames = getList(properties, names);
    int count = fileNames.size();
    List<String> attributes = getListByPosition(properties, SENTINEL_FILE + "attributes", names, count);
    List<String> valuesIfFound =
        getListByPosition(properties, SENTINEL_FILE + "valuesiffound", names, count);
    List<String> valuesIfNotFound =
        getListByPosition(properties, SENTINEL_FILE + "valuesifnotfound", names, count);
    List<String> setValuesIfNotFound =
        getListByPosition(properties, SENTINEL_FILE + "setvaluesifnotfound", names, count);
    // A missing position reads as "". For example, names a,b with attributes x gives file b an
    // empty attribute name.
    for (int i = 0; i < count; i++) {
      configuration.getSentinelFileConfiguration().add(new SentinelFileConfiguration(
          fileNames.get(i), attributes.get(i), valuesIfFound.get(i), valuesIfNotFound.get(i),
          setValuesIfNotFound.get(i)));
    }
  }

  private void readApplicationAttributes(Properties properties) {
    String names = APPLICATION + "names";
    List<String> applicationNames = getList(properties, names);
    int count = applicationNames.size();
    List<String> attributeNames =
        getListByPosition(properties, APPLICATION + "attribute.names", names, count);
    List<String> attributeValues =
        getListByPosition(properties, APPLICATION + "attribute.values", names, count);
    for (int i = 0; i < count; i++) {
      // Each application name gets exactly one attribute, taken from the name and value at its own
      // index, held in an immutable one-entry map. Names Orders,all with attribute names
      // owner,region give Orders {owner=…} and all {region=…}.
      configuration.getApplicationConfiguration().add(new ApplicationAttributeConfiguration(
          applicationNames.get(i),
          Collections.singletonMap(attributeNames.get(i), attributeValues.get(i))));
    }
  }

  private void readManifestFiles(Properties properties) {
    String names = MANIFEST + "files";
    List<String> fileNames = getList(properties, names);
    List<String> applications =
        getListByPosition(properties, MANIFEST + "applications", names, fileNames.size());
    // If the applications list is shorter than the files list, the later files are paired with "".
    for (int i = 0; i < fileNames.size(); i++) {
      configuration.getManifestFileConfiguration().add(
          new ManifestFileConfiguration(fileNames.get(i), applications.get(i)));
    }
  }

  /**
   * A list that goes by position with the names: warns when its length differs, and gives an
   * empty item for each missing position.
   */
  private static List<String> getListByPosition(
      Properties properties, String name, String namesProperty, int count) {
    List<String> items = getList(properties, name);
    AttributeDecorationUtil.checkIfEqualsNumberOfPropertiesAreConfigured(count, items.size(),
        name + " should have one entry for each of " + namesProperty);
    // Padding only lengthens the list. With count 2, items [x] become [x, ""], while items [x, y,
    // z] keep all three. getList always returns a new ArrayList, so adding to it here is allowed.
    while (items.size() < count) {
      items.add("");
    }
    return items;
  }

  private static List<String> getList(Properties properties, String name) {
    List<String> items = new ArrayList<>();
    // An absent or blank property gives an empty list, not [""].
    String text = properties.getProperty(name);
    if ((text != null) && (text.trim().isEmpty() == false)) {
      // The -1 limit keeps trailing empty items, so "a,,b," gives [a, "", b, ""] and every empty
      // position keeps its place.
      for (String item : text.split(",", -1)) {
        items.add(item.trim());
      }
    }
    return items;
  }
}
