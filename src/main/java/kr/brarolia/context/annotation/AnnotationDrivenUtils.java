/*
 * Registers by hand the Spring MVC infrastructure beans that annotation-driven request handling
 * needs. These are a request mapping handler mapping, a handler adapter with a binding initializer
 * and message converters, an interceptor exposing the conversion service, and three ordered
 * exception resolvers. Optional libraries are detected once when the class loads, and their
 * presence decides whether a validator and the XML, JSON and feed converters are added. One
 * converter list is built and given to both the adapter and the method exception resolver.
 */
package kr.brarolia.context.annotation;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.format.support.FormattingConversionServiceFactoryBean;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.feed.AtomFeedHttpMessageConverter;
import org.springframework.http.converter.feed.RssChannelHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.util.ClassUtils;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.bind.support.ConfigurableWebBindingInitializer;
import org.springframework.web.servlet.handler.ConversionServiceExposingInterceptor;
import org.springframework.web.servlet.handler.MappedInterceptor;
import org.springframework.web.servlet.mvc.annotation.ResponseStatusExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

public class AnnotationDrivenUtils {
	/**
	 * These class-presence checks run once at class load with this class's loader; each flag
	 * decides whether the matching optional bean or converter is registered.
	 */
	private static final boolean jsr303Present = ClassUtils.isPresent("javax.validation.Validator",
			AnnotationDrivenUtils.class.getClassLoader());

	private static final boolean jaxb2Present =
			ClassUtils.isPresent("javax.xml.bind.Binder", AnnotationDrivenUtils.class.getClassLoader());

	/**
	 * Jackson 2 counts as present only when both its databind and core classes can be found.
	 */
	private static final boolean jackson2Present =
			ClassUtils.isPresent("com.fasterxml.jackson.databind.ObjectMapper", AnnotationDrivenUtils.class.getClassLoader()) &&
					ClassUtils.isPresent("com.fasterxml.jackson.core.JsonGenerator", AnnotationDrivenUtils.class.getClassLoader());

	/**
	 * The older codehaus Jackson is checked the same way, with both classes required.
	 */
	private static final boolean jacksonPresent =
			ClassUtils.isPresent("org.codehaus.jackson.map.ObjectMapper", AnnotationDrivenUtils.class.getClassLoader()) &&
					ClassUtils.isPresent("org.codehaus.jackson.JsonGenerator", AnnotationDrivenUtils.class.getClassLoader());

	private static boolean romePresent =
			ClassUtils.isPresent("com.sun.syndication.feed.WireFeed", AnnotationDrivenUtils.class.getClassLoader());

	/**
	 * Every top-level bean gets a generated name, so calling this twice on the same registry adds
	 * a second set rather than replacing the first.
	 */
	public static void registerAnnotationDrivenProcessors(BeanDefinitionRegistry registry) {
		RootBeanDefinition methodMappingDef = new RootBeanDefinition(RequestMappingHandlerMapping.class);
		methodMappingDef.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		// Order 0 puts this mapping ahead of handler mappings with a higher order value.
		methodMappingDef.getPropertyValues().add("order", 0);
		registry.registerBeanDefinition(BeanDefinitionReaderUtils.generateBeanName(methodMappingDef, registry), methodMappingDef);

		// Both helpers register their own bean and return a reference by name, which the
		// definitions below point to.
		RuntimeBeanReference conversionService = createConversionService(registry);
		// This is null when no JSR-303 validator API is on the class path, and the initializer
		// then gets a null validator property.
		RuntimeBeanReference validator = createValidator(registry);

		// The binding initializer is not registered by itself; it is set as an inner bean of the
		// adapter.
		RootBeanDefinition bindingDef = new RootBeanDefinition(ConfigurableWebBindingInitializer.class);
		bindingDef.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		bindingDef.getPropertyValues().add("conversionService", conversionService);
		bindingDef.getPropertyValues().add("validator", validator);

		// The same list object is set on the adapter and on the method exception resolver, so both
		// read and write bodies with the same converters.
		ManagedList<?> messageConverters = createMessageConverters();
		
		RootBeanDefinition methodAdapterDef = new RootBeanDefinition(RequestMappingHandlerAdapter.class);
		methodAdapterDef.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		methodAdapterDef.getPropertyValues().add("webBindingInitializer", bindingDef);
		methodAdapterDef.getPropertyValues().add("messageConverters", messageConverters);	
		registry.registerBeanDefinition(BeanDefinitionReaderUtils.generateBeanName(methodAdapterDef, registry), methodAdapterDef);		

		RootBeanDefinition csInterceptorDef = new RootBeanDefinition(ConversionServiceExposingInterceptor.class);
		// The interceptor's only constructor argument is the conversion service reference, so
		// handlers see the same service the binder uses.
		csInterceptorDef.getConstructorArgumentValues().addIndexedArgumentValue(0, conversionService);

		RootBeanDefinition mappedCsInterceptorDef = new RootBeanDefinition(MappedInterceptor.class);
		mappedCsInterceptorDef.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		// A null first argument gives no path patterns, so the mapped interceptor applies to every
		// request path.
		mappedCsInterceptorDef.getConstructorArgumentValues().addIndexedArgumentValue(0, (Object) null);
		mappedCsInterceptorDef.getConstructorArgumentValues().addIndexedArgumentValue(1, csInterceptorDef);
		String mappedInterceptorName = BeanDefinitionReaderUtils.generateBeanName(mappedCsInterceptorDef, registry);
		registry.registerBeanDefinition(mappedInterceptorName, mappedCsInterceptorDef);
		
		RootBeanDefinition methodExceptionResolver = new RootBeanDefinition(ExceptionHandlerExceptionResolver.class);
		methodExceptionResolver.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		methodExceptionResolver.getPropertyValues().add("messageConverters", messageConverters);
		// The three resolvers get orders 0, 1 and 2. An exception goes first to @ExceptionHandler
		// methods, then to @ResponseStatus handling, then to the default mapping of standard
		// Spring exceptions.
		methodExceptionResolver.getPropertyValues().add("order", 0);
		String methodExceptionResolverName = BeanDefinitionReaderUtils.generateBeanName(methodExceptionResolver, registry);
		registry.registerBeanDefinition(methodExceptionResolverName, methodExceptionResolver);
		
		RootBeanDefinition responseStatusExceptionResolver = new RootBeanDefinition(ResponseStatusExceptionResolver.class);
		responseStatusExceptionResolver.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		responseStatusExceptionResolver.getPropertyValues().add("order", 1);
		String responseStatusExceptionResolverName = BeanDefinitionReaderUtils.generateBeanName(responseStatusExceptionResolver, registry);
		registry.registerBeanDefinition(responseStatusExceptionResolverName, responseStatusExceptionResolver);
		
		RootBeanDefinition defaultExceptionResolver = new RootBeanDefinition(DefaultHandlerExceptionResolver.class);
		defaultExceptionResolver.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		defaultExceptionResolver.getPropertyValues().add("order", 2);
		String defaultExceptionResolverName = BeanDefinitionReaderUtils.generateBeanName(defaultExceptionResolver, registry);
		registry.registerBeanDefinition(defaultExceptionResolverName, defaultExceptionResolver);
	}
	
