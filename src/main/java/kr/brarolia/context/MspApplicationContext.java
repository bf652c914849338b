/*
 * Extends Spring's XML web application context in two ways: XML namespaces are resolved by the
 * project's own resolver, and extra bean definitions are registered after the XML ones. Which
 * extras are added depends on whether a servlet config exists and whether there is a parent
 * context. A servlet context without a parent scans the config package and adds a license
 * validator. A root context registers Config, Database and a license validator by hand. A servlet
 * context with a parent scans the config package but leaves out Database.
 */
package kr.brarolia.context;

import java.io.IOException;
import java.util.regex.Pattern;

import kr.brarolia.config.Config;
import kr.brarolia.config.Database;
import kr.brarolia.context.config.MspNamespaceHandlerResolver;
import kr.brarolia.core.license.LicenseValidator;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class MspApplicationContext extends XmlWebApplicationContext {

	@Override
	protected void initBeanDefinitionReader(XmlBeanDefinitionReader reader) {
		// Swaps in the custom namespace handler resolver, built with the reader's class loader so
		// handler classes load from the same place as the bean XML.
		reader.setNamespaceHandlerResolver(new MspNamespaceHandlerResolver(reader.getResourceLoader().getClassLoader()));
	}
	
	/**
	 * Loads the XML bean definitions, then registers the config and license beans
	 * depending on whether this is a root, servlet or child servlet context.
	 */
	@Override
   protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory) throws BeansException, IOException {
		// XML definitions are loaded first; everything below adds to them in the same bean
		// factory.
		super.loadBeanDefinitions(beanFactory);

		// Annotation 설정을 가능하게...
		AnnotationConfigUtils.registerAnnotationConfigProcessors(beanFactory);

		// Rest Servlet Application Context 
		if (getServletConfig() != null && getParent() == null) {
			// Scans the config package for components. Passing this context's environment lets
			// profile and property conditions on scanned classes be checked against this context.
			ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(beanFactory);
			scanner.setEnvironment(getEnvironment());
		
			scanner.scan("kr.brarolia.config");
			
			// add LicenseValidator
			BeanDefinition beanDef = BeanDefinitionBuilder
					.genericBeanDefinition(LicenseValidator.class)
					.getBeanDefinition();
			// The bean name is generated from the class, so the validator needs no fixed name.
			beanFactory.registerBeanDefinition(BeanDefinitionReaderUtils.generateBeanName(beanDef, beanFactory), beanDef);
		}
		
		// Root Application Context
		if (getServletConfig() == null && getParent() == null) {
			// Root context only: Config and Database are registered under the fixed names "config"
			// and "database", with no scan.
			RootBeanDefinition config = new RootBeanDefinition(Config.class);
			config.setRole(BeanDefinition.ROLE_APPLICATION);
			beanFactory.registerBeanDefinition("config", config);
			
			RootBeanDefinition db = new RootBeanDefinition(Database.class);
			db.setRole(BeanDefinition.ROLE_APPLICATION);
			beanFactory.registerBeanDefinition("database", db);
			
			BeanDefinition beanDef = BeanDefinitionBuilder
					.genericBeanDefinition(LicenseValidator.class)
					.getBeanDefinition();
			beanFactory.registerBeanDefinition(BeanDefinitionReaderUtils.generateBeanName(beanDef, beanFactory), beanDef);
		}
		
		// Mapping Servlet Application Context 
		if (getServletConfig() != null && getParent() != null) {
			// Child servlet context: Database is excluded from the scan so its definition is not
			// created a second time, while the other config classes are still scanned.
			ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(beanFactory);
			// 설정빈이 중첩으로 생성되지 않도록...
			scanner.addExcludeFilter(new RegexPatternTypeFilter(Pattern.compile("kr.brarolia.config.Database")));
			
			scanner.setEnvironment(getEnvironment());
			scanner.scan("kr.brarolia.config");
		}
		
   }

}
