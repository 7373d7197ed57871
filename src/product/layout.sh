#!/usr/bin/env bash
# Lays out the runnable program in product/: plugins/ (the OSGi bundles, the re-wrapped Batik and jxpath,
# the program's bundle), configuration/config.ini and the workspace (copied once; the user's data then stays).
set -euo pipefail
root=$1
target=$root/target
product=$root/product
cd "$target/wrap"
cp "$root"/src/product/wrap/*.bnd .
for bnd in *.bnd; do
	java -jar biz.aQute.bnd.jar do -o "$target/plugins/${bnd%.bnd}.jar" "$bnd" >/dev/null
done
rm -rf "$product/plugins" "$product/configuration"
mkdir -p "$product/configuration"
cp -r "$target/plugins" "$product/plugins"
cp "$target"/zaldalix-*.jar "$product/plugins/"
cp "$root/src/product/zaldalix.sh" "$product/"
cp "$target"/launcher/org.eclipse.equinox.launcher-*.jar "$product/launcher.jar"
[ -d "$product/workspace" ] || cp -r "$root/workspace" "$product/workspace" 2>/dev/null || mkdir -p "$product/workspace"
# the renderer stand-in where WorkspaceConfiguration.MONKEY_ENGINE points, at every build
install -D -m 755 "$root/stubs/engine/MonkeyEngine.exe" "$product/workspace/app/engine/MonkeyEngine.exe"
# the resize tools' stand-ins where WorkspaceConfiguration.RESIZE_TOOLS points, at every build
mkdir -p "$product/workspace/app/resize"
install -m 755 "$root"/stubs/resize/*.exe "$product/workspace/app/resize/"
cd "$product/plugins"
bundles=""
for jar in *.jar; do
	case "$jar" in
		org.eclipse.osgi-*) continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start="@2:start" ;;
		org.eclipse.core.runtime-*) start="@start" ;;
		*) start="" ;;
	esac
	bundles="$bundles,reference:file:$jar$start"
done
cat > "$product/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.e4.ui.workbench.swt.E4Application
osgi.instance.area=@config.dir/../instance
osgi.user.area=@config.dir/../user
osgi.clean=true
org.osgi.framework.bootdelegation=sun.awt.*
INI
