/*
 * Stand-in for WindowBuilder's org.eclipse.wb.swt.ResourceManager (no Maven Central artifact).
 * Adds to SWTResourceManager the images of a plug-in: looked up in the named OSGi bundle when it is
 * installed, else on the class path (the program's own resources). Cached like the others.
 * Only the members the project calls.
 */
package org.eclipse.wb.swt;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class ResourceManager extends SWTResourceManager {

	public static Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + ':' + path;
		Image image = images.get(key);
		if (image != null && !image.isDisposed()) {
			return image;
		}
		URL url = findResource(symbolicName, path);
		if (url == null) {
			return getMissingImage();
		}
		try (InputStream in = url.openStream()) {
			image = new Image(Display.getCurrent(), new ImageData(in));
		} catch (Exception e) {
			return getMissingImage();
		}
		images.put(key, image);
		return image;
	}

	private static URL findResource(String symbolicName, String path) {
		Bundle own = FrameworkUtil.getBundle(ResourceManager.class);
		BundleContext context = own != null ? own.getBundleContext() : null;
		if (context != null) {
			for (Bundle bundle : context.getBundles()) {
				if (symbolicName.equals(bundle.getSymbolicName())) {
					URL url = bundle.getEntry(path);
					if (url != null) {
						return url;
					}
				}
			}
		}
		return ResourceManager.class.getClassLoader().getResource(path);
	}
}
