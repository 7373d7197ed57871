/*
 * Contract for converting objects to and from XML: implementers supply the stream-based write and
 * fromXml. The File overloads open a stream, delegate to those methods and close the stream in a
 * finally block, so it is closed even when mapping throws.
 */
package zaldalix.persistence.databinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

public interface Mapper {

    public void write(Object object, OutputStream out) throws XMLStreamException;
    
    public default void write(Object object, File file) throws XMLStreamException, IOException {
    	
    	FileOutputStream fos = new FileOutputStream(file);
    	try {
    		write(object, fos);
    	}finally{
    		fos.close();
    	}
    }
    
	public <T> T fromXml(InputStream is, Class<? extends T> bean) throws IOException;
	
	/**
	 * Any failure, including from opening the file, is rethrown unchanged; fis stays null only if
	 * opening failed, so close is skipped.
	 */
	public default <T> T fromXml(File file, Class<? extends T> bean) throws IOException {
		FileInputStream fis = null;
		 try {
			fis = new FileInputStream(file);
			return fromXml(fis,bean);
		} catch (Exception e) {
			throw e;
		}finally {
			if(fis !=null)
				fis.close();
		}

	}
    
}
