# Sample profile for the stand-in agent (stubs/). Run the example host from the project's folder:
# names of the JSON file and sentinel files are taken from there, and external and manifest file
# names from this folder.

# Stand-in agent: the server stand-in's address on this machine, and the process and agent names.
standin.server.url=http://localhost:8081
standin.process.name=OrdersProcess
standin.agent.name=SampleAgent

introscope.agent.enable.extension=true
introscope.agent.jsonFileName=sample/attributes.json
introscope.agent.forceReportInterval.configuration=5
introscope.agent.file.monitor.service.flag=true

# Attributes from the agent properties; they are merged with those of the JSON file.
introscope.agent.system.properties=java.version
introscope.agent.environment.properties=HOME
introscope.agent.static.attributes=team:payments,team:billing,tier:gold

introscope.agent.externalfile.names=build.properties
introscope.agent.externalfile.delimiters=:
introscope.agent.externalfile.prefixes=build
introscope.agent.externalfile.excludesuffixes=.secret

introscope.agent.sentinelfile.names=sample/maintenance.flag
introscope.agent.sentinelfile.attributes=maintenance
introscope.agent.sentinelfile.valuesiffound=on
introscope.agent.sentinelfile.valuesifnotfound=off
introscope.agent.sentinelfile.setvaluesifnotfound=true

introscope.agent.application.names=Orders,all
introscope.agent.application.attribute.names=owner,region
introscope.agent.application.attribute.values=orders-team,eu-west

# The jar that the build makes, whose manifest decorates the events of Orders.
introscope.agent.manifest.files=../target/attribute-decorator-extension-1.0.0.jar
introscope.agent.manifest.applications=Orders
