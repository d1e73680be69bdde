package com.cj.ajax;

import static org.junit.Assert.*;

import java.io.File;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The example web app in embedded Tomcat, with HtmlUnit as the browser. Its jar scanner scans
 * target/classes as it would scan the jar in WEB-INF/lib, for the descriptor and cjajax.js.
 */
public class ExampleEndToEndTest {

    @Test
    public void bannersRotateInTheBrowser() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        // Port 0 takes any free port; the real one is read back from the connector.
        tomcat.setPort(0);
        Context context = tomcat.addWebapp("", new File("example/src/main/webapp").getAbsolutePath());
        StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanAllDirectories(true);
        scanner.setScanManifest(false);
        context.setJarScanner(scanner);
        // This creates the connector; without it start opens no port.
        tomcat.getConnector();
        tomcat.start();
        try (WebClient browser = new WebClient()) {
            HtmlPage page = browser.getPage("http://localhost:" + tomcat.getConnector().getLocalPort() + "/");
            // Before any script runs, the div shows the default banner rendered on the server.
            assertEquals("The first default banner", page.getElementById("jxbnnrtgcj2006_0").asNormalizedText());
            // Waits up to 5.5 seconds for pending scripts and timers to finish.
            browser.waitForBackgroundJavaScript(5500);
            // banner.jsp sends each banner's HTML escaped, and the page shows it as HTML
            assertEquals(1, page.getElementById("jxbnnrtgcj2006_0").getElementsByTagName("b").size());
            assertEquals(1, page.getElementById("second").getElementsByTagName("b").size());
            assertEquals("fetching, done", page.getElementById("status").asNormalizedText());
        } finally {
            // This runs even when an assertion fails, so the port and server threads are released.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
