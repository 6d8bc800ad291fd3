/*
 * Hooks attribute decoration into the agent. On start it registers hot configuration properties
 * and loads the decoration configuration. It also subscribes itself to transaction trace events
 * and starts one daemon thread that reports attributes on a fixed period. Each qualifying trace
 * event passes through noticeEvent into the shared AttributeDecorationConfiguration, which adds
 * manifest and application attributes for the event's application and for the catch-all key "all".
 * A server connection observer raises and lowers the report helper's connection flag, which
 * reports wait on. A static enable flag gates the periodic run, and stopService shuts the thread
 * down and empties the configuration collections.
 */
package com.ca.apm.agent.attribute.extension.services;

import com.ca.agent.attribute.extension.config.AttributeDecorationConfiguration;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationReportUtil;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.IEventListener;
import com.wily.introscope.agent.connection.IServerConnectionNotification;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.BooleanConfigurationProperty;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.LongConfigurationProperty;
import com.wily.util.properties.hot.StringListConfigurationProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dynamic agent service that decorates transaction events with configured attributes
 * and reports the attributes on a fixed interval.
 */
public class AttributeDecoratorService implements IDynamicService, IEventListener, Runnable {

    /**
     * Standard property for enabling/disabling extension behavior.
     */
    public static final String KENABLE_ATTRIBUTE_EXTENSION = "introscope.agent.enable.extension";
    
    /**
     * Standard property to get the json file name which contains source id and respective config file names
     */
    public static final String KJSON_FILE_NAME = "introscope.agent.jsonFileName";

    /**
     * Default property to set Force report interval to report set of attributes on fixed frequency.
     */
    public static final String KFORCE_REPORT_INTERVAL = "introscope.agent.forceReportInterval.configuration";
    
    /**
     * Hot property key for the boolean flag whose setter turns the file monitor on or off; it is
     * registered only after the configuration has been loaded.
     */
    private static final String FILE_CHANGE_NOTIFICATION_FLAG = "introscope.agent.file.monitor.service.flag";

    /**
     * Prefix used in this class's log messages.
     */
    private static String className = "AttributeDecoratorService";

    /**
     * Default force report interval in minutes; the interval setter converts it, e.g. 240 *
     * ONE_MINUTE = 14,400,000 ms, four hours between periodic reports.
     */
    private static final long FORCE_REPORT_INTERVAL = 240L;
    private static final long ONE_MINUTE = 1 * 60 * 1000; // In Milliseconds.
    /**
     * Static, so one value is shared by every instance; the report helper clears it after a 4xx
     * answer, and from then on run() skips reporting although the schedule keeps firing.
     */
    private static boolean kEnableFeature = true;
    private String jsonFileName;
    private IModuleFeedbackChannel log;
    private IAgent fAgent;
    private ScheduledExecutorService ses;
    private static Module sModule = AttributeDecorationUtil.getModule();
    /**
     * Period in milliseconds for the scheduled run; only the interval property's setter assigns
     * it, so it must hold a value before the schedule is created, otherwise unboxing it fails
     * inside the try block.
     */
    private Long forceReportInterval;
    private AttributeDecorationConfiguration attributeDecorationConfig;
    private AttributeDecorationReportUtil attributeDecorationReportUtil;

