package kr.brarolia.core.license;

import java.io.InputStream;
import java.net.NetworkInterface;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import kr.brarolia.constant.Const;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;

/**
 * Checks the server licence when the bean initialises: the file named by "license.key.server"
 * must exist, be unexpired and be issued for an address of this machine. Any failure stops the
 * start.
 */
public class LicenseValidator implements EnvironmentAware, ResourceLoaderAware, InitializingBean {

	private Environment environment;

	private ResourceLoader resourceLoader;

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		String licenseFile = environment.getProperty(Const.LICENSE_FILE_SERVER);
		Assert.hasText(licenseFile, "[Msp License] License file '"+Const.LICENSE_FILE_SERVER+"' is required.");
		Resource resource = resourceLoader.getResource(licenseFile);
		Assert.isTrue(resource.exists(), "[Msp License] "+licenseFile+" file not found.");

		// key=value lines, as in a properties file.
		Properties license = new Properties();
		try (InputStream in = resource.getInputStream()) {
			license.load(in);
		}

		String expirationDate = license.getProperty(Const.LICENSE_EXPIRATION_DATE);
		LocalDate expiration = null;
		try {
			expiration = LocalDate.parse(expirationDate, DateTimeFormatter.BASIC_ISO_DATE);
		} catch (RuntimeException e) { }
		Assert.notNull(expiration, "[Msp License] Expiration date '"+Const.LICENSE_EXPIRATION_DATE+"' (yyyyMMdd) is incorrect.");
		// The licence holds on its expiration date and ends the day after.
		Assert.isTrue(!expiration.isBefore(LocalDate.now()), "[Msp License] License expired on "+expirationDate+".");

		String ipAddress = license.getProperty(Const.LICENSE_IP_ADDRESS);
		boolean issuedHere = NetworkInterface.networkInterfaces()
				.flatMap(NetworkInterface::inetAddresses)
				.anyMatch(address -> address.getHostAddress().equals(ipAddress));
		Assert.isTrue(issuedHere, "[Msp License] License is not issued for this server ("+ipAddress+").");
	}

}
