/*
 * Zips a fixed project folder with FileUtils.zipFolder and an ".xml" argument, saves the bytes as
 * archive23.zip in that same folder, and saves IOUtilities.hashBytes of the same bytes as
 * archive23.zip.sha.
 */
package dressing.io;

import com.gardaria.zaldalix.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;

public class test_2 {
	public static void main(String... args) {
		Path folder = Path.of("C:\\ProgramData\\supercad\\Data\\kitchen\\projects\\demo cuisine");
		try {
			byte[] bytes = FileUtils.zipFolder(folder,".xml");
			File file = folder.resolve("archive23.zip").toFile();
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.close();
			
			// The hash is taken from the in-memory bytes, not by reading the written file back.
			String hash = IOUtilities.hashBytes(bytes);
			File hashFile = folder.resolve("archive23.zip.sha").toFile();
			hashFile.createNewFile();
			fos = new FileOutputStream(hashFile);
			fos.write(hash.getBytes());
			fos.close();
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	
		
	}
}
