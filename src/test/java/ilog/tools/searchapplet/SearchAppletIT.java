/*
 * Drives the search applet as a user would: each test copies the built site to a temporary folder,
 * edits the applet parameters in its hosting page, opens it in an HtmlUnit WebClient through
 * BrowserHost and then types, clicks and ticks on the applet's AWT panel. Status lines are
 * collected, and the last HTML page reaching any window but the host one is kept with that
 * window's name, so tests assert on what the browser shows.
 */
package ilog.tools.searchapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.BrowserHost;
import stubs.DocIndexer;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.StatusHandler;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebWindowAdapter;
import com.gargoylesoftware.htmlunit.WebWindowEvent;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

/**
 * Each job of the applet, driven as a user does, in the hosting page of target/web in HtmlUnit.
 */
public class SearchAppletIT {

	/**
	 * site(SORT, SORT) leaves the hosting page as built, since this text replaces itself; other
	 * targets add or drop parameters beside it.
	 */
	public static final String SORT = "<param name=\"showsortcheckbox\" value=\"true\">";
	public static final String INDEX_DIR = "<param name=\"searchindexdir\" value=\"searchindex\">";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	public List clients = new ArrayList();
	public List statuses = new ArrayList();
	/**
	 * Set by open's window listener and cleared by enter and click, so shown() reports only a page
	 * that came for the latest action.
	 */
	public HtmlPage shownPage;
	public String shownWindow;
	/**
	 * Panel of the applet opened last; lookups search only its direct children.
	 */
	public Container panel;

	@After
	public void closeClients() {
		for (Iterator it = this.clients.iterator(); it.hasNext();) {
			((WebClient) it.next()).close();
		}
	}

	public static String param(String name, String value) {
		return "<param name=\"" + name + "\" value=\"" + value + "\">";
	}

