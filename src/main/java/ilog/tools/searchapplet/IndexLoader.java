/*
 * Copies each named file of a Lucene index from a base URL into a new RAMDirectory, 8 KB at a
 * time, and returns it; a null name list throws an IOException.
 */
package ilog.tools.searchapplet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;

/**
 * Reads the files of a Lucene index over the network into memory.
 */
public class IndexLoader {

	public static RAMDirectory load(URL indexUrl, List indexFiles) throws IOException {
		if (indexFiles == null) {
			throw new IOException("the list of index files (indexfiles.txt) is missing");
		}
		RAMDirectory directory = new RAMDirectory();
		byte[] buffer = new byte[8192];
		for (int i = 0; i < indexFiles.size(); i++) {
			String name = (String) indexFiles.get(i);
			// Names resolve against indexUrl, which must end in a slash for them to land inside
			// its folder.
			InputStream in = new URL(indexUrl, name).openStream();
			IndexOutput out = directory.createOutput(name);
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.writeBytes(buffer, count);
			}
			out.close();
			in.close();
		}
		return directory;
	}

}