    @Override
    public void IAgentService_startService(final IAgent agent, final Map parameterMap) throws Exception {
        
        // The logger and both helpers are created first because the property setters registered
        // below use them.
        log = AttributeDecorationUtil.getLogger();
        fAgent = agent;
        attributeDecorationConfig = new AttributeDecorationConfiguration(fAgent);
        attributeDecorationReportUtil = new AttributeDecorationReportUtil(fAgent);

        ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

        configManager.add(new LongConfigurationProperty(KFORCE_REPORT_INTERVAL, FORCE_REPORT_INTERVAL, "Force Report Interval Attribute", null , true,
                false, log, sModule, fAgent.IAgent_getStringLocalizer()) {
            @Override
            public void set(Object value) {
                // Minutes are turned into milliseconds; a value whose text is not a number makes
                // parseLong throw out of the setter.
                forceReportInterval = Long.parseLong(value.toString()) * ONE_MINUTE;
            }
        });
                
        configManager.add(new StringListConfigurationProperty(KJSON_FILE_NAME, new ArrayList<String>(), "JSON file name",null,true, false, log,
                sModule, fAgent.IAgent_getStringLocalizer()) {
            @Override
            public void set(Object value) {
                // Only the first list entry is used; a null or empty list keeps the previous file
                // name and triggers no report.
                List<String> valueList = (List<String>) value;
                if (valueList != null && !valueList.isEmpty()) {
                    jsonFileName = valueList.get(0);
                    attributeDecorationConfig.setJsonFileName(jsonFileName);
                    // The new file name is handed to the configuration, which is then asked to
                    // report for the change.
                    attributeDecorationConfig.reportAttributesOnChange();
                }
            }
        });        

        try {
            attributeDecorationConfig.initializeProperties();
            // The service is registered for trace events before the configuration is loaded, so
            // events arriving in between are decorated with whatever the configuration held at
            // that moment.
            agent.addTransactionTraceEventPostProcessor(this);
            attributeDecorationConfig.loadAndUpdateConfiguration();
            // Registered after loadAndUpdateConfiguration, so its setter starts or stops the file
            // monitor against a configuration that is already loaded.
            configManager.add(new BooleanConfigurationProperty(FILE_CHANGE_NOTIFICATION_FLAG, Boolean.TRUE,
                    "Flag to enable/disable File Monitor service", true, false, log, sModule,
                    fAgent.IAgent_getStringLocalizer()) {
                @Override
                public void set(Object newFileMonitorServiceVal) {
                    attributeDecorationConfig.setFileMonitorService((Boolean) newFileMonitorServiceVal);
                    attributeDecorationConfig.checkAndStartMonitorService();
                }
            });
            registerObserverForEM();
            // One worker thread from the factory below, so periodic runs never overlap.
            ses = new ScheduledThreadPoolExecutor(1, new AttributeDecorationServiceThreadFactory());
            // An initial delay of 0 runs the first report at once; scheduleAtFixedRate rejects a
            // non-positive period with IllegalArgumentException, which the catch below logs.
            ses.scheduleAtFixedRate(this, 0, forceReportInterval, TimeUnit.MILLISECONDS);
            
        } catch (Exception e) {
            // Start failures are logged and not rethrown; anything registered before the failure
            // stays registered, and ses may remain null, which stopService checks.
            log.error(sModule, className+":Attribute Extension processeing error");
            log.debug(e);
        }
    }    

    /**
     * Creates the scheduler's threads in the security manager's thread group, or else the creating
     * thread's group. Threads are named with a counter starting at 1, run at normal priority and
     * are daemons, so they never keep the JVM alive.
     */
    private static class AttributeDecorationServiceThreadFactory implements ThreadFactory {
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);

        AttributeDecorationServiceThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup()
                    : Thread.currentThread().getThreadGroup();
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the stack size to the JVM.
            Thread t = new Thread(group, r, "Agent Attribute Decorator Service "
                    + threadNumber.getAndIncrement(), 0);
            t.setDaemon(true);
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }    

    public AttributeDecorationConfiguration getAttributeDecorationConfig() {
        return attributeDecorationConfig;
    }

    public void setAttributeDecorationConfig(AttributeDecorationConfiguration attrConfig) {
        this.attributeDecorationConfig = attrConfig;
    }

    /**
     * Static setter through which the report helper turns off periodic reporting for the whole
     * process.
     */
    public static void setKEnableFeature(boolean val) {
        kEnableFeature = val;
    }

    /**
     * Adds a server connection observer.
     */
    private void registerObserverForEM() {
        // Without a server connection manager no observer is registered, and the helper's
        // connection flag keeps its initial value.
        final IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();

        if (manager != null) {
            manager.addConnectionObserver(new IServerConnectionNotification() {

                @Override
                public void connectionUp() {
                    // Only when the manager allows sending data is the old-attribute collection
                    // cleared and the flag raised; a report blocked in the helper's wait loop
                    // notices it at its next check, within 30 seconds.
                    if (manager.shouldSendData()) {
                        attributeDecorationConfig.getOldAttributes().clear();
                        attributeDecorationReportUtil.setEmStatus(true);
                    }
                }

                @Override
                public void connectionDown() {
                    // Lowering the flag makes later reports wait up to ten 30-second sleeps for
                    // the connection.
                    attributeDecorationReportUtil.setEmStatus(false);
                }
            });
        }
    }    

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_stopService(IAgent agent) throws Exception {
        // Removing the periodic thread, which a start that failed never made.
        if (ses != null) {
            ses.shutdown();
            // Gives a run in progress 100 ms to finish before shutdownNow interrupts it.
            ses.awaitTermination(100, TimeUnit.MILLISECONDS);
            ses.shutdownNow();
        }

        // Clear all the configuration collections in stop service.
        attributeDecorationConfig.getSystemPropertiesWhiteList().clear();
        attributeDecorationConfig.getEnvironmentVariablesWhiteList().clear();
        attributeDecorationConfig.getExternalFilesConfiguration().clear();
        attributeDecorationConfig.getSfcList().clear();
        attributeDecorationConfig.getOldAttributes().clear();
        attributeDecorationConfig.getAttributes().clear();
        attributeDecorationConfig.getExternalFileAttributeValuesMap().clear();
        attributeDecorationConfig.getStaticAttributeConfiguration().clear();
        attributeDecorationConfig.getSfcValueMap().clear();

        // Stops the monitors that were started: a monitor that is not running throws on stop.
        attributeDecorationConfig.setFileMonitorService(false);
        attributeDecorationConfig.checkAndStartMonitorService();
        log.debug(sModule,className+":Agent Attribute Decoration  field extension, has been stopped.");
    }

    /**
     * Only frontend, backend, servlet and server-side web service components are decorated; other
     * trace components pass through untouched.
     */
    public void noticeEvent(TransactionComponentData event) {
        String resource = event.getResource();
        if (resource.startsWith("Frontend") || resource.startsWith("Backend") || event.isServlet()
                || resource.startsWith("WebServices|Server|")) {
            Map<?, ?> parameters = event.getParameters();
            // Application-specific attributes apply only when the event carries an "Application
            // Name" parameter, while the "all" configuration below applies either way.
            String appName = (String) parameters.get("Application Name");
            if (appName != null) {
                attributeDecorationConfig.populateMaifestAttributes(appName, event);
                attributeDecorationConfig.populateAppAttributes(appName, event);
            }
            checkForAllAppNames(event);
        }
    }

    /**
     * Checks the manifest and application attribute configuration for the application name "all"
     * 
     * @param event -{@link TransactionComponentData}
     */
    private void checkForAllAppNames(TransactionComponentData event) {
        // When "all" is a key, the "all" attributes are populated once per key in the manifest
        // map, and the loop variable only feeds the debug text; e.g. keys "all" and "shop" give
        // two populate calls for "all".
        if (attributeDecorationConfig.getManifestAttributes().containsKey("all")) {
            for (String application : attributeDecorationConfig.getManifestAttributes().keySet()) {
                // Populate the attributes configured for "all"
                if (AttributeDecorationUtil.getLogger().isDebugEnabled(AttributeDecorationUtil.getModule())) {
                    log.debug(AttributeDecorationUtil.getModule(),
                            "Manifest Config are decorated for application:" + application);
                }
                attributeDecorationConfig.populateMaifestAttributes("all", event);
            }
        }
        // Same pattern for the application attribute map: one populate call for "all" per key
        // present.
        if (attributeDecorationConfig.getApplicationAttributesValuesMap().containsKey("all")) {
            for (String application : attributeDecorationConfig.getApplicationAttributesValuesMap().keySet()) {
                // Populate the attributes configured for "all"
                if (AttributeDecorationUtil.getLogger().isDebugEnabled(AttributeDecorationUtil.getModule())) {
                    log.debug(AttributeDecorationUtil.getModule(),
                            "App Config are decorated for application:" + application);
                }
                attributeDecorationConfig.populateAppAttributes("all", event);
            }
        }
    } 

    
    /**
     * Runs on the scheduler thread each period; once the static flag is false it does nothing, but
     * it stays scheduled until stopService.
     */
    public void run() {
        if (kEnableFeature) {
            AttributeDecorationUtil.logDebug(sModule, className+":Run method invokation at "
                    + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()));
            attributeDecorationConfig.reportAttributesOnFiexdInterval();

        }
    }
}
