#!/bin/bash
# Starts an Eclipse 4.31 IDE workbench, made of jars from Maven Central, with the stand-in CDT
# (stubs/) and the OpenRTOS viewer plug-in, on the firmware stubs/target/fw.elf.
# Usage, from anywhere: bash workbench/start.sh    (headless: xvfb-run -a bash workbench/start.sh)
set -e
W=$(cd "$(dirname "$0")" && pwd); R=$(dirname "$W"); T=$W/target; P=$T/plugins; C=$T/configuration
mvn -q -B -f "$R/stubs/pom.xml" install -DskipTests
mvn -q -B -f "$R/pom.xml" install -DskipTests
rm -rf "$P"; mvn -q -B -f "$W/pom.xml" package

# Jars without OSGi headers become bundles: wrap JAR BSN VERSION
wrap() {
	printf 'Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' "$3" >"$T/wrap.bnd"
	java -jar "$T/bnd.jar" wrap -f -b "$2" -v "$3" -p "$T/wrap.bnd" -o "$P/$2-$3.jar" "$P/$1"
	rm "$P/$1"
}
for s in constants css i18n util; do wrap batik-$s-1.17.jar org.apache.batik.$s 1.17.0; done
wrap xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0
wrap xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.0
wrap commons-logging-1.0.4.jar org.apache.commons.logging 1.0.4
wrap commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0

# config.ini lists every bundle but the framework and the launcher; the rest of the folder is a cache
rm -rf "$C"; mkdir -p "$C"
for j in "$P"/*.jar; do
	case $(basename "$j") in
	org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
	org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s=@2:start ;;
	org.eclipse.core.runtime-*) s=@start ;;
	*) s= ;;
	esac
	B="${B:+$B,}reference:file:$j$s"
done
cat >"$C/config.ini" <<INI
osgi.bundles=$B
osgi.framework=file:$(ls "$P"/org.eclipse.osgi-*.jar)
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

exec java -Dopenrtos.elf="$R/stubs/target/fw.elf" -jar "$P"/org.eclipse.equinox.launcher-*.jar \
	-configuration "file:$C/" -data "$T/workspace" -nosplash -consoleLog
