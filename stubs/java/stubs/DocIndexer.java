/*
 * Indexes every .html page of each docs subfolder, with its title element's text or file name as
 * title, tag-stripped text analyzed, and folder name as scope and sort key; then lists the index
 * folder's files in indexfiles.txt and the folder names, sorted, in primaryscopes.txt.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

/**
 * Stand-in for the documentation build's indexer, which makes the index that the search applet
 * loads. Each folder of the docs folder is a manual, each .html file in it one document.
 * Arguments: the docs folder, the index folder, and an analyzer class name (StandardAnalyzer if
 * none).
 */
public class DocIndexer {

	public static void main(String[] args) throws Exception {
		File docsDir = new File(args[0]);
		File indexDir = new File(args[1]);
		Analyzer analyzer = new StandardAnalyzer();
		if (args.length > 2) {
			analyzer = (Analyzer) Class.forName(args[2]).newInstance();
		}
		IndexWriter writer = new IndexWriter(FSDirectory.open(indexDir), analyzer, true,
			IndexWriter.MaxFieldLength.UNLIMITED);
		Pattern titlePattern = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
		String scopes = "";
		File[] manuals = docsDir.listFiles();
		Arrays.sort(manuals);
		for (int i = 0; i < manuals.length; i++) {
			String manual = manuals[i].getName();
			scopes += manual + "\n";
			String[] pages = manuals[i].list();
			Arrays.sort(pages);
			for (int j = 0; j < pages.length; j++) {
				if (!pages[j].endsWith(".html")) {
					continue;
				}
				String html = new String(Files.readAllBytes(new File(manuals[i], pages[j]).toPath()), "UTF-8");
				Matcher title = titlePattern.matcher(html);
				Document doc = new Document();
				doc.add(new Field("url", docsDir.getName() + "/" + manual + "/" + pages[j], Field.Store.YES, Field.Index.NO));
				doc.add(new Field("title", title.find() ? title.group(1).trim() : pages[j], Field.Store.YES, Field.Index.NO));
				doc.add(new Field("contents", html.replaceAll("<[^>]*>", " "), Field.Store.NO, Field.Index.ANALYZED));
				doc.add(new Field("scope", manual, Field.Store.NO, Field.Index.NOT_ANALYZED));
				doc.add(new Field("sort", manual, Field.Store.NO, Field.Index.NOT_ANALYZED));
				writer.addDocument(doc);
			}
		}
		writer.optimize();
		writer.close();
		String[] indexFiles = indexDir.list();
		Arrays.sort(indexFiles);
		write(new File(indexDir, "indexfiles.txt"), String.join("\n", indexFiles) + "\n");
		write(new File(indexDir, "primaryscopes.txt"), scopes);
	}

	public static void write(File file, String text) throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		out.write(text);
		out.close();
	}

}
