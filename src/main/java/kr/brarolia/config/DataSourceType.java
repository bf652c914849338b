/*
 * Maps each datasource.type code to a constant; matching is exact and case-sensitive.
 */
package kr.brarolia.config;

enum DataSourceType {

	BASIC("basic"),
	POOLED("dbcp"),
	JNDI("jndi");

	public final String TYPE_CODE;

	private DataSourceType(String code) {
		this.TYPE_CODE = code;
	}

	boolean matches(String s) {
		return this.TYPE_CODE.equals(s);
	}

}
