package com.ca.apm.agent.attribute.extension.util;

import com.ca.agent.attribute.extension.config.AttributeDecorationConfigFromProperties;
import com.ca.apm.agent.attribute.extension.model.StaticAttributeConfiguration;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.util.feedback.ApplicationFeedback;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for doing some common operations.
 * 
 */
public class AttributeDecorationUtil {
	private AttributeDecorationUtil() {
		// do nothing
	}

	// Characters ( ) \ / $ { } * = & ^ : | that are replaced by escapeString
	private static final String INVALID_CHARACTER_REGEX = "[()\\\\/${}*=&^:|]";
	
	private static final int ESCAPED_STRING_LENGTH = 128;

	private static IModuleFeedbackChannel logger = null;
	private static Module sModule = new Module("AttributeDecoration");
	private static JsonParser parser = new JsonParser();
    private static Map<String, String> jsonMap = new HashMap<String, String>();

	private static Gson gsonInstance;

	private static GsonBuilder builder = new GsonBuilder();
	private static Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");

	private static Boolean isTestAgent=false;

	/**
	 * The adapter has to be registered before create(), because the Gson built here is created
	 * only once and later builder changes do not reach it.
	 */
	private static Gson getGsonInstance() {
		if (gsonInstance == null) {
			builder.registerTypeAdapter(StaticAttributeConfiguration.class, new StaticAttributeCfgDeserializer());
			gsonInstance = builder.create();
		}
		return gsonInstance;
	}

	public static Module getModule() {
		return sModule;
	}

	/**
	 * The logger is looked up again on every call. When the test flag is set or no agent is
	 * present, a standalone ApplicationFeedback is used instead.
	 */
	public static IModuleFeedbackChannel getLogger() {
		try {
			if (Boolean.FALSE.equals(isTestAgent)&& AgentShim.getAgent()!=null) {
				logger = AgentShim.getAgent().IAgent_getModuleFeedback();
			} else {
				logger = new ApplicationFeedback("Attribute Decoration Junit Testing");
			}
		} catch (AgentNotAvailableException e) {
			// No agent is present, so the standalone feedback is used here too.
			logger = new ApplicationFeedback("Attribute Decoration Junit Testing");
			logger.error("Failed to get agent in AttributeDecorationUtil");
		}
		return logger;
	}

	public static Boolean getIsTestAgent() {
		return isTestAgent;
	}

	public static void setIsTestAgent(Boolean isTestAgent) {
		AttributeDecorationUtil.isTestAgent = isTestAgent;
	}

	/**
	 * Generic method to map a json string to the pojo.
	 * 
	 * @param json
	 *            json string
	 * @param className
	 *            class name
	 * @return pojo object
	 */
	public static <T> T fromJSON(String json, Class<T> className) {
		return getGsonInstance().fromJson(json, className);
	}

	/**
	 * Generic method to map a json Reader to the pojo.
	 * 
	 * @param reader
	 *            json reader
	 * @param className
	 *            class name
	 * @return pojo object
	 */
	public static <T> T fromJSON(Reader reader, Class<T> className) {
		return getGsonInstance().fromJson(reader, className);
	}

	/**
	 * Converts a pojo to json string.
	 * 
	 * @return json string.
	 */
	public static String toJSON(Object atcAttribute) {
		return getGsonInstance().toJson(atcAttribute);
	}

	/**
	 * Generic method to return the json FileReader.
	 * 
	 * @param jsonFileName
	 *            json file
	 * @return FileReader object
	 */
	public static Reader fileReader(String jsonFileName) throws FileNotFoundException {
		return new FileReader(jsonFileName);
	}

	/**
	 * Replaces invalid characters with "_" and truncates the result to ESCAPED_STRING_LENGTH characters.
	 * 
	 * @param unescapedString
	 *            string to escape
	 * @return escapedString, empty if the input is null
	 */
	public static String escapeString(String unescapedString) {
		String escapedString = "";
		if (null != unescapedString) {
			// Each invalid character becomes exactly one underscore, so the length does not change
			// before truncation.
			escapedString = unescapedString.replaceAll(INVALID_CHARACTER_REGEX, "_");
			if (escapedString.length() > ESCAPED_STRING_LENGTH) {
				// A 200-character input comes back as its first 128 characters after replacement.
				return escapedString.substring(0, ESCAPED_STRING_LENGTH);
			}
		}
		return escapedString;
	}

	public static void logDebug(final Module sModule, final String debugMsg) {
		if (getLogger().isDebugEnabled(sModule)) {
			getLogger().debug(debugMsg);
		}
	}

	public static boolean isNullOrEmpty(String s) {
		// A string of only whitespace counts as empty.
		return s == null || s.trim().isEmpty();
	}
	
