/*
 * Builds a bare web context, lets AnnotationDrivenUtils register its MVC processors, adds
 * EchoController and hands the refreshed context to a DispatcherServlet. Requests then go through
 * servlet.service, and send checks the status before returning the body. Together they cover
 * request mapping, parameter binding, JSON reading and writing, and the @ExceptionHandler path. A
 * second test counts the Jackson 2 converters on the registered RequestMappingHandlerAdapter.
 */
package kr.brarolia.context.annotation;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * The MVC machinery that AnnotationDrivenUtils registers, through a DispatcherServlet.
 */
public class AnnotationDrivenUtilsTest {

	@Controller
	public static class EchoController {

		@RequestMapping("/hello")
		@ResponseBody
		public Map<String, Object> hello(@RequestParam String name) {
			return Collections.singletonMap("hello", name);
		}

		@RequestMapping(value = "/echo", method = RequestMethod.POST)
		@ResponseBody
		public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
			return body;
		}

		@RequestMapping("/fail")
		public void fail() {
			throw new IllegalStateException("broken");
		}

		@ExceptionHandler
		@ResponseBody
		public String handle(IllegalStateException e) {
			return "handled: "+e.getMessage();
		}

	}

	private DispatcherServlet servlet;

	@Before
	public void start() throws Exception {
		GenericWebApplicationContext context = new GenericWebApplicationContext(new MockServletContext());
		// Registered before the refresh, so the mapping and adapter beans are created when the
		// context starts.
		AnnotationDrivenUtils.registerAnnotationDrivenProcessors(context);
		context.registerBeanDefinition("echoController", new RootBeanDefinition(EchoController.class));
		context.refresh();
		// The context is already active, so the servlet uses it as given rather than refreshing it
		// again.
		servlet = new DispatcherServlet(context);
		servlet.init(new MockServletConfig(context.getServletContext()));
	}

	@Test
	public void mapsBindsConvertsAndResolvesExceptions() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/hello");
		request.setParameter("name", "msp");
		// A Map returned with @ResponseBody is written as JSON, here {"hello":"msp"}.
		assertEquals("{\"hello\":\"msp\"}", send(request, 200));

		request = new MockHttpServletRequest("POST", "/echo");
		request.setContentType("application/json");
		request.setContent("{\"id\":7}".getBytes("UTF-8"));
		// The JSON body is read into a Map and written back unchanged.
		assertEquals("{\"id\":7}", send(request, 200));

		// The handler turns the thrown exception into a normal 200 response with its own body.
		assertEquals("handled: broken", send(new MockHttpServletRequest("GET", "/fail"), 200));
		// With no "name" parameter the required @RequestParam fails binding, and the response is
		// 400.
		send(new MockHttpServletRequest("GET", "/hello"), 400);
	}

	@Test
	public void jacksonOneBesideJacksonTwoAddsNoSecondJsonConverter() {
		// The test class path holds both Jackson 2 and Jackson 1.
		long json = servlet.getWebApplicationContext().getBean(RequestMappingHandlerAdapter.class).getMessageConverters()
				.stream().filter(converter -> converter instanceof MappingJackson2HttpMessageConverter).count();
		// Counts only Jackson 2 converters; one means that converter is registered once.
		assertEquals(1, json);
	}

	private String send(MockHttpServletRequest request, int status) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		assertEquals(status, response.getStatus());
		return response.getContentAsString();
	}

}
