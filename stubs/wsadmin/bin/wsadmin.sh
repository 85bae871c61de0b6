#!/bin/sh
# Stand-in for WebSphere's wsadmin tool: runs wsadmin.py, beside this file, with the Jython
# interpreter that the project's Maven build fetches (or the jar that JYTHON_JAR names).
exec java -jar "${JYTHON_JAR:-$HOME/.m2/repository/org/python/jython-standalone/2.7.4/jython-standalone-2.7.4.jar}" \
	"$(dirname "$0")/wsadmin.py" "$@"
