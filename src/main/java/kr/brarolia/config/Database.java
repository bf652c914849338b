/*
 * Builds the MyBatis stack (data source, session factory, session template and a combined
 * MspSqlSessionFactory) from the "msp-properties" source that Config registers. During
 * afterPropertiesSet it reads the datasource and jdbc/jndi settings, collects prefixed datasource
 * properties, resolves an optional MyBatis config file, gathers mapper XML resources from every
 * META-INF/msp.mappers file and from mybatis.mapperLocations, and registers mapper interface
 * beans. The @Bean methods then consume that state. Mapper beans registered here refer to the
 * session factory by its bean name, msp-sqlsessionfactory. Config's post-construct step must have
 * run first, or initialization fails its first assertion.
 */
package kr.brarolia.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import kr.brarolia.mybatis.Mapper;
import kr.brarolia.mybatis.MspSqlSessionFactory;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.ClassPathMapperScanner;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jndi.JndiObjectFactoryBean;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

@Configuration
public class Database implements ApplicationContextAware, ResourceLoaderAware, InitializingBean {

	/**
	 * A classpath file looked up in every jar and directory; each non-blank line in it is a mapper
	 * XML location.
	 */
	private static final String MSP_MAPPERS_LOCATION = "META-INF/msp.mappers";
	/**
	 * In mybatis.mapperInterfaces, a token with this prefix names a package to scan instead of a
	 * single interface, e.g. "scan:com.example.dao".
	 */
	public static final String MSP_MAPPER_SCAN_PREFIX = "scan:";

	public static final String DATASOURCE_BEAN_NAME_PROPERTY_NAME = "datasource.beanName";
	public static final String DATASOURCE_TYPE_PROPERTY_NAME = "datasource.type";
	/**
	 * Keys with this prefix lose it and become datasource properties, e.g.
	 * "datasource.property.maxActive=10" becomes "maxActive=10".
	 */
	public static final String DATASOURCE_PROPERTY_PREFIX = "datasource.property.";

	public static final String JDBC_DRIVER_CLASS_PROPERTY_NAME = "jdbc.driverClass";
	public static final String JDBC_URL_PROPERTY_NAME = "jdbc.url";
	public static final String JDBC_USERNAME_PROPERTY_NAME = "jdbc.username";
	public static final String JDBC_PASSWORD_PROPERTY_NAME = "jdbc.password";
	public static final String JNDI_PROPERTY_NAME = "jndi.name";

	public static final String SQL_SESSION_FACTORY_BEAN_NAME_PROPERTY_NAME = "mybatis.sqlsessionfactory.beanName";
	public static final String SQL_SESSION_TEMPLATE_BEAN_NAME_PROPERTY_NAME = "mybatis.sqlsessiontemplate.beanName";
	public static final String MYBATIS_CONFIG_LOCATION_PROPERTY_NAME = "mybatis.configLocation";
	public static final String MYBATIS_MAPPER_LOCATIONS_PROPERTY_NAME = "mybatis.mapperLocations";
	public static final String MYBATIS_MAPPER_INTERFACES_PROPERTY_NAME = "mybatis.mapperInterfaces";

	private ConfigurableApplicationContext applicationContext;
	private ResourceLoader resourceLoader;

	private String type;
	private String driverClassName;
	private String url;
	private String username;
	private String password;

	private String jndiName;

	private Resource config;

	/**
	 * Insertion-ordered and free of duplicates, so a resource listed both in msp.mappers and in
	 * mybatis.mapperLocations is added once, at its first position.
	 */
	private Set<Resource> mappers = new LinkedHashSet<Resource>();

