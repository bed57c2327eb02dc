/*
 * Runs full-text searches from a web page over a Lucene index that is loaded into memory from
 * files under the applet's code base. init reads the applet parameters into fields, then loads
 * messages, the JavaScript window handle, an analyzer and the index URL, and finally builds the
 * AWT panel. Pressing Enter or clicking the search button calls runSearch, which extends the query
 * text, parses it, picks an optional scope filter and sort, and searches. The index and searcher
 * are built on the first search and cached. Results are rendered by ResultsPage and handed to the
 * page's writeResultsPage or showPage JavaScript functions, while progress goes to the browser
 * status bar.
 */
package ilog.tools.searchapplet;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import netscape.javascript.JSObject;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryFilter;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;

public class SearchApplet extends Applet {

	public Panel panel;
	public TextField searchField;
	public Button searchButton;
	public Button helpButton;
	public boolean showHelpButton = true;
	/**
	 * Target width in pixels for the search button; buildLayout pads its label with spaces until
	 * the preferred width is within 10 pixels of this value.
	 */
	public int buttonPreferredWidth = 83;
	public Checkbox newWindowCheckbox = null;
	public boolean newWindowCheckboxEnabled = true;
	/**
	 * When true, the new-window checkbox starts unchecked, since buildLayout passes the negation
	 * as its initial state.
	 */
	public boolean newWindowUnchecked;
	public Checkbox completeWordsCheckbox = null;
	public boolean completeWordsEnabled = true;
	public Checkbox sortCheckbox = null;
	public boolean sortCheckboxEnabled = false;
	public Choice scopeChoice = null;
	public boolean showManualsChoice = true;
	/**
	 * Directory of the index files relative to the code base; readIndexDirParameter guarantees a
	 * trailing slash whenever it is set.
	 */
	public String indexDir = "";
	/**
	 * Prefix for the help, no-match and error pages, and the output directory given to
	 * ResultsPage.
	 */
	public String filesDir = "search-files/";
	public boolean verbose = false;
	public Color backgroundColor = null;

	public Analyzer analyzer = null;
	public URL indexUrl = null;
	public RAMDirectory ramIndex = null;
	public QueryParser queryParser = null;
	/**
	 * Cache of scope filters keyed by the scope label shown in scopeChoice; it stays null unless a
	 * scope choice was built, which getScopeFilter uses to skip filtering.
	 */
	public Map scopeFilters = null;
	public IndexSearcher searcher = null;
	/**
	 * Built on the first sorted search and then reused.
	 */
	public Sort sort;
	public JSObject window;
	public ResourceBundle messages;
	/**
	 * Created on the first search with hits and reused for later searches.
	 */
	public ResultsPage resultsPage;
	public Locale locale = null;

	/**
	 * Order matters: the parameters set locale, analyzer and indexDir, which initialize needs, and
	 * buildLayout needs the messages and index URL to label controls and read the scope lists.
	 */
	public void init() {
		this.readParameters();
		this.initialize();
		this.buildLayout();
		this.add(this.panel);
	}

	/**
	 * verbose is read first so the log calls made by the later readers actually print.
	 */
	public final void readParameters() {
		this.readVerboseParameter();
		this.readLanguageParameter();
		this.readFilesDirParameter();
		this.readButtonWidthParameter();
		this.readHelpButtonParameter();
		this.readAnalyzerParameter();
		this.readIndexDirParameter();
		this.readListFileParameter();
		this.readNewWindowParameter();
		this.readCompleteWordsParameter();
		this.readSortParameter();
		this.readManualsParameter();
		this.readBackgroundParameter();
	}

	public final void readVerboseParameter() {
		String verboseStr = this.getParameter("verbose");
		// Only a case-insensitive "true" enables verbose mode; a missing parameter leaves it off.
		if ("true".equalsIgnoreCase(verboseStr)) {
			this.verbose = true;
			this.log("Running in verbose mode");
		}
	}

	public final void readLanguageParameter() {
		String languageStr = this.getParameter("language");
		// A value such as "ja" gives a locale for that language; a missing or blank value falls
		// back to the JVM default locale.
		if (languageStr != null && (languageStr.trim()).length() >= 1) {
			try {
				this.locale = new Locale(languageStr);
				this.log("Using locale for language " + languageStr);
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
				this.locale = Locale.getDefault();
			}
		}
		else {
			this.locale = Locale.getDefault();
		}
		this.log("Using locale " + this.locale.getLanguage());
	}

