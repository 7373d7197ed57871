/*
 * Keeps PBR materials in an in-memory list, filled from the JSON array file named by
 * WorkspaceConfiguration.MATERIALS_FILE when the component is activated. refresh clears the list
 * and reloads it, and loading also registers each albedo map as a SceneTexture in ModelProvider.
 * The CRUD methods act only on the list, with the material name used as its id. create and update
 * set the dirty flag.
 */
package com.gardaria.zaldalix.repos;

import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import dressing.config.WorkspaceConfiguration;
import dressing.model.ModelProvider;
import dressing.ui.engine3d.SceneTexture;

import melrorio.shaders.PbrMaterial;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * immediate = false makes this a delayed component, so the file is read only once a consumer first
 * obtains the service.
 */
@Component(service=IPbrMaterialRepository.class,immediate = false)
public class FileSystemPbrMaterialRepository  implements IPbrMaterialRepository{

	/**
	 * getAll copies the list but not the materials, so callers share the stored objects.
	 */
	private List<PbrMaterial> materials;
	private boolean dirty;
	private String jsonFilePath;
	
	@Reference
	private IWorkerDispatcher  workerDispatcher;
	
	public FileSystemPbrMaterialRepository() {
		this.materials = new ArrayList<>();
	}

	/**
	 * Runs on activation and may be called again; clearing first stops a reload from duplicating
	 * every entry.
	 */
	@Activate
	public void refresh() {
		materials.clear();
	   this.loadMaterialsFromDisk();	
	}
	@Override
	public List<PbrMaterial> getAll() {
		return new ArrayList<>(materials);
		
	}

	@Override
	public Optional<PbrMaterial> getById(String id) {
		// Ids are names; if two materials share a name, the one earlier in the list is returned.
		return materials.stream().filter(mtl -> mtl.getName().equals(id)).findFirst();
	}

	@Override
	public PbrMaterial create(PbrMaterial entity) {
		// There is no duplicate check, so a second material with an existing name is appended
		// behind the first.
		materials.add(entity);
		this.setDirty(true);
		return entity;
	}

	@Override
	public PbrMaterial update(String id, PbrMaterial entity) {
		Optional<PbrMaterial> mtl = this.getById(id);
		if(mtl.isPresent()){
			  // The passed entity is applied to the stored instance rather than replacing it, so
			  // the list keeps the same object.
			  mtl.get().set(entity);
			  // the material is already in the list, only mark the repository as modified
			  this.setDirty(true);
			  return mtl.get();
		}
		// An unknown id returns null and nothing is added.
		return null;
	}

	@Override
	public boolean deleteById(String id) {
		
		// Removes every material with that name and returns true if at least one matched.
		return materials.removeIf(mtl -> mtl.getName().equals(id));
	}

	
	  private void loadMaterialsFromDisk() {
	        File jsonMtlFile = new File(WorkspaceConfiguration.MATERIALS_FILE);
	        FileInputStream fis;
	        try {
	            fis = new FileInputStream(jsonMtlFile);
	            long size = jsonMtlFile.length();
	            byte[] buffer = new byte[(int) size];
	            // Read the entire file content into the buffer
	            fis.read(buffer);
	            // Bytes are decoded with the platform default charset.
	            String string = new String(buffer);
	            JSONParser jsonParser = new JSONParser();
	            JSONArray jsonArray = (JSONArray) jsonParser.parse(string);
	            

	            for (int i = 0; i < jsonArray.size(); i++) {
	                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
	                String name = (String) jsonObject.get("name");
	                // A missing category makes valueOf throw NullPointerException, and an unknown
	                // one IllegalArgumentException. Neither is caught below, so loading stops at
	                // that entry and the exception leaves refresh.
	                SceneTexture.CATEGORY category = SceneTexture.CATEGORY.valueOf((String) jsonObject.get("category"));
	                
	                // Each map key is optional, and an absent key leaves that path unset; bump_map
	                // feeds the height map.
	                String albedoPath = (String) jsonObject.get("base_color_map");
	                String normalPath = (String) jsonObject.get("normal_map");
	                String roughnessPath = (String) jsonObject.get("roughness_map");
	                String metalnessPath = (String) jsonObject.get("metalness_map");
	                String aoPath = (String) jsonObject.get("ao_map");
	                String heightPath  = (String) jsonObject.get("bump_map");
	                
	                PbrMaterial mtl = new PbrMaterial(name);
	                mtl.setCategory(category);
	                if(albedoPath != null) {
	                	mtl.setAlbedoMapPath(albedoPath);
	                	// Of all the maps, only the albedo map is registered in ModelProvider,
	                	// keyed by its path and tagged with the material's category.
	                	SceneTexture sceneTexture = new SceneTexture(albedoPath);
	                	sceneTexture.setCategory(category);
	                	ModelProvider.addTexture(albedoPath,sceneTexture);
	                }
	                
	                if(normalPath != null) {
	                	mtl.setNormalMapPath(normalPath);
	                }
	                
	                if(heightPath != null) {
	                	mtl.setHeightMapPath(heightPath);
	                }
	                if(roughnessPath != null) {
	                	mtl.setRoughnessMapPath(roughnessPath);
	                }
	                if(metalnessPath != null) {
	                	mtl.setMetalnessMapPath(metalnessPath);
	                }
	                if(aoPath != null) {
	                	mtl.setAoMapPath(aoPath);
	                }
	               
	              // Floor, marble and wall materials tile, so both axes repeat; other categories
	              // keep the default wrap mode.
	              if(category == SceneTexture.CATEGORY.FLOOR || 
	            		  category == SceneTexture.CATEGORY.MARBLE || category == SceneTexture.CATEGORY.WALL) {
	            	  mtl.setWrapMode(PbrMaterial.WRAP_MODE.REPEAT, PbrMaterial.WRAP_MODE.REPEAT);
	              }
	                materials.add(mtl);

	            }
	        } catch (IOException | ParseException e) {
	            // Only printed: refresh returns normally, keeping any materials added before the
	            // failure.
	            e.printStackTrace();
	        }
	    }

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

}