	/**
	 * Becomes connection properties for the pooled source or the JNDI environment for the jndi
	 * source, depending on type.
	 */
	private Properties datasourceProperties = new Properties();


	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = (ConfigurableApplicationContext)applicationContext;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs after the Aware setters, so resourceLoader and applicationContext are already set
		// when initialize uses them.
		this.initialize();
	}

	private void initialize() throws Exception {

		// Read by source name rather than through the Environment, so only values from the MSP
		// file count here and other property sources cannot override them.
		PropertiesPropertySource props = (PropertiesPropertySource)applicationContext.getEnvironment().getPropertySources().get("msp-properties");
		Assert.notNull(props, "[Msp Config] Msp property not found on this ApplicationContext.");
		// Only the type is required at this point; driver, URL and JNDI name may be null and are
		// checked later in dataSource() according to the type.
		Assert.notNull(props.getProperty(DATASOURCE_TYPE_PROPERTY_NAME), "[Msp Config] DataSource type '"+DATASOURCE_TYPE_PROPERTY_NAME+"' is required.");

		type = (String)props.getProperty(DATASOURCE_TYPE_PROPERTY_NAME);
		driverClassName = (String)props.getProperty(JDBC_DRIVER_CLASS_PROPERTY_NAME);
		url = (String)props.getProperty(JDBC_URL_PROPERTY_NAME);
		username = (String)props.getProperty(JDBC_USERNAME_PROPERTY_NAME);
		password = (String)props.getProperty(JDBC_PASSWORD_PROPERTY_NAME);

		jndiName = (String)props.getProperty(JNDI_PROPERTY_NAME);

		// datasource property
		for(String key:props.getPropertyNames()) {
			if(key.startsWith(DATASOURCE_PROPERTY_PREFIX)) {
				// The prefix is removed wherever it occurs in the key; a key equal to the bare
				// prefix leaves an empty name, which fails the next assertion.
				String name = StringUtils.replace(key, DATASOURCE_PROPERTY_PREFIX, "");
				Assert.hasLength(name, "[Msp Config] DataSource property is incorrect. check your morphues config file.");
				datasourceProperties.put(name, props.getProperty(key));
			}
		}

		// mybatis config
		String configLocation = (String)props.getProperty(MYBATIS_CONFIG_LOCATION_PROPERTY_NAME);
		// A missing or blank value leaves config null, and the session factory is then built
		// without a MyBatis config file.
		if(StringUtils.hasText(configLocation)) {
			this.config = resourceLoader.getResource(configLocation);
		}

		// Runs before the mybatis.mapperLocations step, so mappers declared in msp.mappers files
		// come first in the set.
		loadMspXmlMappers();

		// mapper location
		String mapperLocations = (String)props.getProperty(MYBATIS_MAPPER_LOCATIONS_PROPERTY_NAME);
		if(StringUtils.hasText(mapperLocations)) {
			loadXmlMappers(mapperLocations);
		}

		// mybatis interface
		String mapperInterfaces = (String)props.getProperty(MYBATIS_MAPPER_INTERFACES_PROPERTY_NAME);
		if(StringUtils.hasText(mapperInterfaces)) {
			loadMapperInterfaces(mapperInterfaces);
		}

	}

	private void loadMspXmlMappers() throws IOException {
		ClassLoader classloader = ClassUtils.getDefaultClassLoader();
		// Returns one URL per classpath entry containing the file, e.g. two jars each holding
		// META-INF/msp.mappers yield two URLs, and both are read.
		Enumeration<URL> urls = classloader.getResources(MSP_MAPPERS_LOCATION);
		while(urls.hasMoreElements()) {
			URL url = urls.nextElement();
			URLConnection con = url.openConnection();
			ResourceUtils.useCachesIfNecessary(con);
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line;
			while((line = br.readLine()) != null) {
				if(StringUtils.hasText(line)) {
					String location = line.trim();
					if(resourceLoader instanceof ResourcePatternResolver) {
						try {
							Resource[] resources = ((ResourcePatternResolver)resourceLoader).getResources(location);
							for(Resource resource:resources) {
								mappers.add(resource);
							}
						} catch (IOException e) {
							// A location that cannot be resolved aborts initialization.
							throw new IllegalStateException("[Msp Config] Mapper location '"+location+"' could not be resolved.", e);
						}
					}
					else {
						Resource resource = resourceLoader.getResource(location);
						mappers.add(resource);
					}
				}
			}
			br.close();
		}
	}

	private void loadXmlMappers(String source) {
		// Splits on commas, semicolons, spaces, tabs and newlines, trimming and dropping empty
		// tokens, e.g. "a.xml, b.xml;c.xml" gives three locations.
		String[] locations = StringUtils.tokenizeToStringArray(source, ",; \t\n");
		for(String location:locations) {
			if(resourceLoader instanceof ResourcePatternResolver) {
				try {
					Resource[] resources = ((ResourcePatternResolver)resourceLoader).getResources(location);
					for(Resource resource:resources) {
						mappers.add(resource);
					}
				} catch (IOException e) {
					throw new IllegalStateException("[Msp Config] Mapper location '"+location+"' could not be resolved.", e);
				}
			}
			else {
				Resource resource = resourceLoader.getResource(location);
				mappers.add(resource);
			}
		}
	}

	private void loadMapperInterfaces(String source) throws Exception {
		// The mapper definitions are registered straight into the bean factory, so they exist as
		// beans alongside those declared in this class.
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry)applicationContext.getBeanFactory();
		String[] locations = StringUtils.tokenizeToStringArray(source, ",; \t\n");
		for(String location:locations) {
			if(location.startsWith(MSP_MAPPER_SCAN_PREFIX)) {
				// For "scan:com.example.dao" the prefix is removed and com.example.dao is scanned
				// for interfaces annotated with Mapper.
				ClassPathMapperScanner scanner = new ClassPathMapperScanner(registry);
				scanner.setAnnotationClass(Mapper.class);
				scanner.setSqlSessionFactoryBeanName("msp-sqlsessionfactory");
				// Must follow setAnnotationClass, because the include filter is built from the
				// annotation class set at this moment.
				scanner.registerFilters();
				scanner.scan(new String[]{StringUtils.replace(location, MSP_MAPPER_SCAN_PREFIX, "")});
			}
			else {
				// Any other token is treated as a fully qualified interface name, which Spring
				// converts to a Class when it sets mapperInterface.
				BeanDefinition mapperDef = BeanDefinitionBuilder.genericBeanDefinition(MapperFactoryBean.class)
						.addPropertyReference("sqlSessionFactory", "msp-sqlsessionfactory")
						.addPropertyValue("mapperInterface", location)
						.getBeanDefinition();
				// Generated names are based on the MapperFactoryBean class name plus a counter, so
				// listing several interfaces never produces a name clash.
				registry.registerBeanDefinition(BeanDefinitionReaderUtils.generateBeanName(mapperDef, registry), mapperDef);
			}
		}
	}

	/**
	 * Turns {maxActive=10, maxIdle=5} into "maxActive=10;maxIdle=5", the name=value;... form
	 * BasicDataSource accepts; the order follows the Properties enumeration.
	 */
	private String propertiesToSemicolonDelimitedString(Properties properties) {
		String[] props = new String[properties.size()];
		Enumeration<?> propertyNames = properties.propertyNames();
		int index = 0;
		while(propertyNames.hasMoreElements()) {
			String name = (String)propertyNames.nextElement();
			props[index] = String.format("%s=%s",name, properties.getProperty(name));
			index++;
		}
		return StringUtils.arrayToDelimitedString(props, ";");
	}



	@Bean(name = "msp-datasource", autowire = Autowire.BY_TYPE, destroyMethod = "close")
	@Primary
	public DataSource dataSource() throws Exception{
		// The "dbcp" type requires driver class and URL; username and password are set only when
		// present in the file.
		if(DataSourceType.POOLED.matches(this.type)) {
			Assert.notNull(this.driverClassName, "[Msp Config] JDBC Driver Class name '"+Database.JDBC_DRIVER_CLASS_PROPERTY_NAME+"' is required.");
			Assert.notNull(this.url, "[Msp Config] JDBC URL '"+Database.JDBC_URL_PROPERTY_NAME+"' is required.");
			BasicDataSource dataSource = new BasicDataSource();
			dataSource.setDriverClassName(this.driverClassName);
			dataSource.setUrl(this.url);
			if(this.username!=null) {
				dataSource.setUsername(this.username);
			}
			if(this.password!=null) {
				dataSource.setPassword(this.password);
			}
			if(!this.datasourceProperties.isEmpty()) {
				dataSource.setConnectionProperties(this.propertiesToSemicolonDelimitedString(this.datasourceProperties));
			}
			return dataSource;
		}
		else if(DataSourceType.JNDI.matches(this.type)) {
			Assert.notNull(this.jndiName, "[Msp Config] JNDI name '"+Database.JNDI_PROPERTY_NAME+"' is required.");
			JndiObjectFactoryBean dataSource = new JndiObjectFactoryBean();
			dataSource.setJndiName(this.jndiName);
			if(!this.datasourceProperties.isEmpty()) {
				dataSource.setJndiEnvironment(this.datasourceProperties);
			}
			// afterPropertiesSet does the lookup that getObject returns.
			dataSource.afterPropertiesSet();
			return (DataSource)dataSource.getObject();
		}
		else {
			// Any type other than "dbcp" or "jndi" leads here.
			return null;
		}
	}

	@Bean(name = "msp-sqlsessionfactory", autowire = Autowire.BY_TYPE)
	@Primary
	public SqlSessionFactory sqlSessionFactory() throws Exception{
		SqlSessionFactoryBean sqlSessionFactory = new SqlSessionFactoryBean();
		// Inside a @Configuration class this call passes through Spring's proxy and returns the
		// singleton "msp-datasource" bean rather than building a second one.
		sqlSessionFactory.setDataSource(this.dataSource());
		if(this.config!=null) {
			sqlSessionFactory.setConfigLocation(this.config);
		}
		if(!this.mappers.isEmpty()) {
			// Passes the combined mapper resources from msp.mappers files and
			// mybatis.mapperLocations, in set order.
			sqlSessionFactory.setMapperLocations(this.mappers.toArray(new Resource[this.mappers.size()]));
		}
		// getObject builds the factory from the settings above if it has not been built yet.
		return sqlSessionFactory.getObject();
	}

	@Bean(name = "msp-sqlsessiontemplate", autowire = Autowire.BY_TYPE)
	@Primary
	public SqlSessionTemplate sqlSessionTemplate() throws Exception{
		// Wraps the same singleton factory that the "msp-sqlsessionfactory" bean holds.
		return new SqlSessionTemplate(this.sqlSessionFactory());
	}


	@Bean(name = "msp-mybatis-factory")
	public MspSqlSessionFactory mspSqlSessionFactory() throws Exception{
		// Receives the same singleton data source, factory and template, because each call below
		// passes through the configuration proxy.
		MspSqlSessionFactory factory = new MspSqlSessionFactory();
		factory.setDataSource(this.dataSource());
		factory.setSqlSessionFactory(this.sqlSessionFactory());
		factory.setSqlSessionTemplate(this.sqlSessionTemplate());
		return factory;
	}

}
