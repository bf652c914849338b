/*
 * Each test builds a mock servlet context in a temporary folder through TestWebApp, starts the
 * application and reads the result from the Spring environment. The first passes the settings as
 * Properties and checks that a system property outranks them. The second names a key=value file
 * through the "msp.config" init parameter. The third names an absent file and expects the exact
 * refusal message.
 */
package kr.brarolia.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import kr.brarolia.fixture.TestWebApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.env.PropertySource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The MSP settings file: where it is read from, its two formats and its precedence.
 */
public class ConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheXmlFileAtItsDefaultPlaceWithTheLowestPrecedence() throws Exception {
		Properties msp = TestWebApp.dbcp("config");
		msp.setProperty("msp.greeting", "from msp.xml");
		msp.setProperty("msp.test.override", "from msp.xml");
		// Same key as in the settings, so the value read back shows which source wins. It is
		// cleared in finally so it does not leak into later tests in the same JVM.
		System.setProperty("msp.test.override", "from the system");
		try (GenericWebApplicationContext context = TestWebApp.start(TestWebApp.servletContext(folder, msp))) {
			assertEquals("from msp.xml", context.getEnvironment().getProperty("msp.greeting"));
			assertEquals("from the system", context.getEnvironment().getProperty("msp.test.override"));
			// Property sources iterate from highest to lowest precedence, so the last one seen is
			// the lowest.
			PropertySource<?> last = null;
			for(PropertySource<?> source:context.getEnvironment().getPropertySources()) {
				last = source;
			}
			assertEquals("msp-properties", last.getName());
		} finally {
			System.clearProperty("msp.test.override");
		}
	}

	@Test
	public void readsTheKeyValueFileNamedByMspConfig() throws Exception {
		// The empty Properties leave the datasource keys to the written file, so the start only
		// succeeds if that file is read.
		MockServletContext servletContext = TestWebApp.servletContext(folder, new Properties(), "WEB-INF/msp.properties",
				"datasource.type=dbcp\njdbc.driverClass=org.h2.Driver\njdbc.url=jdbc:h2:mem:config\nmsp.greeting=from msp.properties\n");
		servletContext.addInitParameter("msp.config", "/WEB-INF/msp.properties");
		try (GenericWebApplicationContext context = TestWebApp.start(servletContext)) {
			assertEquals("from msp.properties", context.getEnvironment().getProperty("msp.greeting"));
		}
	}

	@Test
	public void aMissingFileStopsTheStart() throws Exception {
		MockServletContext servletContext = TestWebApp.servletContext(folder, new Properties());
		servletContext.addInitParameter("msp.config", "/WEB-INF/missing.xml");
		assertEquals("[Msp Config] /WEB-INF/missing.xml file not found.", TestWebApp.refusal(() -> TestWebApp.start(servletContext)));
	}

}
