package com.gardaria.zaldalix.dressing.provider;

import dressing.model.DesignObject3D;
import dressing.model.MechanicDesignCreator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.eclipse.emf.ecore.util.EcoreUtil;

import param.MechanicDesign;

/** the preview of a library design: the design object built from a copy of it, with its size */
public class PreviewModelProvider {

	private static PreviewModelProvider provider;

	public static synchronized PreviewModelProvider getProvider() {
		if (provider == null)
			provider = new PreviewModelProvider();
		return provider;
	}

	/** "value": the design object built from the design, "size": width, height, depth in metres */
	public Map<String, Object> getOrCreatePreviewPath(MechanicDesign design) throws IOException, XMLStreamException {
		Map<String, Object> property = new HashMap<>();
		try {
			DesignObject3D object = MechanicDesignCreator.getInstance().constructObject(EcoreUtil.copy(design));
			property.put("value", object);
			property.put("size", new float[] { (float) object.getLongeurext() / 1000f,
					(float) object.getHauteurext() / 1000f, (float) object.getProfondeurext() / 1000f });
		} catch (Exception e) {
			throw new IOException("design not built: " + design.getName(), e);
		}
		return property;
	}
}
