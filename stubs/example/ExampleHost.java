package example;

import com.ca.apm.agent.attribute.extension.services.AttributeDecoratorService;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Stand-in for the program that loads the extension: it starts the stand-in agent over the profile
 * named by its argument and, unless the profile sets introscope.agent.enable.extension=false, the
 * extension. Then it reads commands from standard input:
 * "event <resource> [application name]" hands a transaction event to the extension and prints its
 * parameters; "set <property>=<value>" changes an agent property; "stop", or the end of input,
 * stops the extension.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        StandInAgent agent = new StandInAgent(args[0]);
        AttributeDecoratorService service = null;
        if (!"false".equalsIgnoreCase(agent.IAgent_getIndexedProperties()
                .getProperty(AttributeDecoratorService.KENABLE_ATTRIBUTE_EXTENSION, "true").trim())) {
            service = new AttributeDecoratorService();
            service.IAgentService_startService(agent, new HashMap<String, String>());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("event") && words.length > 1) {
                TransactionComponentData event = new TransactionComponentData(words[1]);
                if (words.length > 2) {
                    event.setParameterValue("Application Name", words[2]);
                }
                agent.deliver(event);
                System.out.println(words[1] + " " + event.getParameters());
            } else if (words[0].equals("set") && line.contains("=")) {
                String setting = line.trim().substring(3).trim();
                int equals = setting.indexOf('=');
                agent.IAgent_getConfigurationManager().setProperty(setting.substring(0, equals).trim(),
                        setting.substring(equals + 1).trim());
            } else if (!line.trim().isEmpty()) {
                System.out.println("commands: event <resource> [application name] | set <property>=<value> | stop");
            }
        }
        if (service != null) {
            service.IAgentService_stopService(agent);
        }
    }
}
