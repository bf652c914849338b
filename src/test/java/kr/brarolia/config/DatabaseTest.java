/*
 * Starts the application from MSP settings and inspects the beans Database registers:
 * "msp-datasource", "msp-sqlsessionfactory", "msp-sqlsessiontemplate", "msp-mybatis-factory" and
 * the mapper interfaces. The dbcp case checks three things: prefixed keys reach the pool, both
 * mapper entries work against the rows TestWebApp.fill writes, and the holder bean carries the
 * same instances. The jndi case binds a pool under a JNDI name before the start. The last case
 * breaks one key at a time and expects the exact refusal message.
 */
package kr.brarolia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import javax.sql.DataSource;

import kr.brarolia.fixture.ItemMapper;
import kr.brarolia.fixture.NameMapper;
import kr.brarolia.fixture.TestWebApp;
import kr.brarolia.mybatis.MspSqlSessionFactory;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The data source, the MyBatis beans and the mappers that Database builds from the MSP settings.
 */
public class DatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void dbcpBuildsTheDataSourceSessionBeansAndMappers() throws Exception {
		Properties msp = TestWebApp.dbcp("dbcp");
		// A key under the datasource prefix is handed on to the pool. H2 takes MODE as a setting,
		// which the query below reads back from INFORMATION_SCHEMA.SETTINGS.
		msp.setProperty(Database.DATASOURCE_PROPERTY_PREFIX+"MODE", "MySQL");
		msp.setProperty(Database.MYBATIS_CONFIG_LOCATION_PROPERTY_NAME, "classpath:kr/brarolia/fixture/mybatis-config.xml");
		msp.setProperty(Database.MYBATIS_MAPPER_LOCATIONS_PROPERTY_NAME, "classpath:kr/brarolia/fixture/NameMapper.xml");
		// Comma-separated entries mixing a "scan:" package and a single interface name, with a
		// space after the comma.
		msp.setProperty(Database.MYBATIS_MAPPER_INTERFACES_PROPERTY_NAME, "scan:kr.brarolia.fixture, kr.brarolia.fixture.NameMapper");
		try (GenericWebApplicationContext context = TestWebApp.start(TestWebApp.servletContext(folder, msp))) {
			DataSource dataSource = context.getBean("msp-datasource", DataSource.class);
			TestWebApp.fill(dataSource);
			assertEquals("MySQL", new JdbcTemplate(dataSource).queryForObject(
					"SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = ?", String.class, "MODE"));
			assertEquals(Arrays.asList("pear", "apple"), context.getBean(ItemMapper.class).names());
			assertEquals("pear", context.getBean(NameMapper.class).nameOf(4));

			SqlSessionFactory sqlSessionFactory = context.getBean("msp-sqlsessionfactory", SqlSessionFactory.class);
			// MyBatis leaves this flag false by default, so true shows the config file named above
			// was applied.
			assertTrue(sqlSessionFactory.getConfiguration().isMapUnderscoreToCamelCase());
			MspSqlSessionFactory factory = context.getBean("msp-mybatis-factory", MspSqlSessionFactory.class);
			// assertSame rather than assertEquals: the holder must carry the registered instances
			// themselves.
			assertSame(dataSource, factory.getDataSource());
			assertSame(sqlSessionFactory, factory.getSqlSessionFactory());
			assertSame(context.getBean("msp-sqlsessiontemplate"), factory.getSqlSessionTemplate());
		}
	}

	@Test
	public void jndiLooksUpTheBoundDataSource() throws Exception {
		BasicDataSource bound = new BasicDataSource();
		bound.setDriverClassName("org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the rows
		// written by fill are still there when the mapper queries.
		bound.setUrl("jdbc:h2:mem:jndi;DB_CLOSE_DELAY=-1");
		// Activates an in-process JNDI context so the lookup finds the pool. It is deactivated in
		// finally so later tests start without it.
		SimpleNamingContextBuilder naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		naming.bind("jdbc/msp", bound);
		Properties msp = new Properties();
		msp.setProperty(Database.DATASOURCE_TYPE_PROPERTY_NAME, "jndi");
		msp.setProperty(Database.JNDI_PROPERTY_NAME, "jdbc/msp");
		msp.setProperty(Database.MYBATIS_MAPPER_INTERFACES_PROPERTY_NAME, "scan:kr.brarolia.fixture");
		try (GenericWebApplicationContext context = TestWebApp.start(TestWebApp.servletContext(folder, msp))) {
			// The bean is the bound object itself, not a wrapper or a new pool.
			assertSame(bound, context.getBean("msp-datasource"));
			TestWebApp.fill(bound);
			assertEquals(Arrays.asList("pear", "apple"), context.getBean(ItemMapper.class).names());
		} finally {
			naming.deactivate();
		}
	}

	@Test
	public void missingOrWrongSettingsStopTheStart() throws Exception {
		Properties msp = TestWebApp.dbcp("errors");
		// Each case starts again from the full dbcp settings, so exactly one key is wrong and the
		// message names it.
		msp.remove(Database.DATASOURCE_TYPE_PROPERTY_NAME);
		assertRefused(msp, "[Msp Config] DataSource type 'datasource.type' is required.");

		msp = TestWebApp.dbcp("errors");
		msp.remove(Database.JDBC_DRIVER_CLASS_PROPERTY_NAME);
		assertRefused(msp, "[Msp Config] JDBC Driver Class name 'jdbc.driverClass' is required.");

		msp = TestWebApp.dbcp("errors");
		msp.remove(Database.JDBC_URL_PROPERTY_NAME);
		assertRefused(msp, "[Msp Config] JDBC URL 'jdbc.url' is required.");

		msp = new Properties();
		msp.setProperty(Database.DATASOURCE_TYPE_PROPERTY_NAME, "jndi");
		assertRefused(msp, "[Msp Config] JNDI name 'jndi.name' is required.");

		msp = TestWebApp.dbcp("errors");
		// The bare prefix as a key, with no property name after it, is refused.
		msp.setProperty(Database.DATASOURCE_PROPERTY_PREFIX, "MySQL");
		assertRefused(msp, "[Msp Config] DataSource property is incorrect. check your morphues config file.");
	}

	private void assertRefused(Properties msp, String message) throws Exception {
		MockServletContext servletContext = TestWebApp.servletContext(folder, msp);
		assertEquals(message, TestWebApp.refusal(() -> TestWebApp.start(servletContext)));
	}

}
