/*
 * Loads the MSP settings file at startup and publishes it to the Spring environment as a property
 * source named "msp-properties". After the container injects the application context and resource
 * loader, the post-construct step resolves the file path, fails if the file is missing, parses it
 * as XML or plain properties according to its extension, and appends the result to the
 * environment. The static placeholder configurer is what resolves the ${...} expression on
 * configFile.
 */
package kr.brarolia.config;

import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;
import org.springframework.web.context.ConfigurableWebApplicationContext;

@Configuration
public class Config implements ApplicationContextAware, ResourceLoaderAware {

	/**
	 * Used when no msp.config property is set; a path without a prefix is resolved by the
	 * context's resource loader.
	 */
	public static final String DEFAULT_MSP_CONFIG_FILE = "/WEB-INF/config/msp.xml";

	/**
	 * The setter casts to a web application context, so this class can only run inside one.
	 */
	private ConfigurableWebApplicationContext applicationContext;

	private ResourceLoader resourceLoader;

	/**
	 * Takes msp.config when present, otherwise falls back to the default path, e.g.
	 * "${msp.config:/WEB-INF/config/msp.xml}".
	 */
	@Value("${msp.config:"+DEFAULT_MSP_CONFIG_FILE+"}")
	private String configFile;

	@PostConstruct
	protected void initialize() throws Exception {
		Resource resource = resourceLoader.getResource(this.configFile);
		// A missing file stops startup with an IllegalArgumentException naming the path.
		Assert.isTrue(resource.exists(), "[Msp Config] "+this.configFile+" file not found.");
		this.loadProperties(resource);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = (ConfigurableWebApplicationContext) applicationContext;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	private void loadProperties(Resource resource) throws Exception {
		Properties props = new Properties();
		// For example, msp.xml is parsed with loadFromXML, which closes the stream itself;
		// msp.properties is read as key=value lines inside try-with-resources.
		if(resource.getFilename().endsWith(".xml")) {
			props.loadFromXML(resource.getInputStream());
		}
		else {
			try (InputStream in = resource.getInputStream()) {
				props.load(in);
			}
		}
		// Appended last, so it has the lowest precedence for Environment lookups; Database reads
		// this source directly by the name "msp-properties".
		applicationContext.getEnvironment().getPropertySources().addLast(new PropertiesPropertySource("msp-properties", props));
	}

	@Bean(name = "propertySourcesPlaceholder", autowire = Autowire.BY_TYPE)
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer(){
		return new PropertySourcesPlaceholderConfigurer();
	}

}