	/**
	 * Registers a formatting conversion service factory and returns a reference to its generated
	 * name.
	 */
	protected static RuntimeBeanReference createConversionService(BeanDefinitionRegistry registry) {
		RootBeanDefinition conversionDef = new RootBeanDefinition(FormattingConversionServiceFactoryBean.class);
		conversionDef.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		String conversionName = BeanDefinitionReaderUtils.generateBeanName(conversionDef, registry);
		registry.registerBeanDefinition(conversionName, conversionDef);
		return new RuntimeBeanReference(conversionName);
	}

	/**
	 * Returns null without registering anything when the validation API is missing; otherwise it
	 * registers a validator factory and returns its reference.
	 */
	protected static RuntimeBeanReference createValidator(BeanDefinitionRegistry registry) {
		if (!jsr303Present) {
			return null;
		}

		RootBeanDefinition validatorDef = new RootBeanDefinition(LocalValidatorFactoryBean.class);
		validatorDef.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		String validatorName = BeanDefinitionReaderUtils.generateBeanName(validatorDef, registry);
		registry.registerBeanDefinition(validatorName, validatorDef);

		return new RuntimeBeanReference(validatorName);
	}

	/**
	 * Converters are added in a fixed order: four always, and the rest only when their library is
	 * found. Spring tries them in list order, so earlier ones win when several can handle a type.
	 */
	protected static ManagedList<?> createMessageConverters() {
		ManagedList<Object> messageConverters = new ManagedList<Object>();

		messageConverters.add(createConverterBeanDefinition(ByteArrayHttpMessageConverter.class));
		RootBeanDefinition stringConverterDef = createConverterBeanDefinition(StringHttpMessageConverter.class);
		// With writeAcceptCharset false, string responses do not carry an Accept-Charset header
		// listing every available charset.
		stringConverterDef.getPropertyValues().add("writeAcceptCharset", false);
		messageConverters.add(stringConverterDef);
		messageConverters.add(createConverterBeanDefinition(ResourceHttpMessageConverter.class));
		messageConverters.add(createConverterBeanDefinition(SourceHttpMessageConverter.class));

		// The XML binding converter is added only if the JAXB Binder class is found.
		if (jaxb2Present) {
			messageConverters.add(createConverterBeanDefinition(Jaxb2RootElementHttpMessageConverter.class));
		}
		// At most one JSON converter is added, because the two checks are joined with else.
		if (jackson2Present) {
			messageConverters.add(createConverterBeanDefinition(MappingJackson2HttpMessageConverter.class));
		}
		else if (jacksonPresent) {
			messageConverters.add(createConverterBeanDefinition(MappingJackson2HttpMessageConverter.class));
		}
		// The Atom and RSS converters are added together when the feed library is found.
		if (romePresent) {
			messageConverters.add(createConverterBeanDefinition(AtomFeedHttpMessageConverter.class));
			messageConverters.add(createConverterBeanDefinition(RssChannelHttpMessageConverter.class));
		}

		return messageConverters;
	}
	
	/**
	 * Creates an infrastructure-role definition for a converter class; it is returned unregistered
	 * and used as an inner bean in the converter list.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static RootBeanDefinition createConverterBeanDefinition(Class<? extends HttpMessageConverter> converterClass) {
		RootBeanDefinition beanDef = new RootBeanDefinition(converterClass);
		beanDef.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		return beanDef;
	}
}
