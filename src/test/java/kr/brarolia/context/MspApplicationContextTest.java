/*
 * Runs MspApplicationContext as the context of a DispatcherServlet named "msp", whose bean XML is
 * WEB-INF/msp-servlet.xml. In the first case a root context is started and published first, so the
 * servlet context becomes its child. That child resolves placeholders from the MSP settings, holds
 * its own Config bean but no Database, and reaches the mappers the root registered. In the second
 * case no root exists and a licence file is named but never written, so the servlet's own start is
 * refused.
 */
package kr.brarolia.context;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Properties;

import javax.sql.DataSource;

import kr.brarolia.config.Config;
import kr.brarolia.config.Database;
import kr.brarolia.constant.Const;
import kr.brarolia.fixture.ItemMapper;
import kr.brarolia.fixture.TestWebApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * MspApplicationContext as the DispatcherServlet's context, under a root context and alone.
 */
public class MspApplicationContextTest {

	private static final String SERVLET_XML = "WEB-INF/msp-servlet.xml";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void childServletContextScansConfigOnlyAndReachesTheRootMappers() throws Exception {
		Properties msp = TestWebApp.dbcp("child");
		msp.setProperty(Database.MYBATIS_MAPPER_INTERFACES_PROPERTY_NAME, "scan:kr.brarolia.fixture");
		msp.setProperty("msp.greeting", "hello");
		MockServletContext servletContext = TestWebApp.servletContext(folder, msp, SERVLET_XML, TestWebApp.beans(
				"<context:annotation-config/><bean id=\"greeting\" class=\"java.lang.String\"><constructor-arg value=\"${msp.greeting}\"/></bean>"));
		try (GenericWebApplicationContext root = TestWebApp.start(servletContext)) {
			TestWebApp.fill(root.getBean(DataSource.class));
			// DispatcherServlet finds its parent context under this attribute. Without it the
			// child would start standalone, as in the next test.
			servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
			DispatcherServlet servlet = init(servletContext);
			WebApplicationContext child = servlet.getWebApplicationContext();
			assertEquals("hello", child.getBean("greeting"));
			assertEquals(1, child.getBeanNamesForType(Config.class).length);
			assertEquals(0, child.getBeanNamesForType(Database.class).length);
			assertEquals(Arrays.asList("pear", "apple"), child.getBean(ItemMapper.class).names());
			// Closes the child before the try block closes the root.
			servlet.destroy();
		}
	}

	@Test
	public void standaloneServletContextIsRefusedWithoutALicence() throws Exception {
		Properties msp = TestWebApp.dbcp("standalone");
		msp.setProperty(Const.LICENSE_FILE_SERVER, "/WEB-INF/config/license.key");
		MockServletContext servletContext = TestWebApp.servletContext(folder, msp, SERVLET_XML, TestWebApp.beans(""));
		assertEquals("[Msp License] /WEB-INF/config/license.key file not found.", TestWebApp.refusal(() -> init(servletContext)));
	}

	/**
	 * A DispatcherServlet named "msp" whose context class is MspApplicationContext, as web.xml sets it.
	 */
	private DispatcherServlet init(MockServletContext servletContext) throws Exception {
		// DispatcherServlet reads /WEB-INF/<servlet name>-servlet.xml by default, so the name
		// "msp" matches SERVLET_XML.
		MockServletConfig servletConfig = new MockServletConfig(servletContext, "msp");
		// The "contextClass" init parameter makes the servlet create this class instead of its
		// default context class.
		servletConfig.addInitParameter("contextClass", MspApplicationContext.class.getName());
		DispatcherServlet servlet = new DispatcherServlet();
		servlet.init(servletConfig);
		return servlet;
	}

}
