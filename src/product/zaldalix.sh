#!/usr/bin/env bash
# Starts ZaldaLix from the folder laid out by the build (product/). The Equinox launcher ends the process when the
# workbench closes.
cd "$(dirname "$0")"
mkdir -p home
exec java -Declipse.e4.inject.javax.warning=false -Duser.home="$PWD/home" -Dzaldalix.workspace="$PWD/workspace" \
	-Dosgi.framework="file:$PWD/plugins/org.eclipse.osgi-3.21.0.jar" -jar launcher.jar \
	-configuration configuration -application org.eclipse.e4.ui.workbench.swt.E4Application \
	-applicationXMI zaldalix/Application.e4xmi -clearPersistedState -consoleLog -nosplash "$@"
