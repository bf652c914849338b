package kr.brarolia.context.config;

import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;

/**
 * Resolves the namespaces of every bean XML that MspApplicationContext reads, from the
 * META-INF/spring.handlers mappings on the class path (context:, p:, mvc: and the like).
 */
public class MspNamespaceHandlerResolver extends DefaultNamespaceHandlerResolver {

	public MspNamespaceHandlerResolver(ClassLoader classLoader) {
		super(classLoader);
	}

}
