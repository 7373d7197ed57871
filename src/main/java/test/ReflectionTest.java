/*
 * Opens a fixed local file and passes its stream, with a null second argument, to the XML mapper
 * returned by MapperProvider, printing any I/O error.
 */
package test;

import dressing.model.persistence.mappers.MapperProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ReflectionTest {
	private int id=4;
	public String name="public field";
	boolean pojo=false;
	protected String prot="proteceted field";
	public static void main(String... strings) {
		String path="C:\\Users\\someuser\\OneDrive\\Bureau\\map.log";
		try {
			FileInputStream fis=new FileInputStream(path);
			MapperProvider.getXmlMapper().fromXml(fis, null);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first, or
			// the later catch would not compile.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
