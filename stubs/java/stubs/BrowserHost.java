package stubs;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.StatusHandler;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.WebWindowAdapter;
import com.gargoylesoftware.htmlunit.WebWindowEvent;
import com.gargoylesoftware.htmlunit.html.HtmlObject;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

/**
 * Stand-in for the browser window that hosts the search applet. HtmlUnit is the browser: it
 * loads the applet from the page's archive, hands it the page's parameters, takes its status
 * lines and answers its JSObject calls with the page's JavaScript. This class shows the applet in
 * a Frame and prints what the browser would show: the status lines and the pages written or
 * opened in another window or in the results frame.
 */
public class BrowserHost {

	/**
	 * Opens the hosting page in the client and returns its applet, after init() and start().
	 */
	public static Applet openApplet(WebClient client, File page) throws Exception {
		client.getOptions().setAppletEnabled(true);
		// The applet's own classes must come from the page's archive, as in a browser, so that
		// they link to the browser's JSObject and not to the JDK's.
		Thread.currentThread().setContextClassLoader(new ClassLoader(Thread.currentThread().getContextClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("ilog.")) {
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		});
		HtmlPage hostPage = (HtmlPage) client.getPage(page.toURI().toURL());
		return ((HtmlObject) hostPage.getElementsByTagName("object").get(0)).getApplet();
	}

	public static void main(String[] args) throws Exception {
		WebClient client = new WebClient();
		final WebWindow hostWindow = client.getCurrentWindow();
		client.setStatusHandler(new StatusHandler() {
			public void statusMessageChanged(Page page, String message) {
				System.out.println("status: " + message);
			}
		});
		client.addWebWindowListener(new WebWindowAdapter() {
			public void webWindowContentChanged(WebWindowEvent event) {
				if (event.getWebWindow() != hostWindow && event.getNewPage() instanceof HtmlPage) {
					System.out.println("page in " + event.getWebWindow().getName() + ":\n"
						+ ((HtmlPage) event.getNewPage()).asText());
				}
			}
		});
		final Applet applet = openApplet(client, new File(args[0]));
		Frame frame = new Frame("Search");
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
	}

}
