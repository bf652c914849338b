/*
 * Starts a root MspApplicationContext through ContextLoader, with a licence file named in the
 * settings. Each start is expected to be refused with the exact message for one failure: no file,
 * a past expiration date, or an address not on this machine.
 */
package kr.brarolia.core.license;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import kr.brarolia.constant.Const;
import kr.brarolia.context.MspApplicationContext;
import kr.brarolia.fixture.TestWebApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;

/**
 * The licence check through the root MspApplicationContext start.
 */
public class LicenseValidatorTest {

	private static final String LICENSE = "/WEB-INF/config/license.key";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void refusesTheRootStartWithoutAValidLicence() throws Exception {
		assertRefused(null, "[Msp License] "+LICENSE+" file not found.");
		assertRefused("expiration_date=20000101\nip_address=127.0.0.1\n", "[Msp License] License expired on 20000101.");
		// The date is far ahead, so only the address check can fail.
		assertRefused("expiration_date=29991231\nip_address=192.0.2.1\n", "[Msp License] License is not issued for this server (192.0.2.1).");
	}

	private void assertRefused(String license, String message) throws Exception {
		Properties msp = TestWebApp.dbcp("license");
		msp.setProperty(Const.LICENSE_FILE_SERVER, LICENSE);
		String beans = TestWebApp.beans("");
		// With a null licence only the bean XML is written, so the licence file is absent.
		MockServletContext servletContext = license == null
				? TestWebApp.servletContext(folder, msp, "WEB-INF/applicationContext.xml", beans)
				: TestWebApp.servletContext(folder, msp, "WEB-INF/applicationContext.xml", beans, LICENSE, license);
		// Makes ContextLoader create MspApplicationContext as the root context.
		servletContext.addInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, MspApplicationContext.class.getName());
		assertEquals(message, TestWebApp.refusal(() -> new ContextLoader().initWebApplicationContext(servletContext)));
	}

}