	/**
	 * Read the JSON file.
	 * @param file
	 *            path of the json file
	 * @return flattened key/value map, or null if the file is empty or cannot be read
	 */
	public static synchronized Map<String, String> readgson(String file) {
		// Use JSON parser to parse the JSON from the file
		FileReader fileReader = null;
		Map<String, String> map = null;
		try {
			logDebug(sModule, "Reading JSON file:" + file);
			fileReader = new FileReader(file);
			// convert json text file into JsonObject using GSON's json parser
			JsonObject object = (JsonObject) parser.parse(fileReader);
			Set<Entry<String, JsonElement>> keys = object.entrySet();
			if (keys.isEmpty()) {
				getLogger().error(sModule, "Empty JSON Object");
			} else {
				// jsonMap is a single static map shared by every read. It is cleared once here,
				// and then every recursive call adds to it. A copy is returned, so the next
				// readgson call does not clear what an earlier caller got back.
				jsonMap.clear();
				map = new HashMap<String, String>(parseUnknownJsonFormat(keys));
				logDebug(sModule,"Json to Map : " + map);
			}
		} catch (JsonSyntaxException | ClassCastException ex) {
			 // An empty file or a top-level array is not a JSON object either.
			 getLogger().error(sModule,"Not a valid json file:"+ex.getMessage());
		}catch (IOException ex) {
			 getLogger().error(sModule,"Input File Does not Exists."+ex.getMessage());
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
			} catch (IOException ex) {
				// nothing more to release
			}
		}
		// This stays null when the object is empty, the file is empty or not a JSON object, the
		// JSON is invalid or the file cannot be opened.
		return map;
	}
	
	/**
	 * Returns the Map corresponding to the specified JSON Object
	 * @param keys
	 *            entries of the JSON Object
	 * @return flattened key/value map
	 */
	public static Map<String, String> parseUnknownJsonFormat(Set<Entry<String, JsonElement>> keys) {
		for (Entry<String, JsonElement> entry : keys) {
            String keyEntry = entry.getKey();
            logDebug(sModule,keyEntry + " : ");
            JsonElement valuesEntry = entry.getValue();
            if (valuesEntry.isJsonNull()) {
            	logDebug(sModule,"Values:" + valuesEntry);
                // JsonNull has no string value: the key is kept with the text "null".
                jsonMap.put(keyEntry, valuesEntry.toString());
            } else if (valuesEntry.isJsonPrimitive()) {
            	logDebug(sModule,"Primitive Value:" + valuesEntry);
                jsonMap.put(keyEntry, valuesEntry.getAsString());
            } else if (valuesEntry.isJsonArray()) {
                JsonArray array =  valuesEntry.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    addJsonArrayElementsToMap(array, jsonMap, keyEntry);
                }
            } else if (valuesEntry.isJsonObject()) {
                JsonObject obj = (JsonObject) parser.parse(valuesEntry.toString());
                Set<Entry<String, JsonElement>> objKey = obj.entrySet();
                // Keys inside nested objects are stored without their parent's name. A later
                // duplicate key overwrites an earlier one, so {"a":{"b":1},"b":2} yields b=2.
                parseUnknownJsonFormat(objKey);
            }
        }
		return jsonMap;
	}
	 
	/**
	 * Read the JSON Array and adds the same to the map with "-" and number.
	 * @param array
	 * @param jsonMap
	 * @param keyEntry
	 */
	private static void addJsonArrayElementsToMap(JsonArray array, Map<String, String> jsonMap, String keyEntry) {
		for (int i = 0; i < array.size(); i++) {
		    if (array.get(i) != null && array.get(i).isJsonObject()) {
		    	JsonObject obj = array.get(i).getAsJsonObject();
		    	if (obj != null) {
		    		// Object elements are flattened into the same map as the top-level keys, with
		    		// no array prefix.
		    		parseUnknownJsonFormat(obj.entrySet());
		    	}
		    }
		    if (array.get(i) != null && array.get(i).isJsonPrimitive()) {
		         // Primitive array elements are keyed as name plus "-" plus their position, so
		         // "tags":["x","y"] gives tags-0=x and tags-1=y. The index counts every element,
		         // including objects, so {"t":[{"k":1},"y"]} gives k=1 and t-1=y, with no t-0.
		         jsonMap.put(keyEntry + "-" + i, array.get(i).getAsString());
		    }
		}
	}
	
	/**
	 * Checks whether the property value contains any character other than letters and digits.
	 * @param propertyValue
	 *            value to check
	 * @return true if a non-alphanumeric character is found
	 */
	public static Boolean checkIfContainsDelimeter(String propertyValue) {
		Matcher matcher = pattern.matcher(propertyValue);
		// This is true if at least one character is not an ASCII letter or digit. "abc1" and ""
		// give false, while "a.b" and "a b" give true.
		return matcher.find();
	}
	/**
	 * Method to check whether number of properties and number of configuration match 
	 * @param configSize
	 * @param propertySize
	 * @param message
	 *            warning logged when the numbers differ
	 * @return true if the numbers differ
	 */
	public static Boolean checkIfEqualsNumberOfPropertiesAreConfigured(int configSize,int propertySize,String message){
		// A true result means the two counts differ, not that the properties are configured.
		Boolean countsDiffer = configSize != propertySize;
		// This note is logged whenever no properties are configured and an external JSON file
		// exists, whether or not the counts match.
		if(propertySize == 0 && Boolean.TRUE.equals(AttributeDecorationConfigFromProperties.getExternalJsonFileExists())){
			logger.warn(sModule,"For Json Files no need to configure advance section");
		}
    	if (Boolean.TRUE.equals(countsDiffer)) {
    		logger.warn(sModule,message);
    	}
		return countsDiffer;
	}
}
