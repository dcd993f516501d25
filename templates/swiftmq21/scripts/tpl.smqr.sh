#!/bin/sh
# Starts the queue-server router ${ROUTER_NAME} (port ${LISTEN_PORT}, administrator ${ADMIN_USER}).
# SWIFTMQ_CLASSPATH names the router's jars.
cd "`dirname "$0"`/.."
exec java -cp "$SWIFTMQ_CLASSPATH" com.swiftmq.Router conf/routerconfig.xml