	/**
	 * A value that is not an integer is reported and the default of 83 is kept.
	 */
	public final void readButtonWidthParameter() {
		String widthStr = this.getParameter("buttonpreferredwidth");
		if (widthStr != null && (widthStr.trim()).length() > 0) {
			try {
				this.buttonPreferredWidth = Integer.parseInt(widthStr.trim());
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	public final void readHelpButtonParameter() {
		String showHelpButtonStr = this.getParameter("showhelpbutton");
		// Only "false" hides the help button; any other value or no parameter keeps it.
		if ("false".equalsIgnoreCase(showHelpButtonStr)) {
			this.showHelpButton = false;
		}
	}

	public final void readNewWindowParameter() {
		String newWindowCheckboxStr = this.getParameter("newwindowcheckbox");
		if ("false".equalsIgnoreCase(newWindowCheckboxStr)) {
			this.newWindowCheckboxEnabled = false;
		}
	}

	public final void readCompleteWordsParameter() {
		String completeWordsStr = this.getParameter("completewordscheckbox");
		if ("false".equalsIgnoreCase(completeWordsStr)) {
			this.completeWordsEnabled = false;
		}
	}

	/**
	 * Unlike the other checkboxes, the sort checkbox is off unless the parameter is "true".
	 */
	public final void readSortParameter() {
		String sortStr = this.getParameter("showsortcheckbox");
		if ("true".equalsIgnoreCase(sortStr)) {
			this.sortCheckboxEnabled = true;
		}
	}

	public final void readManualsParameter() {
		String showManualsStr = this.getParameter("showmanualschoice");
		if ("false".equalsIgnoreCase(showManualsStr)) {
			this.showManualsChoice = false;
		}
	}

	/**
	 * The value must name an Analyzer class with a public no-argument constructor; if loading
	 * fails, analyzer stays null and initialize picks a default.
	 */
	public final void readAnalyzerParameter() {
		String analyzerStr = this.getParameter("analyzer");
		if (analyzerStr != null) {
			try {
				Class analyzerClass = Class.forName(analyzerStr);
				this.analyzer = (Analyzer) analyzerClass.newInstance();
				this.log("Using analyzer " + this.analyzer.getClass().getName() + " - analyzer parameter");
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * A value such as "index" becomes "index/", so later relative URLs like "indexfiles.txt"
	 * resolve inside that directory instead of replacing its last path segment.
	 */
	public final void readIndexDirParameter() {
		String indexDirStr = this.getParameter("searchindexdir");
		if (indexDirStr != null && (indexDirStr.trim()).length() > 0) {
			this.indexDir = indexDirStr.trim();
			if (!this.indexDir.endsWith("/")) {
				this.indexDir += "/";
			}
		}
	}

	/**
	 * Same trailing-slash rule as the index directory, because page names are appended directly to
	 * this prefix.
	 */
	public final void readFilesDirParameter() {
		String filesDirStr = this.getParameter("search.files.dir");
		if (filesDirStr != null && (filesDirStr.trim()).length() > 0) {
			this.filesDir = filesDirStr.trim();
			if (!this.filesDir.endsWith("/")) {
				this.filesDir += "/";
			}
		}
	}

	public final void readListFileParameter() {
		String listStr = this.getParameter("listfile");
		if (listStr != null && (listStr.trim()).length() > 0) {
			listStr.trim();
		}
	}

	/**
	 * Color.decode accepts forms such as "#RRGGBB", "0x..." or a decimal number; an invalid value
	 * is reported and leaves the background unset.
	 */
	public final void readBackgroundParameter() {
		String bgColorStr = this.getParameter("backgroundcolor");
		if (bgColorStr != null && (bgColorStr.trim()).length() > 0) {
			try {
				this.backgroundColor = Color.decode(bgColorStr);
			}
			catch (NumberFormatException nfe) {
				System.err.println("Invalid backgroundcolor parameter value: " + bgColorStr);
				nfe.printStackTrace(System.err);
			}
		}
		if (this.backgroundColor != null) {
			this.log("Setting the background color to: " + bgColorStr);
		}
	}

	public final void initialize() {
		this.loadMessages();
		this.initWindow();
		// The analyzer parameter wins; the locale only decides when that parameter was absent or
		// could not be loaded.
		if (this.analyzer == null) {
			this.chooseDefaultAnalyzer();
		}
		this.initIndexUrl();
	}

	/**
	 * The first lookup uses the chosen locale; if it fails, the default-locale lookup is tried. If
	 * both fail, messages stays null and getMessage returns the keys themselves as text.
	 */
	public final void loadMessages() {
		try {
			this.messages = ResourceBundle.getBundle("ilog.tools.searchapplet.Messages", this.locale);
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
		}
		if (this.messages == null) {
			try {
				this.messages = ResourceBundle.getBundle("ilog.tools.searchapplet.Messages");
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	public final void initWindow() {
		this.window = JSObject.getWindow(this);
	}

	public final void chooseDefaultAnalyzer() {
		// Compares language codes only, so any Japanese, Chinese or Korean locale uses the CJK
		// analyzer and every other language uses StandardAnalyzer.
		if (this.locale.getLanguage().equals((new Locale("ja", "", "")).getLanguage()) ||
			this.locale.getLanguage().equals((new Locale("zh", "", "")).getLanguage()) ||
			this.locale.getLanguage().equals((new Locale("ko", "", "")).getLanguage())) {
			this.analyzer = new CJKAnalyzer();
			this.log("Using CJK analyzer - locale");
		}
		else {
			this.analyzer = new StandardAnalyzer();
			this.log("Using english analyzer - fallback");
		}
	}

	public final void initIndexUrl() {
		try {
			// When no searchindexdir parameter was given, indexDir is empty and the URL resolves to
			// the code base itself.
			this.indexUrl = new URL(this.getCodeBase(), this.indexDir);
		}
		catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * The text field sits at column 0, row 0, and the search button at column 1, row 0. The help
	 * button is at column 1, row 1, and the checkboxes and scope choice stack down column 0 from
	 * row 1.
	 */
	public final void buildLayout() {
		this.panel = new Panel();
		this.panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		this.searchField = new TextField(18);
		this.searchField.addKeyListener(
			new KeyListener() {
				public void keyTyped(KeyEvent ke) {
					// keyTyped reports Enter as the newline character, so pressing Enter in the
					// field runs the search.
					if (ke.getKeyChar() == '\n') {
						runSearch();
					}
				}
				public void keyPressed(KeyEvent ke) {}
				public void keyReleased(KeyEvent ke) {}
			}
		);
		this.panel.add(this.searchField, gbc);
		gbc.gridx = 1;
		String buttonLabel = this.getMessage("searchapplet.search.button.label");
		this.searchButton = new Button(buttonLabel);
		Dimension preferred = this.searchButton.getPreferredSize();
		// Pad the label with spaces, alternately after and before, until the button is wide enough
		for (int i = 0; i < 10; i++) {
			// With the default width of 83 the loop stops once the button is at least 73 pixels
			// wide; the cap of 10 passes bounds how many spaces are added.
			if (preferred.width >= this.buttonPreferredWidth - 10) {
				break;
			}
			if (i % 2 == 0) {
				buttonLabel += " ";
			}
			else {
				buttonLabel = " " + buttonLabel;
			}
			this.searchButton.setLabel(buttonLabel);
			preferred = this.searchButton.getPreferredSize();
		}
		this.searchButton.addMouseListener(
			new MouseListener() {
				public void mouseClicked(MouseEvent me) {
					runSearch();
				}
				public void mouseEntered(MouseEvent me) {}
				public void mouseExited(MouseEvent me) {}
				public void mousePressed(MouseEvent me) {}
				public void mouseReleased(MouseEvent me) {}
			}
		);
		// With a custom applet background, the buttons get a fixed light gray rather than the
		// color applied to the applet at the end of this method.
		if (this.backgroundColor != null) {
			this.searchButton.setBackground(Color.LIGHT_GRAY);
		}
		this.panel.add(this.searchButton, gbc);
		if (this.showHelpButton) {
			gbc.gridy = 1;
			this.helpButton = new Button(this.getMessage("searchapplet.help.button.label"));
			this.helpButton.addMouseListener(
				new MouseListener() {
					public void mouseClicked(MouseEvent me) {
						showHelpPage();
					}
					public void mouseEntered(MouseEvent me) {}
					public void mouseExited(MouseEvent me) {}
					public void mousePressed(MouseEvent me) {}
					public void mouseReleased(MouseEvent me) {}
				}
			);
			if (this.backgroundColor != null) {
				this.helpButton.setBackground(Color.LIGHT_GRAY);
			}
			this.panel.add(this.helpButton, gbc);
		}
		// Column 0 from row 1 onward holds the option controls, left-aligned at their natural
		// size; each control added below moves gridy down one row.
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		if (this.newWindowCheckboxEnabled) {
			this.newWindowCheckbox = new Checkbox(
				this.getMessage("searchapplet.new.window.label"),
				!this.newWindowUnchecked
			);
			this.panel.add(this.newWindowCheckbox, gbc);
			gbc.gridy++;
		}
		if (this.completeWordsEnabled) {
			this.completeWordsCheckbox = new Checkbox(
				this.getMessage("searchapplet.complete.words.label"),
				false
			);
			this.panel.add(this.completeWordsCheckbox, gbc);
			gbc.gridy++;
		}
		// The first entry means all manuals and sits at index 0, which getScopeFilter treats as no
		// filter. Secondary scopes follow it, then primary scopes.
		if (this.showManualsChoice) {
			List secondaryScopes = this.readSecondaryScopes();
			if (secondaryScopes != null && secondaryScopes.size() > 0) {
				this.scopeChoice = new Choice();
				this.scopeChoice.add(this.getMessage("searchapplet.all.manuals.choice.label"));
				for (int i = 0; i < secondaryScopes.size(); i++) {
					this.scopeChoice.add((String) secondaryScopes.get(i));
				}
			}
			List primaryScopes = this.readPrimaryScopes();
			if (primaryScopes != null && primaryScopes.size() > 0) {
				if (this.scopeChoice == null) {
					this.scopeChoice = new Choice();
					this.scopeChoice.add(this.getMessage("searchapplet.all.manuals.choice.label"));
				}
				for (int i = 0; i < primaryScopes.size(); i++) {
					this.scopeChoice.add((String) primaryScopes.get(i));
				}
			}
			if (this.scopeChoice != null) {
				this.panel.add(this.scopeChoice, gbc);
				// Sized for the scope entries only, excluding the all-manuals entry.
				this.scopeFilters = new HashMap(this.scopeChoice.getItemCount() - 1);
				// The sort checkbox exists only when a scope choice exists, which is why getSort
				// also checks it for null.
				if (this.sortCheckboxEnabled) {
					gbc.gridy++;
					this.sortCheckbox = new Checkbox(
						this.getMessage("searchapplet.sort.by.scope.label"),
						false
					);
					this.panel.add(this.sortCheckbox, gbc);
				}
			}
		}
		if (this.backgroundColor != null) {
			this.setBackground(this.backgroundColor);
		}
	}

	public void start() {
		this.validate();
	}

	/**
	 * Drops the in-memory index along with the UI components.
	 */
	public void destroy() {
		this.removeAll();
		this.ramIndex = null;
	}

	/**
	 * When the bundle or key is missing, the key itself is returned, so the UI shows the raw key
	 * instead of failing.
	 */
	public final String getMessage(String key) {
		String value = null;
		if (this.messages != null) {
			try {
				value = this.messages.getString(key);
			}
			catch (MissingResourceException mre) {
				this.log("Not able to find property '" + key + "' in resource bundle");
				mre.printStackTrace(System.err);
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		if (value == null) {
			value = key;
		}
		return value;
	}

	/**
	 * Returns 1 for a new window and 0 for the current one; without a checkbox the result is 1.
	 */
	public final int getNewWindowState() {
		int newWindow = 1;
		if (this.newWindowCheckbox != null) {
			newWindow = this.newWindowCheckbox.getState() ? 1 : 0;
		}
		return newWindow;
	}

	/**
	 * The rendered HTML and the window flag are passed to the page's writeResultsPage function in
	 * that order. Any failure is caught and shown in the status bar through the search.failed
	 * message pattern, with the exception text as its first argument.
	 */
	public final void showResults(Hits results) {
		this.showStatus(this.getMessage("searchapplet.status.search.complete"));
		int newWindow = this.getNewWindowState();
		try {
			if (this.resultsPage == null) {
				this.resultsPage = new ResultsPage(
					this.getMessage("searchapplet.results.page.title") //$NON-NLS-1$
					, this.getMessage("searchapplet.results.page.hits.number.label")); //$NON-NLS-1$
				this.resultsPage.outputDir = this.filesDir;
			}
			this.resultsPage.addHits(results, newWindow);
			String htmlCode = this.resultsPage.render();

			this.showStatus(this.getMessage("searchapplet.status.writing.results"));
			Object[] args = new Object[2];
			args[0] = htmlCode;
			args[1] = new Integer(newWindow);
			this.window.call("writeResultsPage", args);

			this.showStatus(this.getMessage("searchapplet.status.done"));
		}
		catch (Exception e) {
			e.printStackTrace();
			Object[] args = new Object[1];
			args[0] = e.toString();
			this.showStatus(MessageFormat.format(this.getMessage("searchapplet.status.search.failed"), args));
		}
	}

	public final void log(String message) {
		if (this.verbose && message != null) {
			System.err.println(message);
		}
	}

	public final void showHelpPage() {
		this.showPage("search.html");
		this.showStatus(this.getMessage("searchapplet.status.done"));
	}

	public final void showNoMatchPage() {
		this.showPage("no_match.html");
		this.showStatus(this.getMessage("searchapplet.status.done"));
	}

	public final void showSyntaxErrorPage() {
		this.showPage("error.html");
		this.showStatus(this.getMessage("searchapplet.status.syntax.error"));
	}

	/**
	 * For example, the default filesDir with "no_match.html" passes "search-files/no_match.html".
	 * The argument order here is the flag then the URL, the reverse of writeResultsPage.
	 */
	public final void showPage(String pageName) {
		int newWindow = this.getNewWindowState();
		String url = this.filesDir + pageName;
		Object[] args = new Object[2];
		args[0] = new Integer(newWindow);
		args[1] = url;
		this.window.call("showPage", args);
	}

	/**
	 * A ParseException from malformed query syntax shows the error page. Any other exception
	 * becomes a status message that uses the exception's message, or its toString when the message
	 * is empty.
	 */
	public final void runSearch() {
		try {
			String queryStr = this.readQueryText();
			Query query = this.parseQuery(queryStr);
			QueryFilter scopeFilter = this.getScopeFilter();
			Sort sorting = this.getSort();
			this.showStatus(this.getMessage("searchapplet.status.searching"));
			Hits hits = this.search(query, scopeFilter, sorting);
			this.log("Found " + hits.length() + " hits for " + queryStr);
			if (hits.length() == 0) {
				this.showNoMatchPage();
			}
			else {
				this.showResults(hits);
			}
		}
		catch (ParseException pe) {
			this.showSyntaxErrorPage();
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
			String errorMessage = e.getMessage();
			if (errorMessage == null || errorMessage.trim().length() < 1) {
				errorMessage = e.toString();
			}
			Object[] args = new Object[1];
			args[0] = errorMessage;
			String message = MessageFormat.format(
				this.getMessage("searchapplet.status.search.failed"), args);
			this.showStatus(message);
		}
	}

	/**
	 * The parser is created on first use over the "contents" field with the analyzer chosen at
	 * init, then reused for every search.
	 */
	public final Query parseQuery(String queryStr) throws ParseException {
		if (this.queryParser == null) {
			this.queryParser = new QueryParser("contents", this.analyzer);
		}
		return this.queryParser.parse(queryStr);
	}

	/**
	 * When the complete-words checkbox exists and is unchecked, a trailing wildcard is added and
	 * written back to the field, so "lucene" becomes "lucene*". Queries ending in "*", "?" or a
	 * quote stay as they are, and whitespace-only text is returned untrimmed.
	 */
	public final String readQueryText() {
		String queryStr = this.searchField.getText();
		if (queryStr != null && queryStr.trim().length() > 0) {
			queryStr = queryStr.trim();
			boolean completeWords = true;
			if (this.completeWordsCheckbox != null) {
				completeWords = this.completeWordsCheckbox.getState();
			}
			if (!completeWords) {
				if (!(queryStr.endsWith("*") || queryStr.endsWith("?") || queryStr.endsWith("\""))) {
					queryStr += "*";
					this.searchField.setText(queryStr);
				}
			}
		}
		return queryStr;
	}

	public final QueryFilter getScopeFilter() {
		// A null map means no scope choice was built, and index 0 is the all-manuals entry;
		// neither case filters.
		if (this.scopeFilters == null || this.scopeChoice.getSelectedIndex() == 0) {
			return null;
		}
		else {
			String key = this.scopeChoice.getSelectedItem();
			if (!this.scopeFilters.containsKey(key)) {
				// Each label is matched exactly against the "scope" field, and its filter is built
				// once and cached for later searches.
				this.scopeFilters.put(key, new QueryFilter(
					new TermQuery(new Term("scope", key))
				));
			}
			return (QueryFilter) this.scopeFilters.get(key);
		}
	}

	/**
	 * Orders hits by the "sort" field first and then by relevance score, and only when the sort
	 * checkbox exists and is checked.
	 */
	public final Sort getSort() {
		Sort currentSort = null;
		if (this.sortCheckboxEnabled && this.sortCheckbox != null && this.sortCheckbox.getState()) {
			if (this.sort == null) {
				this.sort = new Sort(new SortField[] {
					new SortField("sort"),
					SortField.FIELD_SCORE
				});
			}
			currentSort = this.sort;
		}
		return currentSort;
	}

	/**
	 * The first call downloads the files listed in indexfiles.txt into memory through IndexLoader
	 * and caches both the index and the searcher. The searcher overload is then chosen by which of
	 * the filter and sort are present.
	 */
	public final Hits search(Query query, QueryFilter filter, Sort sort)
	throws IOException {
		if (this.ramIndex == null) {
			this.showStatus(this.getMessage("searchapplet.status.loading.index"));
			List indexFiles = this.readIndexFileList();
			this.ramIndex = IndexLoader.load(this.indexUrl, indexFiles);
		}
		if (this.searcher == null) {
			this.searcher = new IndexSearcher(this.ramIndex);
		}
		Hits results = null;
		if (filter == null) {
			if (sort == null) {
				results = this.searcher.search(query);
			}
			else {
				results = this.searcher.search(query, sort);
			}
		}
		else {
			if (sort == null) {
				results = this.searcher.search(query, filter);
			}
			else {
				results = this.searcher.search(query, filter, sort);
			}
		}
		return results;
	}

	/**
	 * The list is read relative to indexUrl; on a read error the problem is reported and null is
	 * returned.
	 */
	public final List readIndexFileList() {
		List indexFiles = null;
		try {
			indexFiles = readListFile(this.indexUrl, "indexfiles.txt");
		}
		catch (IOException e) {
			System.err.println("problem while reading the list of index files");
			e.printStackTrace(System.err);
		}
		return indexFiles;
	}

	/**
	 * A missing list file is a normal case, logged only in verbose mode; other read errors are
	 * printed. Both cases return null, and buildLayout treats null like an empty list.
	 */
	public final List readPrimaryScopes() {
		List scopes = null;
		try {
			scopes = readListFile(this.indexUrl, "primaryscopes.txt");
		}
		catch (FileNotFoundException e) {
			this.log("no \"list of primary scopes\" file found");
		}
		catch (IOException e) {
			System.err.println("problem while reading the list of primary scopes");
			e.printStackTrace(System.err);
		}
		return scopes;
	}

	public final List readSecondaryScopes() {
		List scopes = null;
		try {
			scopes = readListFile(this.indexUrl, "secondaryscopes.txt");
		}
		catch (FileNotFoundException e) {
			this.log("no \"list of secondary scopes\" file found");
		}
		catch (IOException e) {
			System.err.println("problem while reading the list of secondary scopes");
			e.printStackTrace(System.err);
		}
		return scopes;
	}

	/**
	 * Reads the file as UTF-8, trims each line and drops blank ones, so "  a ", "" and "b" give
	 * ["a", "b"]. A missing file throws FileNotFoundException, which the scope readers handle
	 * separately.
	 */
	public static List readListFile(URL baseUrl, String fileName)
	throws IOException {
		List lines = new ArrayList();
		URL listFileUrl = new URL(baseUrl, fileName);
		InputStream inStream = listFileUrl.openStream();
		InputStreamReader isr = new InputStreamReader(inStream, "UTF-8");
		BufferedReader br = new BufferedReader(isr);
		try {
			String line = null;
			while ((line = br.readLine()) != null) {
				String processed = line.trim();
				if (processed.length() > 0) {
					lines.add(processed);
				}
			}
		}
		finally {
			// Closing the reader also closes the underlying URL stream, even when a read fails.
			br.close();
		}
		return lines;
	}

}