	/** A copy of target/web whose hosting page has the text from replaced by to. */
	public File site(String from, String to) throws Exception {
		File site = new File(this.temp.newFolder(), "web");
		copy(new File("target/web"), site);
		Path page = new File(site, "index.html").toPath();
		// Every occurrence is replaced; a from that the page lacks leaves it as it was.
		Files.write(page, new String(Files.readAllBytes(page), "UTF-8").replace(from, to).getBytes("UTF-8"));
		return site;
	}

	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			String[] names = from.list();
			for (int i = 0; i < names.length; i++) {
				copy(new File(from, names[i]), new File(to, names[i]));
			}
		}
		else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	/** Opens the site's hosting page and returns the description of the applet's panel. */
	public String open(File site) throws Exception {
		WebClient client = new WebClient();
		this.clients.add(client);
		// Pages loaded into this window, index.html itself, are not results, and the listener
		// skips them.
		final Object hostWindow = client.getCurrentWindow();
		client.setStatusHandler(new StatusHandler() {
			public void statusMessageChanged(Page page, String message) {
				statuses.add(message);
			}
		});
		client.addWebWindowListener(new WebWindowAdapter() {
			public void webWindowContentChanged(WebWindowEvent event) {
				if (event.getWebWindow() != hostWindow && event.getNewPage() instanceof HtmlPage) {
					shownPage = (HtmlPage) event.getNewPage();
					shownWindow = event.getWebWindow().getName();
				}
			}
		});
		Applet applet = BrowserHost.openApplet(client, new File(site, "index.html"));
		this.panel = (Container) applet.getComponent(0);
		String description = "";
		Component[] components = this.panel.getComponents();
		for (int i = 0; i < components.length; i++) {
			description += (i == 0 ? "" : "|") + label(components[i]);
		}
		return description;
	}

	/** What the user sees of a component: a label, the items of a choice, or "field". */
	public static String label(Component component) {
		if (component instanceof Button) {
			return ((Button) component).getLabel().trim();
		}
		if (component instanceof Checkbox) {
			return ((Checkbox) component).getLabel();
		}
		if (component instanceof Choice) {
			Choice choice = (Choice) component;
			// Items keep their order, so the description also checks which manuals are listed and
			// in what order.
			String items = choice.getItem(0);
			for (int j = 1; j < choice.getItemCount(); j++) {
				items += "," + choice.getItem(j);
			}
			return items;
		}
		return "field";
	}

	public Component component(Class type, String label) {
		Component[] components = this.panel.getComponents();
		for (int i = 0; i < components.length; i++) {
			// The first match in panel order wins; a null label accepts any component of the type,
			// and no match returns null.
			if (type.isInstance(components[i]) && (label == null || label.equals(label(components[i])))) {
				return components[i];
			}
		}
		return null;
	}

	public TextField field() {
		return (TextField) component(TextField.class, null);
	}

	/**
	 * Checkbox.setState fires no ItemEvent, so only code that reads the box's state sees the
	 * change.
	 */
	public void check(String label, boolean state) {
		((Checkbox) component(Checkbox.class, label)).setState(state);
	}

	/** Types the text in the search field and presses Enter; returns what the page then shows. */
	public String enter(String text) {
		// Cleared first so a page from an earlier action can't pass for this one; with none new,
		// the result is null.
		this.shownPage = null;
		field().setText(text);
		KeyListener[] listeners = field().getKeyListeners();
		for (int i = 0; i < listeners.length; i++) {
			// A KEY_TYPED event must have VK_UNDEFINED as key code or the constructor throws;
			// calling the listeners directly runs them on this thread before shown() is read.
			listeners[i].keyTyped(new KeyEvent(field(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		}
		return shown();
	}

	public String click(String label) {
		this.shownPage = null;
		Component button = component(Button.class, label);
		// dispatchEvent delivers the click to the button's mouse listeners on this thread, with x,
		// y and click count all 1.
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		return shown();
	}

	public String shown() {
		// For example searchresults: followed by the page text, searchresults being the name of
		// the window the page went to.
		return this.shownPage == null ? null : this.shownWindow + ": " + this.shownPage.asText();
	}

	public String lastStatus() {
		return (String) this.statuses.get(this.statuses.size() - 1);
	}

	@Test
	public void panelFollowsParameters() throws Exception {
		File site = site(SORT, SORT);
		// The padded name and blank lines must give one tutorials item, listed ahead of the
		// manuals of primaryscopes.txt.
		Files.write(new File(site, "searchindex/secondaryscopes.txt").toPath(), " tutorials \n\n".getBytes("UTF-8"));
		assertEquals("field|Search|Help|New window|Complete words|All manuals,tutorials,reference,userguide|Sort by manual",
			open(site));
		// This fresh copy lacks the tutorials line and the sort parameter, so both the item and
		// the Sort by manual box are gone.
		assertEquals("field|Search|Help|New window|Complete words|All manuals,reference,userguide", open(site(SORT, "")));
		assertEquals("field|Search", open(site(SORT, SORT + param("showhelpbutton", "false")
			+ param("newwindowcheckbox", "false") + param("completewordscheckbox", "false")
			+ param("showmanualschoice", "false"))));
	}

	@Test
	public void searchWritesResultsPage() throws Exception {
		open(site(SORT, SORT));
		String results = enter("install");
		// New window starts ticked, so the page goes to the window named searchresults and its
		// links carry target _blank.
		assertTrue(results, results.startsWith("searchresults: Search results"));
		assertTrue(results, results.contains("Number of hits: 2"));
		HtmlAnchor link = this.shownPage.getAnchorByText("Installing the viewer");
		assertEquals("docs/userguide/install.html", link.getHrefAttribute());
		assertEquals("_blank", link.getTargetAttribute());
		assertEquals("docs/reference/options.html", this.shownPage.getAnchorByText("Viewer options").getHrefAttribute());
		assertEquals("Done", lastStatus());

		// With New window off, hits go to the window named results and links get no target, which
		// HtmlUnit reports as an empty string.
		check("New window", false);
		field().setText("chart");
		results = click("Search");
		assertTrue(results, results.startsWith("results: Search results"));
		assertTrue(results, results.contains("Number of hits: 3") && results.contains("Chart classes"));
		assertFalse(results, results.contains("Installing the viewer"));
		assertEquals("", this.shownPage.getAnchorByText("Chart classes").getTargetAttribute());
	}

	@Test
	public void incompleteWordIsAPrefix() throws Exception {
		open(site(SORT, SORT));
		String results = enter("inst");
		// An incomplete word becomes a prefix in the field, inst to inst*; with Complete words on
		// it stays inst and matches nothing.
		assertEquals("inst*", field().getText());
		assertTrue(results, results.contains("Number of hits: 2") && results.contains("Installing the viewer"));
		check("Complete words", true);
		assertTrue(enter("inst").contains("No match"));
		assertEquals("inst", field().getText());
	}

	@Test
	public void manualChoiceFiltersHits() throws Exception {
		open(site(SORT, SORT));
		((Choice) component(Choice.class, null)).select("reference");
		String results = enter("install");
		assertTrue(results, results.contains("Number of hits: 1") && results.contains("Viewer options"));
		assertFalse(results, results.contains("Installing the viewer"));
	}

	@Test
	public void sortCheckboxOrdersByManual() throws Exception {
		open(site(SORT, SORT));
		check("Complete words", true);
		String results = enter("install");
		// Unsorted, the userguide hit comes first; sorted on the manual name, reference precedes
		// userguide, so Viewer options leads.
		assertTrue(results, results.indexOf("Installing the viewer") < results.indexOf("Viewer options"));
		check("Sort by manual", true);
		results = enter("install");
		assertTrue(results, results.indexOf("Viewer options") < results.indexOf("Installing the viewer"));
	}

	@Test
	public void noMatchShowsNoMatchPage() throws Exception {
		open(site(SORT, SORT));
		String shown = enter("zebra");
		assertTrue(shown, shown.startsWith("searchresults: No match"));
		assertEquals("Done", lastStatus());
	}

	@Test
	public void badQueryShowsErrorPage() throws Exception {
		open(site(SORT, SORT));
		String shown = enter("\"chart");
		assertTrue(shown, shown.startsWith("searchresults: Query error"));
		assertEquals("Syntax error in the query", lastStatus());
		// Cleared so the next check sees only the status of the all-blank query.
		this.statuses.clear();
		assertTrue(enter("  ").startsWith("searchresults: Query error"));
		assertEquals("Syntax error in the query", lastStatus());
	}

	@Test
	public void helpShowsHelpPage() throws Exception {
		open(site(SORT, SORT));
		assertTrue(click("Help").startsWith("searchresults: Search help"));
	}

	@Test
	public void missingIndexFileListFailsTheSearch() throws Exception {
		File site = site(SORT, SORT);
		new File(site, "searchindex/indexfiles.txt").delete();
		open(site);
		// open succeeded without the file list; the failure shows at the search, as IndexLoader's
		// message after Search failed:.
		enter("install");
		assertEquals("Search failed: the list of index files (indexfiles.txt) is missing", lastStatus());
	}

	@Test
	public void japaneseSearchUsesCjkAnalyzer() throws Exception {
		File docs = new File(this.temp.newFolder(), "docs");
		new File(docs, "manual").mkdirs();
		Files.write(new File(docs, "manual/ja.html").toPath(),
			"<html><head><title>検索の手引き</title></head><body>全文検索エンジンの使い方</body></html>".getBytes("UTF-8"));
		File site = site(INDEX_DIR, param("searchindexdir", "jaindex") + param("language", "ja")
			+ param("completewordscheckbox", "false"));
		// CJKAnalyzer cuts Japanese text into overlapping two-character tokens, so 検索 in the page
		// is indexed as a token of its own, which the applet set to language ja must find.
		DocIndexer.main(new String[] {docs.getPath(), new File(site, "jaindex").getPath(),
			"org.apache.lucene.analysis.cjk.CJKAnalyzer"});
		open(site);
		String results = enter("検索");
		assertTrue(results, results.contains("Number of hits: 1") && results.contains("検索の手引き"));
	}

	@Test
	public void indexDefaultsToCodeBase() throws Exception {
		File site = site(INDEX_DIR, "");
		File[] indexFiles = new File(site, "searchindex").listFiles();
		for (int i = 0; i < indexFiles.length; i++) {
			// Moves every index file next to index.html; with no searchindexdir the applet must
			// still find the scopes and the index there.
			indexFiles[i].renameTo(new File(site, indexFiles[i].getName()));
		}
		assertTrue(open(site).contains("|All manuals,reference,userguide|"));
		assertTrue(enter("install").contains("Number of hits: 2"));
	}

}
