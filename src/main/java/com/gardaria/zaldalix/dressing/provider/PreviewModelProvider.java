package com.gardaria.zaldalix.dressing.provider;

import dressing.config.WorkspaceConfiguration;
import dressing.model.DesignObject3D;
import dressing.model.MechanicDesignCreator;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import param.MechanicDesign;

/** the preview of a library design: a copy of the design written once in the previews folder, with its size */
public class PreviewModelProvider {

	private static PreviewModelProvider provider;

	public static synchronized PreviewModelProvider getProvider() {
		if (provider == null)
			provider = new PreviewModelProvider();
		return provider;
	}

	/** "value": the preview file, "size": width, height, depth in metres */
	public Map<String, Object> getOrCreatePreviewPath(MechanicDesign design) throws IOException, XMLStreamException {
		String id = design.getModelId() != null ? design.getModelId().toString() : design.getName();
		File file = new File(WorkspaceConfiguration.TMP_FOLDER + File.separator + "previews", id + ".xmi");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			Resource resource = new XMIResourceImpl(URI.createFileURI(file.getAbsolutePath()));
			resource.getContents().add(EcoreUtil.copy(design));
			resource.save(Collections.emptyMap());
		}
		Map<String, Object> property = new HashMap<>();
		property.put("value", file.getAbsolutePath());
		try {
			DesignObject3D object = MechanicDesignCreator.getInstance().constructObject(EcoreUtil.copy(design));
			property.put("size", new float[] { (float) object.getLongeurext() / 1000f,
					(float) object.getHauteurext() / 1000f, (float) object.getProfondeurext() / 1000f });
		} catch (Exception e) {
			throw new IOException("design not built: " + design.getName(), e);
		}
		return property;
	}
}
