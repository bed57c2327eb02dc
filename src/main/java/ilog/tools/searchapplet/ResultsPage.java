package ilog.tools.searchapplet;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

/**
 * The HTML page that lists the hits of a search. SearchApplet keeps one instance and hands it the
 * hits of each search; the page shows the hits of the last search only.
 */
public class ResultsPage {

	public String outputDir = "";
	public String title;
	public String hitsNumberLabel;
	public Hits hits = null;
	public int newWindow = 1;

	public ResultsPage(String title, String hitsNumberLabel) {
		this.title = title;
		this.hitsNumberLabel = hitsNumberLabel;
	}

	/**
	 * Replaces the hits of the previous search; render() needs one call first, as hits starts
	 * null.
	 */
	public void addHits(Hits hits, int newWindow) {
		this.hits = hits;
		this.newWindow = newWindow;
	}

	public String render() throws IOException {
		// With a new window, links open in yet another one; otherwise in the window of the page.
		String target = "";
		if (this.newWindow == 1) {
			target = " target=\"_blank\"";
		}
		StringBuffer html = new StringBuffer();
		html.append("<html><head><title>" + this.title + "</title></head>\n<body>\n");
		html.append("<h1>" + this.title + "</h1>\n");
		// With the label "Number of hits:" and two hits, the line reads "Number of hits: 2".
		html.append("<p>" + this.hitsNumberLabel + " " + this.hits.length() + "</p>\n");
		for (int i = 0; i < this.hits.length(); i++) {
			Document doc = this.hits.doc(i);
			html.append("<p><a href=\"" + doc.get("url") + "\"" + target + ">" + doc.get("title") + "</a></p>\n");
		}
		// outputDir is put before search.html as is, so a non-empty value needs its trailing
		// slash.
		html.append("<p><a href=\"" + this.outputDir + "search.html\"" + target + ">Help</a></p>\n");
		html.append("</body></html>\n");
		return html.toString();
	}

}
